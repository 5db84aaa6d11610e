/*
 * Draws the client view of the team profile container: a dark framed panel 176 by 78 pixels with a
 * title bar and an accent bar. It adds one teal row of nine slot frames and two purple rows of
 * nine below. The frames are only backgrounds under whatever slots TeamProfileMenu defines. The
 * title is clipped to fit, and the game keeps running while the screen is open.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.NexusDashboardStyle;
import com.jalsaza.team.TeamProfileMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Container screen for the team profile menu. */
public final class TeamProfileScreen extends AbstractContainerScreen<TeamProfileMenu> {
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 78;

    public TeamProfileScreen(TeamProfileMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                  float partialTick) {
        extractTransparentBackground(graphics);
        // The shadow is offset 4 right and 5 down and drawn first, so the panel covers all but its
        // lower-right edge.
        graphics.fill(leftPos + 4, topPos + 5, leftPos + imageWidth + 4, topPos + imageHeight + 5,
                0x72000000);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight,
                0xF2090E16);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 17,
                0xF0192432);
        graphics.outline(leftPos, topPos, imageWidth, imageHeight, 0xFF354052);
        graphics.fill(leftPos + 1, topPos + 17, leftPos + imageWidth - 1, topPos + 19,
                0xFF63E6C5);

        // Slot frames step 18 pixels from x+7; the teal row sits just under the accent bar at
        // y+19, and the purple rows follow at y+37 and y+55.
        for (int column = 0; column < 9; ++column) {
            NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + 19, 18,
                    0xFF63E6C5);
        }
        for (int row = 0; row < 2; ++row) {
            for (int column = 0; column < 9; ++column) {
                NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18,
                        topPos + 37 + row * 18, 18, 0xFF9B68D0);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title is trimmed to 160 pixels so it stays inside the 176-pixel panel.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 160), 8, 5,
                0xFFF2F6FA, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
