// Stand-in for the host (Minecraft 26.2): the trial vault block (state + block entity, no loot logic).
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class VaultBlock extends Block implements EntityBlock {
	public static final MapCodec<VaultBlock> CODEC = simpleCodec(VaultBlock::new);
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<VaultState> STATE = BlockStateProperties.VAULT_STATE;
	public static final BooleanProperty OMINOUS = BlockStateProperties.OMINOUS;

	public VaultBlock(Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(STATE, VaultState.INACTIVE).setValue(OMINOUS, false));
	}

	@Override protected MapCodec<? extends VaultBlock> codec() { return CODEC; }
	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, STATE, OMINOUS); }
	@Override protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		if (stack.isEmpty() || state.getValue(STATE) != VaultState.ACTIVE) return InteractionResult.TRY_WITH_EMPTY_HAND;
		// Minecraft checks that the key is valid and that the player was not already rewarded,
		// then consumes the key and unlocks the vault. This stub records the user of any non-empty
		// item as rewarded and returns SUCCESS on both sides.
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof VaultBlockEntity vault) vault.getServerData().addToRewardedPlayers(player);
		return InteractionResult.SUCCESS;
	}
	@Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new VaultBlockEntity(pos, state); }
}
