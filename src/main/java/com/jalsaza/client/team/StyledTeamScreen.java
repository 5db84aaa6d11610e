/*
 * Base for the team screens: each frame it paints a shared panel frame, a content card and a
 * divider line, then lets a subclass draw its own text before the widgets render. Subclasses pass
 * a title and an accent color to the constructor and may override subtitle and drawTeamContent.
 * The panel width comes from the dashboard style helper, given the screen width and a preferred
 * width of 560.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.NexusDashboardStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class StyledTeamScreen extends Screen {
    protected static final int PANEL_WIDTH = 560;
    /**
     * Not final, so a subclass can change it while open and have the next frame use the new color.
     */
    protected int accentColor;

    protected StyledTeamScreen(Component title, int accentColor) {
        super(title);
        this.accentColor = accentColor;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = panelWidth();
        int left = width / 2 - panelWidth / 2;
        int top = 8;
        int bottom = height - 8;

        NexusDashboardStyle.drawPanel(graphics, font, title, subtitle(), width, top, panelWidth, bottom - top, accentColor);
        NexusDashboardStyle.drawCard(graphics, left + 12, top + 51, panelWidth - 24, bottom - top - 91, accentColor);
        // One-pixel divider 34 pixels above the bottom; the mask keeps the accent's RGB and cuts
        // alpha, so an opaque accent gets alpha 0x55.
        graphics.fill(left + 12, bottom - 34, left + panelWidth - 12, bottom - 33, accentColor & 0x55ffffff);

        // Subclass text is drawn after the frame but before super renders the widgets, so buttons
        // always appear on top of it.
        drawTeamContent(graphics, left, top, bottom);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected int panelWidth() {
        return NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
    }

    protected void drawTeamContent(GuiGraphicsExtractor graphics, int left, int top, int bottom) {
    }

    protected Component subtitle() {
        return Component.translatable("screen.thoriumsmp.team.dashboard_subtitle");
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
