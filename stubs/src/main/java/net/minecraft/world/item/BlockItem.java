// Stand-in for the host (Minecraft 26.2): an item that places a block.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Item.Properties properties) {
		super(properties);
		this.block = block;
		registerBlocks(BY_BLOCK, this);
	}

	public void registerBlocks(Map<Block, Item> map, Item item) { map.put(this.block, item); }

	@Override
	public InteractionResult useOn(UseOnContext context) {
		InteractionResult result = place(new BlockPlaceContext(context));
		return result;
	}

	public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

	protected BlockState getPlacementState(BlockPlaceContext context) {
		BlockState state = this.block.getStateForPlacement(context);
		return state != null && canPlace(context, state) ? state : null;
	}

	/**
	 * The game also requires the state to survive there and not collide with entities; here
	 * placement is always allowed.
	 */
	protected boolean canPlace(BlockPlaceContext context, BlockState state) { return true; }

	protected boolean placeBlock(BlockPlaceContext context, BlockState state) { return context.getLevel().setBlock(context.getClickedPos(), state, 11); }

	public InteractionResult place(BlockPlaceContext context) {
		if (!context.canPlace()) return InteractionResult.FAIL;
		BlockPlaceContext placeContext = updatePlacementContext(context);
		if (placeContext == null) return InteractionResult.FAIL;
		BlockState state = getPlacementState(placeContext);
		if (state == null) return InteractionResult.FAIL;
		if (!placeBlock(placeContext, state)) return InteractionResult.FAIL;
		BlockPos pos = placeContext.getClickedPos();
		Level level = placeContext.getLevel();
		Player player = placeContext.getPlayer();
		ItemStack stack = placeContext.getItemInHand();
		BlockState placed = level.getBlockState(pos);
		if (placed.is(state.getBlock())) placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
		stack.consume(1, player);
		return InteractionResult.SUCCESS;
	}

	/**
	 * The game returns false for shulker boxes; this stub returns true for every block.
	 */
	@Override
	public boolean canFitInsideContainerItems() { return true; }
}
