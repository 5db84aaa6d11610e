package com.jalsaza.block;

import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One tile of the 5 x 3 wall scoreboard: a thin panel hung on a solid wall, FACING away from it.
 * COLUMN counts to the right as seen from the front (facing's counter-clockwise side) and ROW
 * upwards, so every tile finds the panel's lower-left anchor. Breaking any tile takes the whole
 * panel down and gives one wall scoreboard back (none in creative); a panel that loses a tile or
 * its wall some other way is taken down by StadiumScreens through removePanel.
 */
public final class StadiumWallScreenBlock extends StadiumScreenBlock {
    public static final int WIDTH = 5;
    public static final int HEIGHT = 3;
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, WIDTH - 1);
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, HEIGHT - 1);
    private static final double THICKNESS = 0.125D;

    public StadiumWallScreenBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(COLUMN, 0).setValue(ROW, 0));
    }

    /** The lower-left tile of the panel this tile belongs to. */
    public static BlockPos anchor(BlockPos pos, BlockState state) {
        Direction right = state.getValue(FACING).getCounterClockWise();
        return pos.relative(right, -state.getValue(COLUMN)).below(state.getValue(ROW));
    }

    /** The 15 tiles of a panel, row by row from the anchor. */
    public static List<BlockPos> positions(BlockPos anchor, Direction facing) {
        Direction right = facing.getCounterClockWise();
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        for (int row = 0; row < HEIGHT; row++) {
            for (int column = 0; column < WIDTH; column++) {
                positions.add(anchor.relative(right, column).above(row));
            }
        }
        return positions;
    }

    /** A tile at pos facing this way needs a solid block behind it. */
    public static boolean supported(Level level, BlockPos pos, Direction facing) {
        return level.getBlockState(pos.relative(facing.getOpposite())).isSolid();
    }

    /**
     * Removes every tile that still belongs to the panel. When its anchor tile was still standing
     * (the panel broke apart rather than being mined), the scoreboard item drops there.
     */
    public static void removePanel(Level level, BlockPos anchor, Direction facing, boolean controllerExists) {
        for (BlockPos target : positions(anchor, facing)) {
            BlockState part = level.getBlockState(target);
            if (part.is(ModBlocks.STADIUM_WALL_SCOREBOARD) && part.getValue(FACING) == facing
                    && anchor(target, part).equals(anchor)) {
                level.removeBlock(target, false);
            }
        }
        if (controllerExists) {
            Block.popResource(level, anchor, new ItemStack(ModItems.STADIUM_WALL_SCOREBOARD));
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockState result = super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide()) {
            BlockPos anchor = anchor(pos, state);
            Direction facing = state.getValue(FACING);
            for (BlockPos target : positions(anchor, facing)) {
                BlockState part = level.getBlockState(target);
                if (!target.equals(pos) && part.is(ModBlocks.STADIUM_WALL_SCOREBOARD) && part.getValue(FACING) == facing
                        && anchor(target, part).equals(anchor)) {
                    level.removeBlock(target, false);
                }
            }
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(ModItems.STADIUM_WALL_SCOREBOARD));
            }
        }
        return result;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, THICKNESS);
            case WEST -> Shapes.box(1.0D - THICKNESS, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
            case EAST -> Shapes.box(0.0D, 0.0D, 0.0D, THICKNESS, 1.0D, 1.0D);
            default -> Shapes.box(0.0D, 0.0D, 1.0D - THICKNESS, 1.0D, 1.0D, 1.0D);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COLUMN, ROW);
    }
}
