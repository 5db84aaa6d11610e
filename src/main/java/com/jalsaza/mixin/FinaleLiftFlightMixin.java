/*
 * Hooks the server's maximum-flying-ticks lookup. For a player whom FinaleManager reports as
 * lifted by the opening or by the King, it returns Integer.MAX_VALUE in place of the vanilla
 * limit.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player lifted by the opening or by the King's skyfall floats without being kicked for flying. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class FinaleLiftFlightMixin {
    @Inject(method = "getMaximumFlyingTicks", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$allowFinaleLift(Entity entity, CallbackInfoReturnable<Integer> cir) {
        // Non-player entities, such as ridden vehicles, keep the vanilla limit.
        if (entity instanceof ServerPlayer player) {
            FinaleManager manager = FinaleManager.get(player.level().getServer());
            if (manager.openingLifting(player) || manager.kingLifting(player)) {
                // A limit of Integer.MAX_VALUE means the airborne tick count never reaches it
                // during the lift.
                cir.setReturnValue(Integer.MAX_VALUE);
            }
        }
    }
}
