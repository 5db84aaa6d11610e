/*
 * Cancels cloud rendering at the start of each render call while the client's current level is the
 * overworld, so clouds still draw in other dimensions.
 */
package com.jalsaza.mixin.client;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.CloudRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CloudRenderer.class)
public abstract class CloudRendererMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$hideOverworldClouds(
            int color,
            CloudStatus status,
            float cloudHeight,
            int viewDistance,
            Vec3 cameraPosition,
            long ticks,
            float tickDelta,
            CallbackInfo callback
    ) {
        Minecraft client = Minecraft.getInstance();

        // With no level loaded there is no dimension to compare, so the callback is left
        // uncancelled and vanilla rendering proceeds.
        if (client.level == null) {
            return;
        }

        // Clouds are hidden only in the overworld.
        if (client.level.dimension().equals(Level.OVERWORLD)) {
            callback.cancel();
        }
    }
}
