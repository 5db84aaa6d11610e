/*
 * Item that spawns a stadium NPC of its entity type through the server's NPC manager at the
 * clicked position. A non-empty error text is shown to the player and the use fails; on success
 * one item is consumed.
 */
package com.jalsaza.item;

import com.jalsaza.entity.StadiumNpcEntity;
import com.jalsaza.stadium.StadiumNpcManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

public final class StadiumNpcItem extends Item {
    private final EntityType<StadiumNpcEntity> type;

    public StadiumNpcItem(EntityType<StadiumNpcEntity> type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            // The client reports success without acting; the server does the actual placing.
            return InteractionResult.SUCCESS;
        }

        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        // The spawn position is the space beside the clicked face, or the clicked block itself
        // when that block is replaceable.
        BlockPos spawnPos = placeContext.getClickedPos();
        String error = StadiumNpcManager.get(player.level().getServer()).place(player, type, spawnPos);
        if (!error.isEmpty()) {
            // Passing true shows the error above the hotbar instead of in chat.
            player.sendSystemMessage(Component.literal(error).withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // consume takes one item unless the player has infinite materials, as in creative mode.
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
