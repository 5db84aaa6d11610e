/*
 * Builds a scoreboard from two blocks, a front half and a back half, which share FACING. The BACK
 * flag tells which half a block is, and partner finds the other half one step along the facing
 * axis. Breaking either half removes its partner if the pair still matches, and drops a single
 * scoreboard item unless the player is in creative.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class StadiumScoreboardBlock extends StadiumScreenBlock {
    public static final BooleanProperty BACK = BooleanProperty.create("back");

    public StadiumScoreboardBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(BACK, false));
    }

    public static BlockPos partner(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        // Facing NORTH, a front half (BACK false) looks one block south for its partner, and a
        // back half looks one block north.
        return pos.relative(state.getValue(BACK) ? facing : facing.getOpposite());
    }

    public static boolean paired(Level level, BlockPos pos, BlockState state) {
        BlockPos partner = partner(pos, state);
        // An unloaded partner counts as unpaired, so its block state is never read.
        if (!level.isLoaded(partner)) {
            return false;
        }
        BlockState other = level.getBlockState(partner);
        // A pair needs the same facing and opposite BACK values, so two front halves side by side
        // never pair.
        return other.is(ModBlocks.STADIUM_SCOREBOARD_BLOCK)
                && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(BACK) != state.getValue(BACK);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockState result = super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide()) {
            if (paired(level, pos, state)) {
                // The partner is removed with no drop of its own, so one item is dropped for the
                // whole pair.
                level.removeBlock(partner(pos, state), false);
            }
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(ModItems.STADIUM_SCOREBOARD_BLOCK));
            }
        }
        return result;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BACK);
    }
}
