/*
 * Applies FinaleManager rules to two ServerPlayer actions: dropping an item stack and deciding
 * whether this player can harm another player.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class FinalePlayerMixin {
    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;", at = @At("HEAD"), cancellable = true)
    private void finale$blockProtectedDrop(ItemStack stack, boolean random, boolean retainOwner, CallbackInfoReturnable<ItemEntity> ci) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (!FinaleManager.get(player.level().getServer()).inventoryLocked(player)) return;
        // While the inventory is locked, the stack goes back into the inventory, and null is
        // returned so no item entity is spawned.
        if (!stack.isEmpty()) player.getInventory().add(stack);
        ci.setReturnValue(null);
    }

    @Inject(method = "canHarmPlayer", at = @At("HEAD"), cancellable = true)
    private void finale$individualCombat(Player other, CallbackInfoReturnable<Boolean> ci) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        if (other instanceof ServerPlayer victim) {
            FinaleManager.PvpRule rule = FinaleManager.get(self.level().getServer()).pvpRule(self, victim);
            // NORMAL leaves vanilla canHarmPlayer in charge; ALLOW forces true and any other rule
            // forces false, overriding vanilla team checks.
            if (rule != FinaleManager.PvpRule.NORMAL) ci.setReturnValue(rule == FinaleManager.PvpRule.ALLOW);
        }
    }
}
