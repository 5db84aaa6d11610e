/*
 * Implements a 5-wide, 4-tall gate built from one block type. Each cell stores its column and row
 * in WIDTH_INDEX and HEIGHT_INDEX, and the bottom-center cell at the origin is the controller.
 * Placement first checks the whole footprint with canBuildAt. setPlacedBy then fills the other 19
 * cells and links the origin with StadiumManager, and breaking any cell hands the gate to the
 * manager for removal. All cells share FACING and OPEN; setStructureOpen flips OPEN across
 * matching cells, and an open gate, or a player allowed by StadiumManager, gets no collision.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlocks;
import com.jalsaza.stadium.StadiumManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class StadiumGateBlock extends Block {
    public static final int WIDTH = 5;
    public static final int HEIGHT = 4;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * These ranges are 0..4 and 0..3, derived from WIDTH and HEIGHT, so changing either constant
     * also changes the stored state property.
     */
    public static final IntegerProperty WIDTH_INDEX = IntegerProperty.create("width", 0, WIDTH - 1);
    public static final IntegerProperty HEIGHT_INDEX = IntegerProperty.create("height", 0, HEIGHT - 1);
    /**
     * CENTER_INDEX is 2 for WIDTH 5, so columns reach two blocks to each side of the origin.
     */
    private static final int CENTER_INDEX = WIDTH / 2;

    public StadiumGateBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(WIDTH_INDEX, CENTER_INDEX)
                .setValue(HEIGHT_INDEX, 0));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // The gate is turned to face back toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos origin = context.getClickedPos();
        // Returning null cancels the placement when any of the 20 cells is occupied or outside
        // build height.
        if (!canBuildAt(context.getLevel(), origin, facing)) {
            return null;
        }
        // A new gate takes the stadium's current open state; when the level has no server it is
        // placed closed.
        boolean open = context.getLevel().getServer() != null && StadiumManager.get(context.getLevel().getServer()).isOpen();
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(OPEN, open)
                .setValue(WIDTH_INDEX, CENTER_INDEX)
                .setValue(HEIGHT_INDEX, 0);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide()) {
            return;
        }
        // Normal placement sets only the origin block; the remaining cells are written here, once
        // placement has succeeded.
        placeStructure(level, pos, state);
        if (level.getServer() != null) {
            StadiumManager.get(level.getServer()).linkGate(level, pos);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide() && level.getServer() != null) {
            StadiumManager.get(level.getServer()).removeGate(level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(OPEN)) {
            return Shapes.empty();
        }
        // A closed gate stays solid for every entity except players that StadiumManager lets
        // through.
        if (context instanceof EntityCollisionContext entityContext
                && entityContext.getEntity() instanceof Player player
                && StadiumManager.canPassClosedGate(player)) {
            return Shapes.empty();
        }
        return Shapes.block();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, WIDTH_INDEX, HEIGHT_INDEX);
    }

    public static boolean canBuildAt(Level level, BlockPos origin, Direction facing) {
        // The origin is left out of the in-loop replaceability test and checked once after the
        // loop, so the result is true only when all 20 cells are in range and replaceable.
        for (BlockPos pos : structurePositions(origin, facing)) {
            if (level.isOutsideBuildHeight(pos.getY())) {
                return false;
            }
            if (!pos.equals(origin) && !level.getBlockState(pos).canBeReplaced()) {
                return false;
            }
        }
        return level.getBlockState(origin).canBeReplaced();
    }

    /**
     * Cells are listed bottom row first, with each row ordered along the facing's clockwise side.
     * Facing NORTH, that side is EAST, so column 0 is two blocks west of the origin and column 4
     * is two blocks east.
     */
    public static List<BlockPos> structurePositions(BlockPos origin, Direction facing) {
        Direction across = facing.getClockWise();
        List<BlockPos> positions = new ArrayList<>(WIDTH * HEIGHT);
        for (int height = 0; height < HEIGHT; height++) {
            for (int width = 0; width < WIDTH; width++) {
                positions.add(origin.relative(across, width - CENTER_INDEX).above(height));
            }
        }
        return positions;
    }

    public static BlockPos findOrigin(BlockPos pos, BlockState state) {
        Direction across = state.getValue(FACING).getClockWise();
        // Reverses the placement offset. On a north-facing gate, a cell with width 4 and height 3
        // sits two east of and three above the origin, so this moves two west and three down.
        return pos.relative(across, CENTER_INDEX - state.getValue(WIDTH_INDEX)).below(state.getValue(HEIGHT_INDEX));
    }

    public static boolean isController(BlockState state) {
        // Only the bottom-center cell of a gate block counts as the controller that stores the
        // structure's settings.
        return state.is(ModBlocks.STADIUM_GATE) && state.getValue(WIDTH_INDEX) == CENTER_INDEX && state.getValue(HEIGHT_INDEX) == 0;
    }

    public static void setStructureOpen(Level level, BlockPos origin, boolean open) {
        BlockState controller = level.getBlockState(origin);
        if (!isController(controller)) {
            return;
        }

        Direction facing = controller.getValue(FACING);
        Direction across = facing.getClockWise();
        for (int height = 0; height < HEIGHT; height++) {
            for (int width = 0; width < WIDTH; width++) {
                BlockPos pos = origin.relative(across, width - CENTER_INDEX).above(height);
                BlockState state = level.getBlockState(pos);
                // Only cells whose facing, column and row match their slot are changed, so
                // unrelated gate blocks in the footprint stay as they are. Cells already in the
                // target state are skipped, so they send no update.
                if (state.is(ModBlocks.STADIUM_GATE)
                        && state.getValue(FACING) == facing
                        && state.getValue(WIDTH_INDEX) == width
                        && state.getValue(HEIGHT_INDEX) == height
                        && state.getValue(OPEN) != open) {
                    // Only clients are updated, so neighbours get no block update when the gate
                    // opens or closes.
                    level.setBlock(pos, state.setValue(OPEN, open), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    public static void removeStructure(Level level, BlockPos origin, Direction facing, BlockPos brokenPos) {
        Direction across = facing.getClockWise();
        for (int height = 0; height < HEIGHT; height++) {
            for (int width = 0; width < WIDTH; width++) {
                BlockPos pos = origin.relative(across, width - CENTER_INDEX).above(height);
                // brokenPos is skipped because the block being broken is removed by the normal
                // break. Any other gate block in the footprint is removed whatever its facing or
                // indices.
                if (!pos.equals(brokenPos) && level.getBlockState(pos).is(ModBlocks.STADIUM_GATE)) {
                    level.removeBlock(pos, false);
                }
            }
        }
    }

    private static void placeStructure(Level level, BlockPos origin, BlockState controller) {
        Direction facing = controller.getValue(FACING);
        Direction across = facing.getClockWise();
        boolean open = controller.getValue(OPEN);
        for (int height = 0; height < HEIGHT; height++) {
            for (int width = 0; width < WIDTH; width++) {
                BlockPos pos = origin.relative(across, width - CENTER_INDEX).above(height);
                // The origin already holds the controller state set by placement, so it is not
                // overwritten.
                if (pos.equals(origin)) {
                    continue;
                }
                BlockState part = ModBlocks.STADIUM_GATE.defaultBlockState()
                        .setValue(FACING, facing)
                        .setValue(OPEN, open)
                        .setValue(WIDTH_INDEX, width)
                        .setValue(HEIGHT_INDEX, height);
                // The 19 other cells copy the controller's facing and open state and carry their
                // own column and row, which findOrigin later uses to locate the controller.
                level.setBlock(pos, part, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
        }
    }
}
