/*
 * A modal confirmation dialog that draws a danger-styled panel with a title, a fixed subtitle, a
 * "required" pill and the word-wrapped message over a transparent background. The confirm button
 * runs the supplied action, and the cancel button, like closing the screen, reopens the parent
 * screen. The confirm path does not navigate by itself, so the action decides what screen follows.
 * `init` and `extractRenderState` each recompute the panel geometry from the same constants, so a
 * layout change must be made in both.
 */
package com.jalsaza.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConfirmationScreen extends Screen {
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 174;
    private final Screen parent;
    private final Component message;
    private final Component confirmLabel;
    private final Runnable confirmAction;

    public ConfirmationScreen(
            Screen parent,
            Component title,
            Component message,
            Component confirmLabel,
            Runnable confirmAction) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.confirmAction = confirmAction;
    }

    @Override
    protected void init() {
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int panelTop = this.height / 2 - PANEL_HEIGHT / 2;
        // Each button gets half the panel minus 42 pixels of padding, capped at 150; a 430-wide
        // panel gives (430 - 42) / 2 = 194, so the cap of 150 applies.
        int buttonWidth = Math.min(150, (panelWidth - 42) / 2);
        // Centres the pair with a 6-pixel gap: the confirm button ends 3 pixels left of centre,
        // and the cancel button starts 3 pixels right of it.
        int buttonLeft = this.width / 2 - buttonWidth - 3;
        // Places both buttons 31 pixels above the panel's bottom edge.
        int buttonY = panelTop + PANEL_HEIGHT - 31;

        // Only runs the action and leaves this screen open, so the action must switch screens if
        // the dialog should go away.
        this.addRenderableWidget(Button.builder(this.confirmLabel, button -> this.confirmAction.run())
                .bounds(buttonLeft, buttonY, buttonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> this.returnToParent())
                .bounds(buttonLeft + buttonWidth + 6, buttonY, buttonWidth, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int panelLeft = this.width / 2 - panelWidth / 2;
        int panelTop = this.height / 2 - PANEL_HEIGHT / 2;
        NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
                Component.translatable("screen.thoriumsmp.confirm.subtitle"), this.width, panelTop,
                panelWidth, PANEL_HEIGHT, NexusDashboardStyle.DANGER);
        NexusDashboardStyle.drawCard(graphics, panelLeft + 14, panelTop + 53, panelWidth - 28, 78,
                NexusDashboardStyle.DANGER);
        NexusDashboardStyle.drawPill(graphics, this.font,
                Component.translatable("screen.thoriumsmp.confirm.required"), panelLeft + 24,
                panelTop + 61, NexusDashboardStyle.DANGER);
        graphics.textWithWordWrap(this.font, this.message, panelLeft + 24, panelTop + 84,
                panelWidth - 48, -2038034);
        // The widgets are drawn last so the buttons sit above the panel and card.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape and other close requests go back to the parent screen instead of closing all
        // screens.
        this.returnToParent();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void returnToParent() {
        this.minecraft.setScreenAndShow(this.parent);
    }
}
