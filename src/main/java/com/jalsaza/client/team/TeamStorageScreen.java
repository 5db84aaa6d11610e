/*
 * Draws the shared team storage container with its own dark panel: a shadow, body, title bar and
 * accent line, then framed slots for two storage rows, three inventory rows and the hotbar. Slot
 * frames and labels are laid out from ROWS, so the panel height, the inventory block position and
 * the inventory label move together.
 */
package com.jalsaza.client.team;

import com.jalsaza.client.screen.NexusDashboardStyle;
import com.jalsaza.team.TeamStorageMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Container screen for the 18-slot shared team storage, drawn like the other team panels. */
public final class TeamStorageScreen extends AbstractContainerScreen<TeamStorageMenu> {
    private static final int ROWS = 2;
    private static final int SCREEN_WIDTH = 176;
    /**
     * With ROWS = 2 this gives 114 + 36 = 150 pixels of height.
     */
    private static final int SCREEN_HEIGHT = 114 + ROWS * 18;
    private static final int STORAGE_COLOR = 0xFF63E6C5;
    private static final int INVENTORY_COLOR = 0xFF9B68D0;

    public TeamStorageScreen(TeamStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        // Drop shadow, offset 4 right and 5 down, drawn first so the body covers all but its edge.
        graphics.fill(leftPos + 4, topPos + 5, leftPos + imageWidth + 4, topPos + imageHeight + 5, 0x72000000);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF2090E16);
        // Title bar covers the top 15 pixels inside the border; the accent line sits just under it
        // at 15 to 16.
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 15, 0xF0192432);
        graphics.outline(leftPos, topPos, imageWidth, imageHeight, 0xFF354052);
        graphics.fill(leftPos + 1, topPos + 15, leftPos + imageWidth - 1, topPos + 16, STORAGE_COLOR);

        for (int row = 0; row < ROWS; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Frames sit on an 18-pixel grid from (7, 17), e.g. row 1, column 2 starts at (43,
                // 35).
                NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + 17 + row * 18, 18, STORAGE_COLOR);
            }
        }
        // 18 + 36 + 13 = 67; the three inventory rows start one pixel above it at 66 and end at
        // 120, and the hotbar at 67 + 57 = 124 leaves a 4-pixel gap.
        int inventoryTop = 18 + ROWS * 18 + 13;
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + inventoryTop - 1 + row * 18, 18, INVENTORY_COLOR);
            }
        }
        for (int column = 0; column < 9; ++column) {
            NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + inventoryTop + 57, 18, INVENTORY_COLOR);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Title is cut to 160 pixels so it fits inside the 176-pixel panel.
        graphics.text(font, font.plainSubstrByWidth(title.getString(), 160), 8, 4, 0xFFF2F6FA, false);
        // Sits just below the storage rows, at 18 + 36 + 2 = 56.
        graphics.text(font, playerInventoryTitle, 8, 18 + ROWS * 18 + 2, 0xFFAAAFC0, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the storage is open.
        return false;
    }
}
