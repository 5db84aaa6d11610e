/*
 * Places a stadium button block for one role, but only after StadiumManager accepts the final
 * position for that role; otherwise the player gets a red chat message and nothing is placed.
 */
package com.jalsaza.item;

import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public final class StadiumSetupBlockItem extends BlockItem {
    private final StadiumManager.ButtonRole role;
    public StadiumSetupBlockItem(Block block, StadiumManager.ButtonRole role, Item.Properties properties) {
        super(block, properties);
        this.role = role;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            // A null context from updatePlacementContext refuses the placement outright.
            BlockPlaceContext placement = updatePlacementContext(new BlockPlaceContext(context));
            if (placement == null) return InteractionResult.FAIL;
            BlockPos pos = placement.getClickedPos();
            // The check uses the position the block will occupy, which can be the neighbour of the
            // clicked block.
            String validation = StadiumManager.get(player.level().getServer())
                    .validateButtonPlacement(player, role, context.getLevel(), pos);
            if (!validation.isEmpty()) {
                // Unlike the other stadium items, this message goes to chat rather than the action
                // bar.
                player.sendSystemMessage(Component.literal(validation).withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }
            return place(placement);
        }
        // Non-server players fall back to the default block-item behaviour.
        return super.useOn(context);
    }
}
