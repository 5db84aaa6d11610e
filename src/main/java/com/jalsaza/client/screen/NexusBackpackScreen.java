/*
 * Draws the backpack container screen from flat fills and outlines instead of a texture: a drop
 * shadow, a dark body, a title bar with an accent line, and 18-pixel slot frames. The frames are
 * one teal row at the top, then three purple rows and a separate purple row below the inventory
 * label. The frame offsets are fixed here, while the container screen draws item stacks at the
 * menu's slot positions, so the two must be moved together.
 */
package com.jalsaza.client.screen;

import com.jalsaza.item.NexusBackpackMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class NexusBackpackScreen extends AbstractContainerScreen<NexusBackpackMenu> {
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 132;

    public NexusBackpackScreen(NexusBackpackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
        // Shadow rectangle offset 4 right and 5 down, drawn before the body so only its edges
        // show.
        graphics.fill(this.leftPos + 4, this.topPos + 5, this.leftPos + this.imageWidth + 4,
                this.topPos + this.imageHeight + 5, 0x72000000);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight,
                0xF2090E16);
        graphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + 16, 0xF0192432);
        graphics.outline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF354052);
        graphics.fill(this.leftPos + 1, this.topPos + 16, this.leftPos + this.imageWidth - 1, this.topPos + 18,
                0xFF63E6C5);
        graphics.fill(this.leftPos + 1, this.topPos + 18, this.leftPos + 3, this.topPos + this.imageHeight - 1,
                0x6663E6C5);

        int slotSize = 18;
        for (int column = 0; column < 9; column++) {
            // The top row of 9 frames starts at y 19, just under the accent line that ends at 18.
            NexusDashboardStyle.drawSlot(graphics, this.leftPos + 7 + column * slotSize, this.topPos + 19,
                    slotSize, 0xFF63E6C5);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                NexusDashboardStyle.drawSlot(graphics, this.leftPos + 7 + column * slotSize,
                        this.topPos + 50 + row * slotSize, slotSize, 0xFF9B68D0);
            }
        }
        // The last row sits at 108, 4 pixels below the three-row grid that ends at 104, separating
        // it visually.
        for (int column = 0; column < 9; column++) {
            NexusDashboardStyle.drawSlot(graphics, this.leftPos + 7 + column * slotSize,
                    this.topPos + 108, slotSize, 0xFF9B68D0);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The title is cut to 150 pixels so it stays inside the 176-wide bar.
        graphics.text(this.font, this.font.plainSubstrByWidth(this.title.getString(), 150), 8, 5,
                0xFFF2F6FA, false);
        graphics.text(this.font, this.playerInventoryTitle, 8, 41, 0xFFAAAFC0, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
