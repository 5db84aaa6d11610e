/*
 * Shows a paged, read-only table of End Fight standings taken from a server payload, one card per
 * row with rank, player head, name, team and score figures. init works out how many rows fit
 * between the list top and the button bar, clamps the current page and builds the Previous, Next
 * and Done buttons. The paging buttons change the page and rebuild the widgets, so init runs
 * again. extractRenderState draws the current page's slice of rows and queues each head's
 * position. It then draws the widgets and finally the queued heads. Below a 535-pixel panel width,
 * both rowHeight and the render pass switch to a taller compact row.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.EndFightTrackerS2CPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

public final class EndFightTrackerScreen extends Screen {
    private static final int PANEL_WIDTH = 620;
    private static final int LIST_TOP = 94;
    private final EndFightTrackerS2CPayload payload;
    /**
     * Caches head stacks by lower-cased player name so each frame reuses them instead of building
     * new ones. Names that differ only in case share one head, which carries the casing seen
     * first.
     */
    private final Map<String, ItemStack> playerHeads = new HashMap<>();
    /**
     * Cleared at the start of each render pass and filled by drawRow, so it only holds the current
     * frame's heads.
     */
    private final List<HeadPosition> headsToDraw = new ArrayList<>();
    /**
     * Zero-based. Kept in range by the clamp in init and because Previous and Next are only active
     * when the move stays in range.
     */
    private int page;
    /**
     * Starts at 1 so pageCount never divides by zero before init sets the real value.
     */
    private int pageSize = 1;

    public EndFightTrackerScreen(EndFightTrackerS2CPayload payload) {
        super(Component.literal("End Fight MVP Tracker"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        int left = NexusDashboardStyle.panelLeft(width, panelWidth) + 12;
        int contentWidth = panelWidth - 24;
        int buttonY = height - 33;
        int rowHeight = rowHeight(panelWidth);
        // Rows that fit between LIST_TOP and a 6-pixel gap above the buttons. With height 300,
        // buttonY is 267, and a wide panel's 39-pixel rows give (267-94-6)/39 = 4 rows. The result
        // is never below 1.
        pageSize = Math.max(1, (buttonY - LIST_TOP - 6) / rowHeight);
        // After a resize changes pageSize, this pulls page back to the last page. It cannot go
        // negative because pageCount is at least 1.
        page = Math.min(page, pageCount() - 1);

        // Each button is a third of the content width, less the gaps, held between 70 and 98
        // pixels.
        int navigationWidth = Math.min(98, Math.max(70, (contentWidth - 12) / 3));
        Button previous = addRenderableWidget(Button.builder(Component.literal("Previous"), button -> {
            page--;
            // rebuildWidgets reruns init, which recomputes which paging buttons are active.
            rebuildWidgets();
        }).bounds(left, buttonY, navigationWidth, 20).build());
        previous.active = page > 0;

        Button next = addRenderableWidget(Button.builder(Component.literal("Next"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(left + navigationWidth + 6, buttonY, navigationWidth, 20).build());
        next.active = page < pageCount() - 1;

        // Done is right-aligned to the content edge, with the same width as the paging buttons.
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(left + contentWidth - navigationWidth, buttonY, navigationWidth, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        headsToDraw.clear();
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        int panelLeft = NexusDashboardStyle.panelLeft(width, panelWidth);
        int left = panelLeft + 12;
        int contentWidth = panelWidth - 24;
        // Uses the same threshold as rowHeight, so the compact text layout always comes with the
        // taller 45-pixel rows.
        boolean compact = panelWidth < 535;
        NexusDashboardStyle.drawPanel(graphics, font, title,
                Component.literal("Private administrator event standings"), width, 8, panelWidth, height - 16, NexusDashboardStyle.PURPLE);
        NexusDashboardStyle.drawPill(graphics, font, Component.literal(payload.phase()), left, 58, NexusDashboardStyle.GOLD);
        drawHeaders(graphics, left, 80, contentWidth, compact);

        if (payload.rows().isEmpty()) {
            graphics.centeredText(font, Component.literal("No End Fight results have been recorded."), width / 2, height / 2, NexusDashboardStyle.TEXT_MUTED);
        } else {
            int rowHeight = rowHeight(panelWidth);
            // On page 2 with pageSize 4, start is 8 and end is 12, or the row count if that is
            // smaller.
            int start = page * pageSize;
            int end = Math.min(payload.rows().size(), start + pageSize);
            for (int index = start; index < end; index++) {
                drawRow(graphics, payload.rows().get(index), left, LIST_TOP + (index - start) * rowHeight, contentWidth, rowHeight, compact);
            }
        }

        graphics.text(font, Component.literal(payload.rows().size() + " players. Page " + (page + 1) + " of " + pageCount()),
                left, height - 51, NexusDashboardStyle.ACCENT);

        // Draws the buttons. It must come before the head loop below for the heads to be layered
        // over them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Heads are drawn after the widgets so they stay on top of the row cards.
        for (HeadPosition head : headsToDraw) {
            graphics.item(head.stack(), head.x(), head.y());
        }
    }

    private void drawHeaders(GuiGraphicsExtractor graphics, int left, int y, int width, boolean compact) {
        graphics.text(font, Component.literal("PLAYER AND TEAM"), left + 2, y, NexusDashboardStyle.ACCENT);
        if (!compact) {
            graphics.text(font, Component.literal("SCORE"), left + width - 250, y, NexusDashboardStyle.TEXT_MUTED);
            graphics.text(font, Component.literal("DAMAGE"), left + width - 194, y, NexusDashboardStyle.TEXT_MUTED);
            graphics.text(font, Component.literal("K / A / D"), left + width - 104, y, NexusDashboardStyle.TEXT_MUTED);
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, EndFightTrackerS2CPayload.Row row, int x, int y, int width, int height, boolean compact) {
        // Rank 1 gets gold, ranks 2 and 3 purple, and every other rank the accent colour.
        int accent = switch (row.rank()) {
            case 1 -> NexusDashboardStyle.GOLD;
            case 2, 3 -> NexusDashboardStyle.PURPLE;
            default -> NexusDashboardStyle.ACCENT;
        };
        NexusDashboardStyle.drawCard(graphics, x, y, width, height - 3, accent);
        graphics.text(font, Component.literal("#" + row.rank()).withStyle(ChatFormatting.GOLD), x + 7, y + 7, NexusDashboardStyle.GOLD);
        // The head is only queued here. Its y offset is (height - 19) / 2 but at least 3, which
        // gives 10 for a 39-pixel row and 13 for a 45-pixel row.
        headsToDraw.add(new HeadPosition(headFor(row.playerName()), x + 39, y + Math.max(3, (height - 19) / 2)));
        graphics.text(font, Component.literal(row.playerName()), x + 60, y + 5,
                row.eliminated() ? NexusDashboardStyle.TEXT_MUTED : NexusDashboardStyle.TEXT);
        graphics.text(font, Component.literal(row.teamName()), x + 60, y + 17, NexusDashboardStyle.TEXT_MUTED);

        // Compact mode puts every stat on a third line at y+29 and skips the columns, relying on
        // the taller compact row to fit.
        if (compact) {
            graphics.text(font, Component.literal(String.format(Locale.ROOT, "%.1f score  %.1f damage  %d / %d / %d",
                    row.score(), row.damage(), row.kills(), row.assists(), row.deaths())), x + 60, y + 29, NexusDashboardStyle.ACCENT);
            return;
        }

        // These x offsets (250, 194, 104 from the right edge) match the headers in drawHeaders and
        // must change together.
        graphics.text(font, Component.literal(format(row.score())), x + width - 250, y + 12, NexusDashboardStyle.GOLD);
        graphics.text(font, Component.literal(format(row.damage())), x + width - 194, y + 12, NexusDashboardStyle.ACCENT);
        graphics.text(font, Component.literal(row.kills() + " / " + row.assists() + " / " + row.deaths()), x + width - 104, y + 12, NexusDashboardStyle.TEXT);
    }

    private ItemStack headFor(String playerName) {
        // Lower-cases with Locale.ROOT so the cache key does not depend on the default locale.
        return playerHeads.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), ignored -> {
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(playerName));
            return head;
        });
    }

    private int pageCount() {
        // Ceiling division: 9 rows with pageSize 4 gives (9+3)/4 = 3 pages. No rows still gives 1
        // page, so the footer reads "Page 1 of 1".
        return Math.max(1, (payload.rows().size() + pageSize - 1) / pageSize);
    }

    private static int rowHeight(int panelWidth) {
        return panelWidth < 535 ? 45 : 39;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator; 12.345 becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Holds a head stack and its screen position between drawRow and the end of the render pass.
     */
    private record HeadPosition(ItemStack stack, int x, int y) {
    }
}
