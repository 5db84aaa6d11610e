/*
 * A block item whose placement is refused unless the player is in creative mode and, on the
 * server, also passes the admin command permission check.
 */
package com.jalsaza.item;

import com.jalsaza.command.PermissionChecks;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public final class FrostWardenSpawnerItem extends BlockItem {
    public FrostWardenSpawnerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * A null player fails; a non-server player passes on creative alone, so only the server side
     * applies the permission check.
     */
    public static boolean canPlace(Player player) {
        return player != null
            && player.isCreative()
            && (!(player instanceof ServerPlayer serverPlayer) || PermissionChecks.canUseAdminCommands(serverPlayer));
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        if (!canPlace(context.getPlayer())) {
            if (context.getPlayer() instanceof ServerPlayer player) {
                // The true flag shows the refusal in the action bar rather than in chat.
                player.sendSystemMessage(Component.literal("Creative admins only.").withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }
}
