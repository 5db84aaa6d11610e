/*
 * Client screen for the sell bin container, drawn with flat fills at a fixed 176 x 185 image size.
 * It shows the menu's pending coin value and adds a button that sends a "sell_bin" economy action.
 * extractBackground draws slot frames at fixed offsets: a 3 x 9 deposit grid at y 34, the player
 * inventory at y 104 and the hotbar at y 162. These frames line up with items only if the menu
 * puts its slots at the matching coordinates.
 */
package com.jalsaza.client.screen;

import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.economy.ThoriumSellMenu;
import com.jalsaza.network.payload.EconomyActionC2SPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** 176 x 185 sell bin with pending value and a sell button. */
public final class ThoriumSellScreen extends AbstractContainerScreen<ThoriumSellMenu> {
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 185;

    public ThoriumSellScreen(ThoriumSellMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    @Override
    protected void init() {
        // super.init must run first because it computes the leftPos and topPos used for the
        // button's bounds.
        super.init();
        // The button sits at the right of the row holding the pending value text (x 111 to 167, y
        // 78 to 98), and sends an empty argument.
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.sell_bin.button"),
                        button -> ClientPlayNetworking.send(new EconomyActionC2SPayload("sell_bin", "")))
                .bounds(leftPos + 111, topPos + 78, 56, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The whole frame is built from fills and outlines, following the dashboard style's
        // shadow, header band, accent rule and left strip.
        extractTransparentBackground(graphics);
        graphics.fill(leftPos + 4, topPos + 5, leftPos + imageWidth + 4, topPos + imageHeight + 5, 0x72000000);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF2090E16);
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 22, 0xF0192432);
        graphics.outline(leftPos, topPos, imageWidth, imageHeight, NexusDashboardStyle.BORDER);
        graphics.fill(leftPos + 1, topPos + 22, leftPos + imageWidth - 1, topPos + 24, NexusDashboardStyle.ACCENT);
        graphics.fill(leftPos + 1, topPos + 24, leftPos + 3, topPos + imageHeight - 1,
                NexusDashboardStyle.ACCENT & 0x66FFFFFF);
        // The 18 px pitch equals the slot frame size, so neighbouring frames touch. Deposit slots
        // use the teal accent and inventory slots use purple.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + 34 + row * 18, 18,
                        NexusDashboardStyle.ACCENT);
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + 104 + row * 18, 18,
                        NexusDashboardStyle.PURPLE);
            }
        }
        // The hotbar row sits 4 px below the inventory grid, which ends at 104 + 3 * 18 = 158.
        for (int column = 0; column < 9; column++) {
            NexusDashboardStyle.drawSlot(graphics, leftPos + 7 + column * 18, topPos + 162, 18,
                    NexusDashboardStyle.PURPLE);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, 8, 7, NexusDashboardStyle.TEXT, false);
        graphics.text(font, Component.translatable("screen.thoriumsmp.sell_bin.deposit"), 8, 24,
                NexusDashboardStyle.ACCENT, false);
        graphics.text(font, playerInventoryTitle, 8, 94, NexusDashboardStyle.TEXT_MUTED, false);
        // pendingValue is read every frame, so the text tracks the menu's current value. It is
        // styled gold when positive and gray otherwise.
        graphics.text(font, Component.translatable("screen.thoriumsmp.sell_bin.pending",
                        ThoriumEconomyManager.formatCoins(menu.pendingValue())).withStyle(
                        menu.pendingValue() > 0.0D ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                8, 82, NexusDashboardStyle.GOLD, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
