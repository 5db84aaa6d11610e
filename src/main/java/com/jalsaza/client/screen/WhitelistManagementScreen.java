/*
 * Shows the server's whitelist as a searchable, paged list and turns button presses into admin
 * action packets sent back to the server. The entries and the feedback text come once from the
 * payload. The typed text, the active filter and the current page are fields that survive
 * rebuildWidgets, and every search or page change goes through init again, which recomputes the
 * filtered list, the page size and the clamped page before laying out one row per entry. Remove,
 * ban and cleanup first open a confirmation screen whose confirm callback sends the packet, and
 * the render pass reads the filtered list and page size that init leaves behind.
 */
package com.jalsaza.client.screen;

import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.network.payload.WhitelistS2CPayload;
import com.jalsaza.network.payload.WhitelistS2CPayload.Entry;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class WhitelistManagementScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    /**
     * Formats last-seen times to the minute in the client machine's default time zone, so the same
     * timestamp can read differently on different clients.
     */
    private static final DateTimeFormatter LAST_SEEN_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
    private final List<Entry> entries;
    private final String feedback;
    /**
     * Either the same list object as entries when no filter is active, or a new filtered list;
     * init replaces it on every rebuild.
     */
    private List<Entry> filteredEntries;
    /**
     * searchInput mirrors whatever is typed so the box keeps its text across rebuilds, while
     * activeSearch changes only when Search is pressed, so typing alone never refilters.
     */
    private String searchInput = "";
    private String activeSearch = "";
    /**
     * Zero-based page index; pageSize stays 0 until init computes it from the screen height.
     */
    private int page;
    private int pageSize;
    private EditBox searchBox;

    public WhitelistManagementScreen(WhitelistS2CPayload payload) {
        super(Component.translatable("screen.thoriumsmp.whitelist.title"));
        this.entries = payload.entries();
        this.feedback = payload.feedback();
        this.filteredEntries = entries;
    }

    @Override
    protected void init() {
        filteredEntries = filterEntries();
        // Reserves 166 pixels for the header and controls and gives each row 22, clamped to 3..8
        // rows; height 300 gives (300-166)/22 = 6, height 200 gives 1 and is raised to 3, and
        // height 400 gives 10 and is capped at 8.
        pageSize = Math.max(3, Math.min(8, (height - 166) / 22));
        // Ceiling division with a floor of one page, so an empty result still counts as page 1 of
        // 1; 13 entries at 6 per page give (13+5)/6 = 3 pages.
        int pageCount = Math.max(1, (filteredEntries.size() + pageSize - 1) / pageSize);
        // Pulls the page back when a narrower filter or a resize leaves fewer pages, for example
        // page 4 with only 2 pages becomes page 1.
        page = Math.min(page, pageCount - 1);
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        int contentWidth = panelWidth - 28;
        int left = width / 2 - contentWidth / 2;
        // The box leaves 138 pixels on the right for the Search button (64 wide) and the Add
        // button (66 wide) plus their gaps.
        searchBox = new EditBox(font, left, 58, contentWidth - 138, 20, Component.translatable("screen.thoriumsmp.whitelist.search_hint"));
        // Caps input at 16 characters, the length limit of Minecraft player names.
        searchBox.setMaxLength(16);
        searchBox.setValue(searchInput);
        searchBox.setHint(Component.translatable("screen.thoriumsmp.whitelist.search_hint"));
        // Keeps searchInput in step with the box so the typed text is restored by setValue after
        // the next rebuild.
        searchBox.setResponder(value -> searchInput = value);
        addRenderableWidget(searchBox);

        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.search"), button -> {
            // Applies the trimmed text as the filter and jumps to the first page; rebuildWidgets
            // calls init, which does the actual filtering.
            activeSearch = searchBox.getValue().trim();
            page = 0;
            rebuildWidgets();
        }).bounds(left + contentWidth - 134, 58, 64, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.add"), button -> {
            // Add uses the text currently in the box, not the applied filter, and ignores blank
            // input; the local entries list is final and is not changed here.
            String playerName = searchBox.getValue().trim();
            if (!playerName.isEmpty()) {
                send("add_whitelist", playerName);
            }
        }).bounds(left + contentWidth - 66, 58, 66, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.whitelist.add.tooltip")))
                .build());

        int rowsTop = 86;
        // Slices out the current page, for example page 1 with 6 per page covers indices 6 to 11,
        // with to cut short on a partial last page.
        int from = page * pageSize;
        int to = Math.min(filteredEntries.size(), from + pageSize);
        for (int i = from; i < to; i++) {
            Entry entry = filteredEntries.get(i);
            Component name = Component.literal(entry.name())
                    .withStyle(entry.online() ? ChatFormatting.GREEN : ChatFormatting.WHITE);
            // Row position follows the index within the page, not within the whole list, so every
            // page starts at y 86.
            int rowY = rowsTop + (i - from) * 22;
            // Clicking the player's name asks to remove them from the whitelist; its tooltip shows
            // online or last-seen status.
            addRenderableWidget(Button.builder(name, button -> confirmRemove(entry))
                    .bounds(left, rowY, contentWidth - 72, 20)
                    .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.whitelist.player.tooltip", lastSeenTooltip(entry))))
                    .build());
            addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.ban")
                            .withStyle(ChatFormatting.RED), button -> confirmBan(entry))
                    .bounds(left + contentWidth - 68, rowY, 68, 20)
                    .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.whitelist.ban.tooltip")))
                    .build());
        }

        // Controls sit below room for a full page of rows, whatever the number of rows shown, so
        // the buttons do not move on a short last page.
        int controlsY = rowsTop + pageSize * 22 + 2;
        Button previous = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.previous"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(left, controlsY, (contentWidth - 6) / 2, 20).build());
        // The page buttons change page without any bounds check, so these active flags are what
        // keep page between 0 and pageCount - 1.
        previous.active = page > 0;

        Button next = addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.next"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(left + (contentWidth - 6) / 2 + 6, controlsY, (contentWidth - 6) / 2, 20).build());
        next.active = page < pageCount - 1;

        // Cleanup sends remove_inactive with an empty argument, only after the confirmation screen
        // is accepted.
        addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.whitelist.cleanup"), button -> minecraft.setScreenAndShow(new ConfirmationScreen(
                this,
                Component.translatable("screen.thoriumsmp.confirm.cleanup.title"),
                Component.translatable("screen.thoriumsmp.confirm.cleanup.message"),
                Component.translatable("screen.thoriumsmp.confirm.cleanup.confirm"),
                () -> send("remove_inactive", "")
        ))).bounds(left, controlsY + 24, contentWidth, 20)
                .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.whitelist.cleanup.tooltip")))
                .build());

        // Back does not close this screen locally; it sends open_panel to the server.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> send("open_panel", ""))
                .bounds(left + contentWidth - 110, controlsY + 48, 110, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PANEL_WIDTH);
        int panelLeft = width / 2 - panelWidth / 2;
        int contentLeft = panelLeft + 14;
        int contentWidth = panelWidth - 28;
        int panelTop = 8;
        int panelBottom = height - 8;
        // Same page-count formula as init; it divides by pageSize, so it relies on init having set
        // pageSize before the first frame.
        int pageCount = Math.max(1, (filteredEntries.size() + pageSize - 1) / pageSize);
        // The summary shows the filtered count and the page as one-based.
        NexusDashboardStyle.drawPanel(graphics, font, title, Component.translatable("screen.thoriumsmp.whitelist.summary",
                        filteredEntries.size(), page + 1, pageCount),
                width, panelTop, panelWidth, panelBottom - panelTop, 0xFF9B68D0);
        graphics.text(font, Component.translatable("screen.thoriumsmp.whitelist.lookup"), contentLeft, panelTop + 42, 0xFF9B68D0);
        // The card starts at y 82 and is pageSize*22+8 tall, framing the rows that start at y 86
        // with a 4-pixel margin on each side.
        NexusDashboardStyle.drawCard(graphics, contentLeft - 2, 82, contentWidth + 4, pageSize * 22 + 8, 0xFF9B68D0);
        if (!feedback.isEmpty()) {
            // 88 + pageSize*22 equals the controlsY from init (86 + pageSize*22 + 2), so the
            // feedback text lands at the height of the Back button row.
            int controlsY = 88 + pageSize * 22;
            graphics.text(font, Component.literal(feedback), contentLeft, controlsY + 49, 0xFF6CE890);
        }
        if (filteredEntries.isEmpty()) {
            graphics.centeredText(font, Component.translatable("screen.thoriumsmp.whitelist.no_results"), width / 2, 98, 0xFFAAAFC0);
        }
        // Widgets are drawn after the panel so the buttons appear on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Case-insensitive substring match using Locale.ROOT so the result does not depend on the
     * user's language; "ste" matches "Steve", and a blank filter returns the unfiltered list
     * itself.
     */
    private List<Entry> filterEntries() {
        if (activeSearch.isBlank()) {
            return entries;
        }
        String needle = activeSearch.toLowerCase(Locale.ROOT);
        return entries.stream().filter(entry -> entry.name().toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    private void confirmRemove(Entry entry) {
        minecraft.setScreenAndShow(new ConfirmationScreen(
                this,
                Component.translatable("screen.thoriumsmp.confirm.whitelist_remove.title"),
                Component.translatable("screen.thoriumsmp.confirm.whitelist_remove.message", entry.name()),
                Component.translatable("screen.thoriumsmp.confirm.whitelist_remove.confirm"),
                () -> send("remove_whitelist", entry.name())
        ));
    }

    private void confirmBan(Entry entry) {
        minecraft.setScreenAndShow(new ConfirmationScreen(
                this,
                Component.translatable("screen.thoriumsmp.confirm.ban.title"),
                Component.translatable("screen.thoriumsmp.confirm.ban.message", entry.name()),
                Component.translatable("screen.thoriumsmp.confirm.ban.confirm"),
                () -> send("ban_player", entry.name())
        ));
    }

    /**
     * Online takes priority over any timestamp, and a negative lastSeenEpochMillis is treated as
     * "unknown" rather than being formatted as a time before 1970.
     */
    private static Component lastSeenTooltip(Entry entry) {
        if (entry.online()) {
            return Component.translatable("screen.thoriumsmp.whitelist.online_now");
        }
        if (entry.lastSeenEpochMillis() < 0L) {
            return Component.translatable("screen.thoriumsmp.whitelist.last_seen_unknown");
        }
        String formatted = LAST_SEEN_FORMAT.format(Instant.ofEpochMilli(entry.lastSeenEpochMillis()));
        return Component.translatable("screen.thoriumsmp.whitelist.last_seen", formatted);
    }

    /**
     * Every admin action uses the same payload, an action name plus one string argument, with ""
     * for actions that take none.
     */
    private static void send(String action, String argument) {
        ClientPlayNetworking.send(new AdminActionC2SPayload(action, argument));
    }
}
