/*
 * Lets stadium owners and admins open the stadium settings menu from a control block, and unlinks
 * the block from the stadium when a player breaks it. Use runs two StadiumManager checks in order:
 * first whether the player may manage the stadium at all, then whether this position is the linked
 * control block. Each failure sends a red action-bar message and still reports the use as handled,
 * so nothing else reacts to the click.
 */
package com.jalsaza.block;

import com.jalsaza.stadium.StadiumControlMenu;
import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class StadiumClaimBlock extends Block {
    public StadiumClaimBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Non-server players or a missing server give PASS, so the interaction is not consumed
        // here.
        if (!(player instanceof ServerPlayer serverPlayer) || level.getServer() == null) {
            return InteractionResult.PASS;
        }

        StadiumManager manager = StadiumManager.get(level.getServer());
        if (!manager.canManageStadium(serverPlayer)) {
            // The true flag shows the message on the action bar instead of in chat.
            serverPlayer.sendSystemMessage(Component.literal("Stadium owners and admins only.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (!manager.canUseControlBlock(serverPlayer, pos)) {
            serverPlayer.sendSystemMessage(Component.literal("Block not linked to the stadium.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        // The menu receives the server player and this position, so the settings it edits belong
        // to the block that was clicked.
        serverPlayer.openMenu(new SimpleMenuProvider(
                (containerId, inventory, owner) -> new StadiumControlMenu(containerId, inventory, serverPlayer, pos),
                Component.literal("Stadium Settings")
        ));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Unlinking runs before the super call, while the block is still present at this position.
        if (!level.isClientSide() && level.getServer() != null) {
            StadiumManager.get(level.getServer()).unlinkControlBlock(level, pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
