/*
 * Implements a multi-block door: a controller block plus a doorWidth by doorHeight wall of part
 * blocks laid out across its facing, with three fixed sizes as nested subclasses. Placement is
 * refused unless every cell is free. Once placed, the server fills the other cells with the
 * matching part block. Opening, closing and breaking walk the same grid so all cells change
 * together. The controller's OPEN property drives everything: toggle flips it, setOpen copies it
 * onto every part, and the block entity reads it to pick an animation, while the part block finds
 * its controller by reversing this grid walk.
 */
package com.jalsaza.block;

import com.mojang.serialization.MapCodec;
import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.stronghold.StrongholdManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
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

/**
 * Subclasses supply only the size, the part block and the block entity type; all grid logic lives
 * here.
 */
public abstract class ThoriumVaultDoorBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    protected ThoriumVaultDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Doors start closed; getStateForPlacement replaces FACING with the placer's direction.
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(OPEN, false));
    }

    public abstract int doorWidth();

    public abstract int doorHeight();

    protected abstract Block partBlock();

    protected abstract BlockEntityType<?> blockEntityType();

    /**
     * Offsets run across the door from the controller, so for odd widths the controller is the
     * middle column: width 7 gives -3 and width 9 gives -4, while width 4 gives -2, leaving one
     * more column on the negative side than the positive.
     */
    public final int minimumHorizontalOffset() {
        return -(this.doorWidth() / 2);
    }

    /**
     * Inclusive last offset: width 7 gives -3 + 7 - 1 = 3 and width 4 gives -2 + 4 - 1 = 1, so the
     * loops cover exactly doorWidth columns.
     */
    public final int maximumHorizontalOffset() {
        return this.minimumHorizontalOffset() + this.doorWidth() - 1;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placing player; returning null below cancels the
        // placement entirely.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = this.defaultBlockState().setValue(FACING, facing).setValue(OPEN, false);
        return this.canBuildAt(context.getLevel(), context.getClickedPos(), facing) ? state : null;
    }

    /**
     * Checks every cell from the clicked position's row upward; the origin is exempt from the
     * replaceable test because the controller goes there, but any cell outside the build height
     * fails the whole placement.
     */
    private boolean canBuildAt(Level level, BlockPos origin, Direction facing) {
        // across is facing turned clockwise and positive offsets step that way, so a door facing
        // north extends its positive offsets east.
        Direction across = facing.getClockWise();
        for (int y = 0; y < this.doorHeight(); y++) {
            for (int offset = this.minimumHorizontalOffset(); offset <= this.maximumHorizontalOffset(); offset++) {
                BlockPos target = origin.relative(across, offset).above(y);
                if (level.isOutsideBuildHeight(target.getY())) {
                    return false;
                }
                if (!target.equals(origin) && !level.getBlockState(target).canBeReplaced()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts are placed only on the server; clients learn of them through the block updates.
        if (level.isClientSide()) {
            return;
        }

        Direction across = state.getValue(FACING).getClockWise();
        // Each part copies the controller's facing, which findController relies on to match a part
        // to its controller, and starts closed like the controller.
        BlockState partState = this.partBlock().defaultBlockState()
                .setValue(ThoriumVaultDoorPartBlock.FACING, state.getValue(FACING))
                .setValue(ThoriumVaultDoorPartBlock.OPEN, false);
        for (int y = 0; y < this.doorHeight(); y++) {
            for (int offset = this.minimumHorizontalOffset(); offset <= this.maximumHorizontalOffset(); offset++) {
                BlockPos target = pos.relative(across, offset).above(y);
                if (!target.equals(pos)) {
                    // This overwrites whatever replaceable block canBuildAt accepted in that cell.
                    level.setBlock(target, partState, Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports success without changing anything; the server does the toggle and its
        // block updates reach the client.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        this.toggle(level, pos, state, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    public void toggle(Level level, BlockPos origin, BlockState controllerState, Player player) {
        // If the stronghold check rejects this player at this door, nothing changes and no sound
        // plays.
        if (!StrongholdManager.mayToggleDoor(player, origin)) {
            return;
        }
        // The flip to the opposite of the passed-in state, with sound, is handed to
        // StrongholdManager.runSystemMutation as a callback.
        StrongholdManager.runSystemMutation(() -> this.setOpen(level, origin, controllerState, !controllerState.getValue(OPEN), true));
    }

    public void setOpen(Level level, BlockPos origin, BlockState controllerState, boolean open, boolean playSound) {
        // Requesting the state the controller already has does nothing, so repeated calls neither
        // resend updates nor replay the sound.
        if (controllerState.getValue(OPEN) == open) {
            return;
        }
        Direction facing = controllerState.getValue(FACING);
        Direction across = facing.getClockWise();
        // The controller updates with full notifications; its block entity reads OPEN from this
        // state to choose the opening or closing animation.
        level.setBlock(origin, controllerState.setValue(OPEN, open), Block.UPDATE_ALL);
        for (int y = 0; y < this.doorHeight(); y++) {
            for (int offset = this.minimumHorizontalOffset(); offset <= this.maximumHorizontalOffset(); offset++) {
                BlockPos target = origin.relative(across, offset).above(y);
                if (target.equals(origin)) {
                    continue;
                }
                BlockState partState = level.getBlockState(target);
                // Cells that no longer hold this door's part block are skipped, so a partly broken
                // door still updates whatever parts remain.
                if (partState.is(this.partBlock())) {
                    // UPDATE_CLIENTS syncs the new OPEN value to clients without neighbour
                    // notifications; each part's collision shape follows that value.
                    level.setBlock(target, partState.setValue(ThoriumVaultDoorPartBlock.OPEN, open), Block.UPDATE_CLIENTS);
                }
            }
        }
        if (playSound) {
            // A null player makes the sound audible to every nearby player; closing plays at a
            // lower pitch than opening.
            level.playSound(null, origin, open ? SoundEvents.VAULT_OPEN_SHUTTER : SoundEvents.VAULT_CLOSE_SHUTTER,
                    SoundSource.BLOCKS, 1.25f, open ? 0.82f : 0.72f);
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Parts are cleared on the server before the normal break flow removes the controller
        // itself.
        if (!level.isClientSide()) {
            this.removeParts(level, pos, state);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Called when a player breaks one of the parts: all parts are cleared first, then the
     * controller is destroyed, dropping its item only when the player is not in creative mode.
     */
    void destroyFromPart(Level level, BlockPos origin, BlockState controllerState, Player player) {
        this.removeParts(level, origin, controllerState);
        level.destroyBlock(origin, !player.isCreative(), player, 512);
    }

    /**
     * Removes parts without drops, and only cells still holding this door's part block, so
     * unrelated blocks inside the grid are left alone.
     */
    private void removeParts(Level level, BlockPos origin, BlockState controllerState) {
        Direction across = controllerState.getValue(FACING).getClockWise();
        for (int y = 0; y < this.doorHeight(); y++) {
            for (int offset = this.minimumHorizontalOffset(); offset <= this.maximumHorizontalOffset(); offset++) {
                BlockPos target = origin.relative(across, offset).above(y);
                if (!target.equals(origin) && level.getBlockState(target).is(this.partBlock())) {
                    level.removeBlock(target, false);
                }
            }
        }
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for the controller.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline stays a full cube even when open, so the door can still be targeted, used
        // and broken.
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open door has no collision, letting entities pass through the controller cell.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each size passes its own block entity type, so one entity class serves all three doors.
        return new ThoriumVaultDoorBlockEntity(this.blockEntityType(), pos, state);
    }

    /**
     * Seven wide and five tall: offsets -3 to 3 around the controller.
     */
    public static final class Standard extends ThoriumVaultDoorBlock {
        public static final MapCodec<Standard> CODEC = simpleCodec(Standard::new);

        public Standard(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public int doorWidth() {
            return 7;
        }

        @Override
        public int doorHeight() {
            return 5;
        }

        @Override
        protected Block partBlock() {
            return ModBlocks.THORIUM_VAULT_DOOR_PART;
        }

        @Override
        protected BlockEntityType<?> blockEntityType() {
            return ModBlockEntities.THORIUM_VAULT_DOOR;
        }
    }

    /**
     * Nine wide and five tall: offsets -4 to 4.
     */
    public static final class Wide extends ThoriumVaultDoorBlock {
        public static final MapCodec<Wide> CODEC = simpleCodec(Wide::new);

        public Wide(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public int doorWidth() {
            return 9;
        }

        @Override
        public int doorHeight() {
            return 5;
        }

        @Override
        protected Block partBlock() {
            return ModBlocks.THORIUM_VAULT_DOOR_9X5_PART;
        }

        @Override
        protected BlockEntityType<?> blockEntityType() {
            return ModBlockEntities.THORIUM_VAULT_DOOR_9X5;
        }
    }

    /**
     * Four by four: offsets -2 to 1, so the controller sits in the third column.
     */
    public static final class Compact extends ThoriumVaultDoorBlock {
        public static final MapCodec<Compact> CODEC = simpleCodec(Compact::new);

        public Compact(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        public int doorWidth() {
            return 4;
        }

        @Override
        public int doorHeight() {
            return 4;
        }

        @Override
        protected Block partBlock() {
            return ModBlocks.THORIUM_VAULT_DOOR_4X4_PART;
        }

        @Override
        protected BlockEntityType<?> blockEntityType() {
            return ModBlockEntities.THORIUM_VAULT_DOOR_4X4;
        }
    }
}
