/*
 * Scales down the on-screen title and subtitle while the title reads COMBAT PROTOCOL FAILURE, so
 * long text stays within the GUI width; all other titles keep vanilla scaling.
 */
package com.jalsaza.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(Hud.class)
public abstract class FinaleTitleMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    private Component title;

    @Shadow
    private Component subtitle;

    // Shrinks the failure title and subtitle so they fit within the screen width.
    @ModifyArgs(method = "extractTitle", at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;scale(FF)Lorg/joml/Matrix3x2f;"))
    private void finale$fitFailure(Args args, GuiGraphicsExtractor graphics, DeltaTracker delta) {
        if (title == null || !title.getString().equals("COMBAT PROTOCOL FAILURE")) {
            return;
        }
        float original = args.get(0);
        // A scale argument of exactly 4.0 is taken as the title draw; any other scale applies to
        // the subtitle.
        Component text = original == 4.0F ? title : subtitle;
        if (text == null) {
            return;
        }
        // Fits the text into the GUI width minus 24 pixels and never enlarges it; e.g. a width of
        // 424 and text 800 wide give min(4.0, 400/800) = 0.5. Both terms are clamped to at least
        // 1, so there is never a division by zero.
        float scale = Math.min(original, Math.max(1, graphics.guiWidth() - 24) / (float) Math.max(1, minecraft.font.width(text)));
        args.set(0, scale);
        args.set(1, scale);
    }
}
