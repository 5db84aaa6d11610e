/*
 * Customises the title screen. It redirects the vanilla logo draw to a custom logo sized to fit
 * between the top margin and the button area, and redirects the splash text draw to nothing. A
 * credits box appears near the bottom left once the screen has been open for a set delay. A static
 * timestamp links the hooks: it is set when the screen is added, checked on every render, and
 * reset to zero when the screen is removed, which hides the credits. Adding the screen stops any
 * playing music, and removing it stops the title track.
 */
package com.jalsaza.mixin.client;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    private static final Identifier THORIUM_TITLE_LOGO = ThoriumSMP.id("textures/gui/title/logo.png");
    private static final Component CREDITS_HEADER = Component.literal("Credits");
    private static final Component CREDITS_SONG = Component.literal("Song: Thorium Energy");
    private static final Component CREDITS_CREATOR = Component.literal("Created By: NovaQuill");
    private static final int LOGO_TEXTURE_WIDTH = 2001;
    private static final int LOGO_TEXTURE_HEIGHT = 846;
    private static final int LOGO_TOP = 30;
    private static final int LOGO_TOP_SMALL_SCREEN = 18;
    private static final int LOGO_SIDE_MARGIN = 24;
    private static final int LOGO_MAX_WIDTH = 420;
    private static final int LOGO_BUTTON_GAP = 12;
    private static final int CREDITS_BOTTOM_MARGIN = 36;
    private static final long CREDITS_DELAY_MILLIS = 3_000L;

    /**
     * Static, so all title screen instances share it; zero means no title screen is currently
     * shown and suppresses the credits.
     */
    @Unique
    private static long thoriumsmp$titleMusicStartedAt;

    @Inject(method = "added", at = @At("TAIL"))
    private void thoriumsmp$markTitleMusicStart(CallbackInfo callback) {
        // The credits delay counts from this moment, and any music still playing is stopped as the
        // screen is added.
        thoriumsmp$titleMusicStartedAt = System.currentTimeMillis();

        Minecraft client = Minecraft.getInstance();
        client.getMusicManager().stopPlaying();
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void thoriumsmp$stopTitleMusic(CallbackInfo callback) {
        Minecraft client = Minecraft.getInstance();
        // Only the title track is stopped, and the timestamp is reset so no render shows credits
        // until the screen is added again.
        client.getMusicManager().stopPlaying(ModSounds.THORIUM_TITLE_MUSIC);
        thoriumsmp$titleMusicStartedAt = 0;
    }

    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/LogoRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IF)V"
            )
    )
    private void thoriumsmp$drawCustomLogo(LogoRenderer vanillaLogo, GuiGraphicsExtractor graphics, int screenWidth, float alpha) {
        int screenHeight = graphics.guiHeight();
        // The logo is sized by height first, filling the room between its top and the button area
        // minus a gap. Its width is then clamped to the side margins and cap, and its height
        // recomputed from the aspect ratio so the image keeps its proportions.
        int logoTop = screenHeight < 260 ? LOGO_TOP_SMALL_SCREEN : LOGO_TOP;
        int maximumWidth = Math.max(1, Math.min(screenWidth - LOGO_SIDE_MARGIN * 2, LOGO_MAX_WIDTH));
        int buttonAreaTop = graphics.guiHeight() / 4 + 44;
        int availableHeight = Math.max(32, buttonAreaTop - logoTop - LOGO_BUTTON_GAP);
        float logoAspect = (float) LOGO_TEXTURE_WIDTH / (float) LOGO_TEXTURE_HEIGHT;
        // Worked case for a 427x240 GUI: top 18, maximum width min(379,420)=379, button top
        // 240/4+44=104, available height 104-18-12=74, aspect about 2.365, width
        // round(74*2.365)=175, height round(175/2.365)=74, x (427-175)/2=126.
        int logoWidth = Math.min(maximumWidth, Math.max(1, Math.round(availableHeight * logoAspect)));
        int logoHeight = Math.max(1, Math.round(logoWidth / logoAspect));
        int logoX = (screenWidth - logoWidth) / 2;

        // The whole texture is scaled into the computed box, and vanilla's fade alpha is carried
        // into the white tint so the logo fades with the screen.
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                THORIUM_TITLE_LOGO,
                logoX,
                logoTop,
                0.0F,
                0.0F,
                logoWidth,
                logoHeight,
                LOGO_TEXTURE_WIDTH,
                LOGO_TEXTURE_HEIGHT,
                LOGO_TEXTURE_WIDTH,
                LOGO_TEXTURE_HEIGHT,
                ARGB.white(alpha)
        );
    }

    @Redirect(
            method = "extractRenderState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/SplashRenderer;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;ILnet/minecraft/client/gui/Font;F)V"
            )
    )
    private void thoriumsmp$removeYellowSplash(SplashRenderer splash, GuiGraphicsExtractor graphics, int screenWidth, Font font, float alpha) {
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void thoriumsmp$drawMusicCredits(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo callback) {
        // Zero means the screen was removed or never added, which also avoids measuring elapsed
        // time from the epoch.
        if (thoriumsmp$titleMusicStartedAt == 0) {
            return;
        }

        long elapsedMillis = System.currentTimeMillis() - thoriumsmp$titleMusicStartedAt;

        // The credits appear only once the title screen has been showing for three seconds.
        if (elapsedMillis < CREDITS_DELAY_MILLIS) {
            return;
        }

        Font font = Minecraft.getInstance().font;
        int padding = 5;
        int lineGap = 2;
        int textX = 10;
        // The text block is three lines with two gaps, and the box adds padding on each side; its
        // width follows the widest of the three lines.
        int textHeight = font.lineHeight * 3 + lineGap * 2;
        int textWidth = Math.max(font.width(CREDITS_HEADER), Math.max(font.width(CREDITS_SONG), font.width(CREDITS_CREATOR)));
        int boxX = textX - padding;
        int boxWidth = textWidth + padding * 2;
        int boxHeight = textHeight + padding * 2;
        // The box sits 36 pixels above the bottom edge, but on very short screens it is clamped to
        // stay at least 8 pixels below the top.
        int boxY = Math.max(8, graphics.guiHeight() - boxHeight - CREDITS_BOTTOM_MARGIN);
        int y = boxY + padding;

        // A translucent dark backing is drawn before the text so the shadowed lines stay readable
        // over the background image.
        graphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0x85000000);
        graphics.text(font, CREDITS_HEADER, textX, y, 0xFFB889FF, true);
        graphics.text(font, CREDITS_SONG, textX, y + font.lineHeight + lineGap, 0xFFE8FFF6, true);
        graphics.text(font, CREDITS_CREATOR, textX, y + (font.lineHeight + lineGap) * 2, 0xFFE8FFF6, true);
    }
}
