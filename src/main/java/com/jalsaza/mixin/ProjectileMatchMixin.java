/*
 * Runs StadiumManager's match handling at the start of every projectile tick and skips the vanilla
 * tick when it reports the projectile as handled.
 */
package com.jalsaza.mixin;

import com.jalsaza.stadium.StadiumManager;

import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Projectiles of a stadium match stay inside the stadium claim. */
@Mixin(Projectile.class)
public abstract class ProjectileMatchMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$tickMatchProjectile(CallbackInfo callback) {
        // A true result cancels the rest of vanilla's tick for this projectile on this tick only;
        // it is asked again on the next tick.
        if (StadiumManager.tickMatchProjectile((Projectile) (Object) this)) {
            callback.cancel();
        }
    }
}
