/*
 * Stops lightning and thunder ticking in overworld chunks while FinaleManager.ownsOpeningStorm
 * reports the opening storm active.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class FinaleWeatherMixin {
    @Inject(method = "tickThunder", at = @At("HEAD"), cancellable = true)
    private void finaleSafeStorm(LevelChunk chunk, CallbackInfo ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        // Other dimensions, and the overworld outside the storm, keep vanilla thunder ticks.
        if (level.dimension().equals(Level.OVERWORLD)
                && FinaleManager.ownsOpeningStorm(level.getServer())) ci.cancel();
    }
}
