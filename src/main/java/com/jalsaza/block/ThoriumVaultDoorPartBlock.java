/*
 * Implements the invisible filler blocks that fill every cell of a vault door except the
 * controller's, with one subclass per door size. A part holds only facing and open. Using or
 * breaking a part locates the owning controller by reversing the controller's grid walk and
 * forwards the action there, so the whole door toggles or breaks as one. A part that finds no
 * controller ignores use and breaks alone.
 */
package com.jalsaza.block;

import com.mojang.serialization.MapCodec;
import com.jalsaza.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class ThoriumVaultDoorPartBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    protected ThoriumVaultDoorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    /**
     * Each part size names the controller block whose doorWidth and doorHeight bound its search.
     */
    protected abstract ThoriumVaultDoorBlock controllerBlock();

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The search runs on both client and server, so both sides agree on whether the click is
        // handled.
        Controller controller = this.findController(level, pos, state.getValue(FACING));
        if (controller == null) {
            // An orphaned part, with no matching controller in range, lets the interaction fall
            // through to other handling.
            return InteractionResult.PASS;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The toggle uses the controller's position and current state, so the permission check and
        // the flip apply to the whole door.
        controller.block().toggle(level, controller.pos(), controller.state(), player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide()) {
            // Only a controller found with this part's facing is destroyed along with it;
            // otherwise just this part breaks.
            Controller controller = this.findController(level, pos, state.getValue(FACING));
            if (controller != null) {
                controller.block().destroyFromPart(level, controller.pos(), controller.state(), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Tries every grid cell this part could occupy: for row y and offset o, the controller would
     * be y blocks down and o steps back across. For example, in a 7-wide door facing north with
     * the part two east and one up from the controller, y = 1 and o = 2 give a candidate one down
     * and two west, which is the controller. The first match is returned, or null if none fits.
     */
    private Controller findController(Level level, BlockPos partPos, Direction facing) {
        ThoriumVaultDoorBlock controller = this.controllerBlock();
        Direction across = facing.getClockWise();
        for (int y = 0; y < controller.doorHeight(); y++) {
            for (int offset = controller.minimumHorizontalOffset(); offset <= controller.maximumHorizontalOffset(); offset++) {
                BlockPos candidate = partPos.below(y).relative(across, -offset);
                BlockState candidateState = level.getBlockState(candidate);
                // The candidate must be the right block and share this part's facing, since
                // another facing means another across axis. Its forward placement must also land
                // back on this part.
                if (candidateState.is(controller)
                        && candidateState.getValue(ThoriumVaultDoorBlock.FACING) == facing
                        && candidate.relative(across, offset).above(y).equals(partPos)) {
                    return new Controller(controller, candidate, candidateState);
                }
            }
        }
        return null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    /**
     * Bundles the controller block, position and state read during the search, so callers act on
     * that same snapshot.
     */
    private record Controller(ThoriumVaultDoorBlock block, BlockPos pos, BlockState state) {
    }

    /**
     * Pairs with the controller registered as THORIUM_VAULT_DOOR; the search size comes from that
     * block's doorWidth and doorHeight.
     */
    public static final class Standard extends ThoriumVaultDoorPartBlock {
        public static final MapCodec<Standard> CODEC = simpleCodec(Standard::new);

        public Standard(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected ThoriumVaultDoorBlock controllerBlock() {
            return (ThoriumVaultDoorBlock)ModBlocks.THORIUM_VAULT_DOOR;
        }
    }

    /**
     * Pairs with the controller registered as THORIUM_VAULT_DOOR_9X5.
     */
    public static final class Wide extends ThoriumVaultDoorPartBlock {
        public static final MapCodec<Wide> CODEC = simpleCodec(Wide::new);

        public Wide(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected ThoriumVaultDoorBlock controllerBlock() {
            return (ThoriumVaultDoorBlock)ModBlocks.THORIUM_VAULT_DOOR_9X5;
        }
    }

    /**
     * Pairs with the controller registered as THORIUM_VAULT_DOOR_4X4.
     */
    public static final class Compact extends ThoriumVaultDoorPartBlock {
        public static final MapCodec<Compact> CODEC = simpleCodec(Compact::new);

        public Compact(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected ThoriumVaultDoorBlock controllerBlock() {
            return (ThoriumVaultDoorBlock)ModBlocks.THORIUM_VAULT_DOOR_4X4;
        }
    }
}
