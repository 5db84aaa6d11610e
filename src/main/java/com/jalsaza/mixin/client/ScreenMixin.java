/*
 * Changes two behaviours shared by all screens, acting only when the screen is the title screen.
 * The panorama step is replaced by a single background image, cropped around its centre to the
 * window's aspect ratio and scaled to fill it. The background music query returns the custom title
 * track. Other screens fall through to vanilla behaviour in both hooks.
 */
package com.jalsaza.mixin.client;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.registry.ModSounds;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.Music;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class ScreenMixin {
    private static final Identifier THORIUM_TITLE_BACKGROUND = ThoriumSMP.id("textures/gui/title/background.png");
    /**
     * The crop maths and the blit's texture size arguments both treat these as the texture's full
     * pixel size.
     */
    private static final int BACKGROUND_WIDTH = 2560;
    private static final int BACKGROUND_HEIGHT = 1440;

    @Inject(method = "extractPanorama", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$drawTitleBackground(GuiGraphicsExtractor graphics, float partialTick, CallbackInfo callback) {
        // Every other screen keeps vanilla's panorama.
        if (!((Object) this instanceof TitleScreen)) {
            return;
        }

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        float screenAspect = (float) screenWidth / (float) screenHeight;
        float imageAspect = (float) BACKGROUND_WIDTH / (float) BACKGROUND_HEIGHT;

        int sourceX = 0;
        int sourceY = 0;
        int sourceWidth = BACKGROUND_WIDTH;
        int sourceHeight = BACKGROUND_HEIGHT;

        // Crop the centre of the texture so it fills the screen without stretching.
        if (screenAspect > imageAspect) {
            // Wider than the image, so full width is kept and height trimmed; for a 640x240 GUI,
            // aspect 2.667 gives sourceHeight round(2560/2.667)=960 and sourceY (1440-960)/2=240.
            sourceHeight = Math.max(1, Math.round(BACKGROUND_WIDTH / screenAspect));
            sourceY = (BACKGROUND_HEIGHT - sourceHeight) / 2;
        } else if (screenAspect < imageAspect) {
            // Narrower, so full height is kept and width trimmed; for 320x240, aspect 1.333 gives
            // sourceWidth round(1440*1.333)=1920 and sourceX 320. Equal aspects skip both branches
            // and use the whole texture.
            sourceWidth = Math.max(1, Math.round(BACKGROUND_HEIGHT * screenAspect));
            sourceX = (BACKGROUND_WIDTH - sourceWidth) / 2;
        }

        // Scales the chosen source rectangle onto the whole GUI area from the origin, and the
        // final -1 is an all-bits-set tint, meaning opaque white, so the texture colours are
        // unchanged.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                THORIUM_TITLE_BACKGROUND,
                0,
                0,
                sourceX,
                sourceY,
                screenWidth,
                screenHeight,
                sourceWidth,
                sourceHeight,
                BACKGROUND_WIDTH,
                BACKGROUND_HEIGHT,
                -1
        );

        callback.cancel();
    }

    @Inject(method = "getBackgroundMusic", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$useTitleMusic(CallbackInfoReturnable<Music> callback) {
        // Other screens keep whatever music vanilla chooses.
        if ((Object) this instanceof TitleScreen) {
            callback.setReturnValue(ModSounds.THORIUM_TITLE_MUSIC);
        }
    }
}
