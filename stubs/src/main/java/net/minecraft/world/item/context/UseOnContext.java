// Stand-in for the host (Minecraft 26.2): what an item is used on (level, player, hand, hit block).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
	private final Player player;
	private final InteractionHand hand;
	private final BlockHitResult hitResult;
	private final Level level;
	private final ItemStack itemStack;

	public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
		this(player.level(), player, hand, player.getItemInHand(hand), hitResult);
	}

	public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
		this.player = player;
		this.hand = hand;
		this.hitResult = hitResult;
		this.itemStack = itemStack;
		this.level = level;
	}

	protected final BlockHitResult getHitResult() { return this.hitResult; }

	public BlockPos getClickedPos() { return this.hitResult.getBlockPos(); }

	public Direction getClickedFace() { return this.hitResult.getDirection(); }

	public ItemStack getItemInHand() { return this.itemStack; }

	public Player getPlayer() { return this.player; }

	public InteractionHand getHand() { return this.hand; }

	public Level getLevel() { return this.level; }

	public Direction getHorizontalDirection() { return this.player == null ? Direction.NORTH : this.player.getDirection(); }
}
