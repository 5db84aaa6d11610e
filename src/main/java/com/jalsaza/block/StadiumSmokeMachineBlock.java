/*
 * Keeps the smoke machine's block state and passes per-tick work to
 * StadiumSmokeMachineBlockEntity.tick. The tick receives only the level, the position and the
 * current state, so an ACTIVE value flipped by useWithoutItem reaches it through the state. Using
 * the block first asks StadiumManager.canManageStadium, and only an allowed player changes
 * anything. Breaking it drops the item directly instead of through loot.
 */
package com.jalsaza.block;

import com.jalsaza.registry.ModBlockEntities;
import com.jalsaza.registry.ModItems;
import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Stadium smoke machine. It puffs smoke out of its FACING side while the stadium is open, either
 * because it is ACTIVE and stadium smoke is on, or because it gets a redstone signal (see
 * StadiumSmokeMachineBlockEntity.tick). Stadium managers switch ACTIVE by using it. It has no loot
 * table, so breaking it outside creative gives the machine back directly.
 */
public final class StadiumSmokeMachineBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * ACTIVE is true in both the default state and the placement state, so a new machine starts
     * switched on until a manager turns it off.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StadiumSmokeMachineBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, true));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the placer's view direction makes the smoke side face back at them;
        // looking east gives FACING west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()).setValue(ACTIVE, true);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // PASS lets the click fall through when there is no server player or no server to look the
        // stadium up on.
        if (!(player instanceof ServerPlayer serverPlayer) || level.getServer() == null) {
            return InteractionResult.PASS;
        }
        // A refused player still gets a consumed result, so the click ends with only the red
        // action-bar message and the state stays unchanged.
        if (!StadiumManager.get(level.getServer()).canManageStadium(serverPlayer)) {
            serverPlayer.sendSystemMessage(Component.literal("Stadium owners and admins only.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        // The new value is read from the clicked state and written with UPDATE_ALL so clients and
        // neighbours see it; ACTIVE true becomes false and the player sees a yellow "Smoke machine
        // off.".
        boolean active = !state.getValue(ACTIVE);
        level.setBlock(pos, state.setValue(ACTIVE, active), Block.UPDATE_ALL);
        serverPlayer.sendSystemMessage(Component.literal("Smoke machine " + (active ? "on." : "off."))
                .withStyle(active ? ChatFormatting.GREEN : ChatFormatting.YELLOW), true);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // super runs first and its returned state is handed back unchanged; the drop is added
        // afterwards, only on the server so one item spawns, and never for creative players.
        BlockState result = super.playerWillDestroy(level, pos, state, player);
        if (!level.isClientSide() && !player.isCreative()) {
            Block.popResource(level, pos, new ItemStack(ModItems.STADIUM_SMOKE_MACHINE));
        }
        return result;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StadiumSmokeMachineBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null means no ticker, so the client never ticks the machine, and other block entity
        // types are refused before the cast-free lambda is built.
        if (level.isClientSide() || type != ModBlockEntities.STADIUM_SMOKE_MACHINE) {
            return null;
        }
        // The block entity instance is not passed on; tick works only from the level, position and
        // state.
        return (tickLevel, pos, tickState, blockEntity) -> StadiumSmokeMachineBlockEntity.tick(tickLevel, pos, tickState);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, otherwise setValue on FACING or ACTIVE in this
        // class would fail at runtime.
        builder.add(FACING, ACTIVE);
    }
}
