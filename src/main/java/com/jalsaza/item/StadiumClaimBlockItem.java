/*
 * Block item whose server-side use asks the stadium manager to approve the target position before
 * placing the block. A non-empty rejection text is shown in red and the use fails. After a
 * successful placement the manager links the new block, and its returned text is shown in green.
 * Non-server players fall through to normal block placement.
 */
package com.jalsaza.item;

import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public final class StadiumClaimBlockItem extends BlockItem {
    public StadiumClaimBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return super.useOn(context);
        }

        // updatePlacementContext can return null, in which case nothing is placed.
        BlockPlaceContext placeContext = updatePlacementContext(new BlockPlaceContext(context));
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }

        BlockPos position = placeContext.getClickedPos();
        StadiumManager stadiums = StadiumManager.get(player.level().getServer());
        String rejectionReason = stadiums.validateControlBlockPlacement(player, context.getLevel(), position);
        // An empty string means the placement was accepted.
        if (!rejectionReason.isEmpty()) {
            player.sendSystemMessage(Component.literal(rejectionReason).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        InteractionResult result = place(placeContext);
        // Links only when placement actually consumed the action, so a failed place never
        // registers a control block.
        if (result.consumesAction()) {
            player.sendSystemMessage(Component.literal(stadiums.linkControlBlock(context.getLevel(), position)).withStyle(ChatFormatting.GREEN));
        }
        return result;
    }
}
