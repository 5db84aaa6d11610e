/*
 * Sends each use of the altar to the server-wide FrostWardenManager. On the client the use simply
 * succeeds, and all the real work happens on the server. A held Frost Key goes to challenge, along
 * with the hand holding it. Any other item, or an empty hand, goes to showStatus. The block's only
 * state is FACING, chosen when it is placed.
 */
package com.jalsaza.block;

import com.jalsaza.frost.FrostWardenManager;
import com.jalsaza.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Frost Warden altar. Using a Frost Key on it starts the encounter through
 * FrostWardenManager.challenge (which checks cooldown, difficulty and space and takes the key);
 * any other use shows the server-wide cooldown. The boss looks for room on the FACING side first.
 */
public final class FrostWardenSpawnerBlock extends Block {
    /**
     * Only horizontal values are allowed, so the altar can never face up or down.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public FrostWardenSpawnerBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is where the placer is looking, so the opposite turns the front
        // back toward them: a player looking north places an altar facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client reports success without touching the manager, which needs the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // PASS here lets the use fall through when there is no real server player or no server to
        // look the manager up on.
        if (!(player instanceof ServerPlayer serverPlayer) || level.getServer() == null) {
            return InteractionResult.PASS;
        }
        FrostWardenManager manager = FrostWardenManager.get(level.getServer());
        // The hand is passed along so challenge can take the key from whichever hand used it.
        if (stack.is(ModItems.FROST_KEY)) {
            manager.challenge(serverPlayer, pos, hand);
        } else {
            manager.showStatus(serverPlayer);
        }
        // Both branches consume the use on the server, so the held item's own use does not run
        // afterwards.
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Unlike useItemOn, a player that fails this check still gets a consumed result, only
        // without a status message.
        if (player instanceof ServerPlayer serverPlayer && level.getServer() != null) {
            FrostWardenManager.get(level.getServer()).showStatus(serverPlayer);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
