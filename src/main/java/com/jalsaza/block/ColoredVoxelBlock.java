package com.jalsaza.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain cube whose colour lives in its block entity; the client tints the block with it (see
 * ThoriumSMPClient's block tint). Used for the voxel builds the Astral Manor placer lays down.
 */
public final class ColoredVoxelBlock extends Block implements EntityBlock {
    public ColoredVoxelBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ColoredVoxelBlockEntity(pos, state);
    }
}
