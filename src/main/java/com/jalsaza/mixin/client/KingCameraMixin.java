/*
 * After the camera fills in its render state each frame, KingCameraShake.apply receives that
 * state, so it can adjust the values vanilla has just written.
 */
package com.jalsaza.mixin.client;

import com.jalsaza.client.KingCameraShake;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class KingCameraMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void thorium$kingShake(CameraRenderState state, float partialTick, CallbackInfo callback) {
        KingCameraShake.apply(state);
    }
}
