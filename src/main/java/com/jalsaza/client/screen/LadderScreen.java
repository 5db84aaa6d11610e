/*
 * Displays a ranked leaderboard received from the server, paged to fit the window, with a summary
 * card for the first row and one card for each row. init only sizes the page and builds the
 * previous, next and done buttons. Rendering draws the cards and text, queues player-head stacks
 * in headsToDraw, and draws them after the widgets. A panel narrower than 470 switches to a
 * compact layout with taller rows and points and playtime on a second line. Head stacks are cached
 * by lower-cased player name for as long as the screen exists.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.LadderS2CPayload;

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

public final class LadderScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    private static final int HEADER_TOP = 8;
    private static final int TOP_CARD_Y = 57;
    private static final int LIST_TOP = 122;

    /**
     * Kept in payload order; the first row is shown as the leader, and the rank numbers come from
     * the payload rather than from list position.
     */
    private final List<LadderS2CPayload.Row> rows;
    private final Map<String, ItemStack> playerHeads = new HashMap<>();
    private final List<HeadPosition> headsToDraw = new ArrayList<>();
    private int page;
    /**
     * Starts at 1 so pageCount can divide safely before init has run.
     */
    private int pageSize = 1;

    public LadderScreen(LadderS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.ladder.title"));
        this.rows = payload.rows();
    }

    @Override
    protected void init() {
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        int contentLeft = left + 12;
        int contentWidth = panelWidth - 24;
        int footerY = this.height - 33;
        int rowHeight = rowHeight(panelWidth);
        // With a height of 360, footerY is 327, giving (327 - 122 - 6) / 24 = 8 rows per page, or
        // 199 / 31 = 6 in compact mode.
        this.pageSize = Math.max(1, (footerY - LIST_TOP - 6) / rowHeight);
        int pageCount = this.pageCount();
        // Clamps the page after a resize reduces the page count.
        this.page = Math.min(this.page, pageCount - 1);

        // Width is a third of the content, bounded to 70..98; a content width of 536 gives 174,
        // which is capped at 98.
        int buttonWidth = Math.min(98, Math.max(70, (contentWidth - 12) / 3));
        Button previous = this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.ladder.previous"), button -> {
                    this.page--;
                    this.rebuildWidgets();
                })
                .bounds(contentLeft, footerY, buttonWidth, 20)
                .build());
        previous.active = this.page > 0;

        Button next = this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.ladder.next"), button -> {
                    this.page++;
                    this.rebuildWidgets();
                })
                .bounds(contentLeft + buttonWidth + 6, footerY, buttonWidth, 20)
                .build());
        next.active = this.page < pageCount - 1;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(contentLeft + contentWidth - buttonWidth, footerY, buttonWidth, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Head positions are rebuilt every frame, so the list is cleared first to stop it growing.
        this.headsToDraw.clear();
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        int panelHeight = this.height - 16;
        int contentLeft = left + 12;
        int contentWidth = panelWidth - 24;
        // Uses the same 470 threshold as rowHeight, so the row size and the compact text layout
        // switch together.
        boolean compact = panelWidth < 470;

        NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
                Component.translatable("screen.thoriumsmp.ladder.subtitle"), this.width, HEADER_TOP, panelWidth,
                panelHeight, 0xFF63E6C5);
        this.drawTopCard(graphics, contentLeft, TOP_CARD_Y, contentWidth);
        this.drawColumnHeader(graphics, contentLeft, LIST_TOP - 15, contentWidth, compact);

        if (this.rows.isEmpty()) {
            graphics.centeredText(this.font,
                    Component.translatable("screen.thoriumsmp.ladder.empty").withStyle(ChatFormatting.GRAY),
                    this.width / 2, this.height / 2, 0xFFAAAFC0);
        } else {
            int rowHeight = rowHeight(panelWidth);
            int from = this.page * this.pageSize;
            int to = Math.min(this.rows.size(), from + this.pageSize);
            for (int index = from; index < to; index++) {
                this.drawRow(graphics, this.rows.get(index), contentLeft, LIST_TOP + (index - from) * rowHeight,
                        contentWidth, rowHeight, compact);
            }
        }

        graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.page",
                this.rows.size(), this.page + 1, this.pageCount()), contentLeft,
                this.height - 51, 0xFF63E6C5);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (HeadPosition head : this.headsToDraw) {
            graphics.item(head.stack(), head.x(), head.y());
        }
    }

    private void drawTopCard(GuiGraphicsExtractor graphics, int x, int y, int width) {
        NexusDashboardStyle.drawCard(graphics, x, y, width, 48, 0xFF9B68D0);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.overview").withStyle(ChatFormatting.LIGHT_PURPLE),
                x + 10, y + 7, 0xFF9B68D0);
        if (this.rows.isEmpty()) {
            graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.no_leader"), x + 10, y + 25,
                    0xFFAAAFC0);
            return;
        }

        // The leader's name is drawn in gold when the row holds the blade flag, otherwise in
        // near-white.
        LadderS2CPayload.Row leader = this.rows.getFirst();
        int leaderColor = leader.thoriumBladeHolder() ? 0xFFFFC857 : 0xFFF2F6FA;
        this.headsToDraw.add(new HeadPosition(this.headFor(leader.playerName()), x + 10, y + 24));
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.top_player", leader.playerName()).withStyle(ChatFormatting.GOLD),
                x + 32, y + 23, leaderColor);
        // The record text starts at half the card width but never closer than 170 pixels, which
        // leaves room for the leader's name.
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.record",
                        formatPoints(leader.points()), formatPlaytime(leader.playtimeSeconds())),
                x + Math.max(170, width / 2), y + 23, 0xFFAAAFC0);
    }

    private void drawColumnHeader(GuiGraphicsExtractor graphics, int x, int y, int width, boolean compact) {
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.ladder.players"), x + 2, y,
                0xFF63E6C5);
        if (!compact) {
            graphics.text(this.font, Component.literal("Points"), x + width - 158, y, 0xFFAAAFC0);
            graphics.text(this.font, Component.literal("Playtime"), x + width - 76, y, 0xFFAAAFC0);
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, LadderS2CPayload.Row row, int x, int y, int width,
            int rowHeight, boolean compact) {
        // Rank 1 gets gold, ranks 2 and 3 purple, and every other rank teal.
        int accent = switch (row.rank()) {
            case 1 -> 0xFFFFC857;
            case 2, 3 -> 0xFF9B68D0;
            default -> 0xFF63E6C5;
        };
        // The card is 3 pixels shorter than the row step, which leaves a gap between rows.
        NexusDashboardStyle.drawCard(graphics, x, y, width, rowHeight - 3, accent);
        graphics.text(this.font, Component.literal("#" + row.rank()).withStyle(ChatFormatting.GOLD),
                x + 8, y + 7, 0xFFFFC857);
        // The head is roughly centred vertically: (24 - 19) / 2 = 2 is raised to the minimum of 3,
        // and a compact row of 31 gives 6.
        this.headsToDraw.add(new HeadPosition(this.headFor(row.playerName()), x + 42, y + Math.max(3, (rowHeight - 19) / 2)));

        int nameColor = row.thoriumBladeHolder() ? 0xFFFFC857 : 0xFFF2F6FA;
        graphics.text(this.font, Component.literal(row.playerName()), x + 64, y + 7, nameColor);
        // Compact rows have no column headers, so points and playtime share a second line under
        // the name.
        if (compact) {
            graphics.text(this.font, Component.literal(formatPoints(row.points()) + " pts  " + formatPlaytime(row.playtimeSeconds())),
                    x + 64, y + 18, 0xFFAAAFC0);
        } else {
            graphics.text(this.font, Component.literal(formatPoints(row.points())), x + width - 158, y + 7,
                    0xFF63E6C5);
            graphics.text(this.font, Component.literal(formatPlaytime(row.playtimeSeconds())), x + width - 76, y + 7,
                    0xFFAAAFC0);
        }
    }

    private ItemStack headFor(String playerName) {
        // Keys are lower-cased so names that differ only in case share one stack, which keeps the
        // spelling from the first request.
        return this.playerHeads.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), ignored -> {
            ItemStack head = new ItemStack(Items.PLAYER_HEAD);
            head.set(DataComponents.PROFILE, ResolvableProfile.createUnresolved(playerName));
            return head;
        });
    }

    private int pageCount() {
        return Math.max(1, (this.rows.size() + this.pageSize - 1) / this.pageSize);
    }

    /**
     * Compact rows are 31 tall to fit the extra text line; full rows are 24.
     */
    private static int rowHeight(int panelWidth) {
        return panelWidth < 470 ? 31 : 24;
    }

    /**
     * Values within 0.001 of a whole number print as integers, so 12.0004 gives "12", while 12.34
     * gives "12.3".
     */
    private static String formatPoints(double points) {
        double rounded = Math.rint(points);
        if (Math.abs(points - rounded) < 0.001) {
            return Integer.toString((int) rounded);
        }
        return String.format(Locale.ROOT, "%.1f", points);
    }

    /**
     * 3725 seconds gives "1h 2m" and 3600 gives "1h 0m". Under an hour only minutes are shown,
     * with a floor of 1, so 59 seconds gives "1m".
     */
    private static String formatPlaytime(long seconds) {
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return Math.max(1L, minutes) + "m";
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private record HeadPosition(ItemStack stack, int x, int y) {
    }
}
