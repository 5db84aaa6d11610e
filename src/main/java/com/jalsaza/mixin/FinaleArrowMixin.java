/*
 * Stops players from picking up any arrow tagged thorium_finale_protected by cancelling
 * playerTouch before vanilla pickup runs. FinaleProjectileMixin adds that tag to projectiles fired
 * by inventory-locked players, so their ammunition cannot be collected again.
 */
package com.jalsaza.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class FinaleArrowMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void finale$preventAmmunitionDuplication(Player player, CallbackInfo ci) {
        if (((AbstractArrow) (Object) this).entityTags().contains("thorium_finale_protected")) ci.cancel();
    }
}
