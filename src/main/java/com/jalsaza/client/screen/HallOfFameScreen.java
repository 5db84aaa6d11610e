/*
 * Read-only hall-of-fame panel with two rows of two cards each. The server-champion row uses
 * constants in the code. The event-champion row shows up to the first two entries of the history
 * payload and fills any empty slot with a constant card. Head stacks are built once per screen
 * instance and reused every frame. The only widget is a centred Done button.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.HistoryS2CPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class HallOfFameScreen extends Screen {
    private static final int PANEL_WIDTH = 540;
    /**
     * Built once when the screen is created, so rendering never allocates head stacks.
     */
    private final ItemStack legacyChampionHead = playerHead("Northwind");
    private final ItemStack reigningChampionHead = playerHead("Sablecrest");
    private final ItemStack teamChampionHead = playerHead("Quillstone");
    /**
     * Used for every card that comes from the payload.
     */
    private final ItemStack dragonHead = new ItemStack(Items.DRAGON_HEAD);
    private final HistoryS2CPayload history;

    public HallOfFameScreen(HistoryS2CPayload history) {
        super(Component.translatable("screen.thoriumsmp.history.title"));
        this.history = history;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 60, height - 33, 120, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        int left = width / 2 - panelWidth / 2;
        int right = left + panelWidth;
        int top = 8;
        int bottom = height - 8;
        NexusDashboardStyle.drawPanel(graphics, font, title,
                Component.translatable("screen.thoriumsmp.history.subtitle"), width, top, panelWidth, bottom - top, NexusDashboardStyle.PURPLE);

        int y = top + 54;
        graphics.centeredText(font, Component.translatable("screen.thoriumsmp.history.server_champions").withStyle(ChatFormatting.GOLD), width / 2, y, NexusDashboardStyle.GOLD);
        y += 15;
        // Two cards side by side, with 9-pixel outer margins and a 6-pixel gap. A 540-pixel panel
        // gives (540-24)/2 = 258-pixel cards, with the second starting 273 pixels from the left
        // edge.
        int boxWidth = (panelWidth - 18 - 6) / 2;
        int firstX = left + 9;
        int secondX = firstX + boxWidth + 6;
        int boxHeight = 56;
        // An empty status string means the card has no status line.
        drawServerChampion(graphics, firstX, y, boxWidth, legacyChampionHead, "Thorium Legacy", "Northwind", "7th Dec 2025", "");
        drawServerChampion(graphics, secondX, y, boxWidth, reigningChampionHead, "Thorium Empires", "Sablecrest", "3rd July 2026", "Reigning Champion");

        // boxHeight must match the 56-pixel card height in drawServerChampion.
        y += boxHeight + 10;
        graphics.centeredText(font, Component.translatable("screen.thoriumsmp.history.event_champions").withStyle(ChatFormatting.LIGHT_PURPLE), width / 2, y, NexusDashboardStyle.PURPLE);
        y += 15;
        // With no payload entries, both event slots use the constant cards.
        if (history.eventChampions().isEmpty()) {
            drawEventChampion(graphics, firstX, y, boxWidth, legacyChampionHead, "Thorium Lifesteal", "Team Red", "25th July 2026");
            drawEventChampion(graphics, secondX, y, boxWidth, teamChampionHead, "Thorium Empires", "Team Thorium", "7th Mar 2026");
        } else {
            HistoryS2CPayload.EventChampion first = history.eventChampions().getFirst();
            drawEventChampion(graphics, firstX, y, boxWidth, dragonHead, first.eventName(), first.winnerName(), first.date());
            // With only one entry, the second slot falls back to a constant card. Entries after
            // the second are never shown.
            if (history.eventChampions().size() > 1) {
                HistoryS2CPayload.EventChampion second = history.eventChampions().get(1);
                drawEventChampion(graphics, secondX, y, boxWidth, dragonHead, second.eventName(), second.winnerName(), second.date());
            } else {
                drawEventChampion(graphics, secondX, y, boxWidth, teamChampionHead, "Thorium Empires", "Team Thorium", "7th Mar 2026");
            }
        }
        // Runs last so the Done button is drawn over the cards.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawServerChampion(GuiGraphicsExtractor graphics, int x, int y, int boxWidth, ItemStack head, String server, String winner, String date, String status) {
        NexusDashboardStyle.drawCard(graphics, x, y, boxWidth, 56, NexusDashboardStyle.GOLD);
        graphics.item(head, x + 8, y + 19);
        graphics.text(font, Component.literal(server).withStyle(ChatFormatting.GOLD), x + 30, y + 7, NexusDashboardStyle.GOLD);
        graphics.text(font, Component.literal("Champion: " + winner), x + 30, y + 20, NexusDashboardStyle.TEXT);
        graphics.text(font, Component.literal(date).withStyle(ChatFormatting.GRAY), x + 30, y + 33, NexusDashboardStyle.TEXT_MUTED);
        // The status line at y+45 is only drawn for a non-empty status.
        if (!status.isEmpty()) {
            graphics.text(font, Component.literal(status).withStyle(ChatFormatting.GREEN), x + 30, y + 45, NexusDashboardStyle.SUCCESS);
        }
    }

    private void drawEventChampion(GuiGraphicsExtractor graphics, int x, int y, int boxWidth, ItemStack head, String event, String winner, String date) {
        // Event cards are 44 pixels tall, shorter than server cards because they have no status
        // line.
        NexusDashboardStyle.drawCard(graphics, x, y, boxWidth, 44, NexusDashboardStyle.PURPLE);
        graphics.item(head, x + 8, y + 14);
        graphics.text(font, Component.literal(event).withStyle(ChatFormatting.LIGHT_PURPLE), x + 30, y + 5, NexusDashboardStyle.PURPLE);
        graphics.text(font, Component.literal("Champion: " + winner), x + 30, y + 17, NexusDashboardStyle.TEXT);
        graphics.text(font, Component.literal(date).withStyle(ChatFormatting.GRAY), x + 30, y + 29, NexusDashboardStyle.TEXT_MUTED);
    }

    /**
     * Creates a player head whose profile holds only the username, left unresolved here.
     */
    private static ItemStack playerHead(String username) {
        ItemStack stack = new ItemStack(Items.PLAYER_HEAD);
        stack.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(username));
        return stack;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
