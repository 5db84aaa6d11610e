/*
 * Records each item a server-side player takes from a crafting result slot with the warhammer and
 * blade craft-limit managers and with the advancement tracker. Takes by client-side players are
 * ignored, so these counts exist only on the server.
 */
package com.jalsaza.mixin;

import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.item.BladeCraftLimitManager;
import com.jalsaza.item.WarhammerCraftLimitManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ResultSlot.class)
public abstract class ResultSlotStatsMixin {
    /**
     * Runs at HEAD, so the three recorders see the taken stack before vanilla onTake handles it.
     */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void thoriumsmp$recordCustomCraft(Player player, ItemStack carriedItem, CallbackInfo ci) {
        if (player instanceof ServerPlayer serverPlayer) {
            WarhammerCraftLimitManager.recordCraft(serverPlayer, carriedItem);
            BladeCraftLimitManager.recordCraft(serverPlayer, carriedItem);
            ThoriumAdvancements.recordCraft(serverPlayer, carriedItem);
        }
    }
}
