/*
 * Reports each craft of this item to the Thorium economy manager and, on use, asks that manager to
 * open its blocks view; both steps run only for server-side players.
 */
package com.jalsaza.item;

import com.jalsaza.economy.ThoriumEconomyManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class BuildersGuideItem extends Item {
    public BuildersGuideItem(Properties properties) {
        super(properties);
    }

    @Override
    public void onCraftedBy(ItemStack stack, Player player) {
        super.onCraftedBy(stack, player);
        if (player instanceof ServerPlayer serverPlayer) {
            // Records a fresh one-item stack of this item instead of the crafted stack, so the
            // reported count is always one.
            ThoriumEconomyManager.get(serverPlayer.level().getServer()).recordCraft(serverPlayer, new ItemStack(this));
        }
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            ThoriumEconomyManager.get(serverPlayer.level().getServer()).openBlocks(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }
}
