/*
 * A client shop screen built from a server payload, with three modes taken from that payload: a
 * list store, a grid "blocks" store with a local name search, and a sell list. `update` swaps in a
 * new payload and rebuilds the widgets, and every button sends an `EconomyActionC2SPayload` of an
 * action string and a target id. `init` computes the filtered entries, the column count, the page
 * size and a clamped page, then adds the widgets for that page slice. `extractRenderState` reuses
 * those fields to draw the same slice, so the two loops must stay in step. Item icons and grid
 * prices are gathered during drawing and painted after the widgets so they appear on top of the
 * buttons.
 */
package com.jalsaza.client.screen;

import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.EconomyActionC2SPayload;
import com.jalsaza.network.payload.EconomyScreenS2CPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EconomyScreen extends Screen {
    private static final int PANEL_WIDTH = 620;
    private static final int HEADER_TOP = 8;
    private static final int TAB_TOP = 51;
    private static final int LIST_TOP = 108;
    private static final int ROW_HEIGHT = 36;
    private EconomyScreenS2CPayload payload;
    /**
     * Icon and price positions are rebuilt every frame and painted after the widgets.
     */
    private final List<IconPosition> icons = new ArrayList<>();
    private final List<PricePosition> prices = new ArrayList<>();
    /**
     * Zero-based index of the current page.
     */
    private int page;
    /**
     * Starts at 1 so `pageCount` never divides by zero before `init` has run.
     */
    private int pageSize = 1;
    private int columns = 1;
    private int cellWidth;
    /**
     * `searchInput` follows every keystroke, while `activeSearch` changes only when the Search
     * button is pressed, so the filter is applied on click.
     */
    private String searchInput = "";
    private String activeSearch = "";
    /**
     * Store entries after the search filter; it stays empty until `init` fills it.
     */
    private List<EconomyScreenS2CPayload.StoreEntry> visibleStoreEntries = List.of();

    public EconomyScreen(EconomyScreenS2CPayload payload) {
        // A screen value of "sell" picks the sell title, and any other value picks the store
        // title.
        super(Component.translatable(payload.screen().equals("sell")
                ? "screen.thoriumsmp.economy.sell.title"
                : "screen.thoriumsmp.economy.store.title"));
        this.payload = payload;
    }

    public void update(EconomyScreenS2CPayload updated) {
        // The page is reset only when the category changes; otherwise the old page is kept and
        // clamped by `init`.
        if (!this.payload.category().equals(updated.category())) {
            this.page = 0;
        }
        this.payload = updated;
        this.rebuildWidgets();
    }

    @Override
    protected void init() {
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        int rowLeft = left + 12;
        int rowWidth = panelWidth - 24;
        int footerY = this.height - 33;
        // Filters only in blocks mode, matching the lowercase item name against the lowercase
        // active search; other modes keep every entry.
        this.visibleStoreEntries = this.payload.storeEntries().stream()
                .filter(entry -> !this.isBlocks()
                        || displayStack(entry.itemId(), 1).getHoverName().getString().toLowerCase(Locale.ROOT)
                                .contains(this.activeSearch.toLowerCase(Locale.ROOT)))
                .toList();
        // Grid cells are 46 pixels wide at minimum; a rowWidth of 596 gives 12 columns of 49
        // pixels.
        this.columns = this.isBlocks() ? Math.max(1, rowWidth / 46) : 1;
        this.cellWidth = rowWidth / this.columns;
        // Counts the rows that fit between LIST_TOP and 56 pixels above the bottom, then
        // multiplies by the columns; a height of 400 gives 236 / 36 = 6 list rows, or 236 / 38 = 6
        // grid rows × 12 = 72 cells.
        this.pageSize = Math.max(1, (this.height - 56 - LIST_TOP) / (this.isBlocks() ? 38 : ROW_HEIGHT))
                * this.columns;
        int pages = this.pageCount();
        // Pulls the page back in range after a resize, a new payload or a narrower search.
        this.page = Math.min(this.page, pages - 1);

        // Three tabs with 6-pixel gaps; the sell tab takes the remaining width, so rounding
        // leftovers go to it.
        int tabWidth = (rowWidth - 12) / 3;
        Button combat = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.combat"),
                        button -> send("open_store", "combat"))
                .bounds(rowLeft, TAB_TOP, tabWidth, 21)
                .build());
        // Combat is disabled only while the combat store is already showing.
        combat.active = !this.isStore() || !this.payload.category().equals("combat");

        Button blocks = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.blocks"),
                        button -> send("open_store", "blocks"))
                .bounds(rowLeft + tabWidth + 6, TAB_TOP, tabWidth, 21)
                .build());
        // Blocks is disabled while locked or already open, and the tooltip explains the lock.
        blocks.active = this.payload.blocksUnlocked() && !this.isBlocks();
        if (!this.payload.blocksUnlocked()) {
            blocks.setTooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.economy.blocks.locked")));
        }

        Button sell = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.tab.sell"),
                        button -> send("open_sell", ""))
                .bounds(rowLeft + (tabWidth + 6) * 2, TAB_TOP, rowWidth - (tabWidth + 6) * 2, 21)
                .build());
        sell.active = this.isStore();

        if (this.isBlocks()) {
            // The search box and its button share the balance line, starting right of the balance
            // text and ending 4 pixels before the 50-wide Search button.
            EditBox search = this.addRenderableWidget(new EditBox(this.font, rowLeft + 103, 78, rowWidth - 157, 18,
                    Component.translatable("screen.thoriumsmp.guide.search")));
            search.setMaxLength(40);
            search.setHint(Component.translatable("screen.thoriumsmp.guide.search"));
            search.setValue(this.searchInput);
            search.setResponder(value -> this.searchInput = value);
            this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.guide.search"),
                            button -> {
                                // Applies the trimmed search, returns to the first page and
                                // rebuilds so `init` refilters the entries.
                                this.activeSearch = this.searchInput.trim();
                                this.page = 0;
                                this.rebuildWidgets();
                            })
                    .bounds(rowLeft + rowWidth - 50, 78, 50, 18)
                    .build());
        }

        // The current page is the slice [page × pageSize, min(count, that + pageSize)).
        int first = this.page * this.pageSize;
        int last = Math.min(this.entryCount(), first + this.pageSize);
        for (int index = first; index < last; index++) {
            int relative = index - first;
            // In the grid, row = relative / columns and column = relative % columns; with 12
            // columns, relative 13 is row 1, column 1, at y = 108 + 38 = 146.
            int y = LIST_TOP + (this.isBlocks() ? (relative / this.columns) * 38 : relative * ROW_HEIGHT);
            if (this.isBlocks()) {
                EconomyScreenS2CPayload.StoreEntry entry = this.visibleStoreEntries.get(index);
                // Grid buttons have no label, because the icon and price are painted over them
                // after the widgets; the tooltip carries the name, count and price.
                Button buy = this.addRenderableWidget(Button.builder(Component.empty(),
                                button -> send("buy", entry.id()))
                        .bounds(rowLeft + (relative % this.columns) * this.cellWidth, y, this.cellWidth - 3, 35)
                        .tooltip(Tooltip.create(Component.literal(displayStack(entry.itemId(), 1).getHoverName()
                                .getString() + " (" + entry.count() + "x)\n"
                                + ThoriumEconomyManager.formatCoins(entry.price()) + " Coins")))
                        .build());
                // Grid buys also require affordability, unlike list buys, which only check the
                // lock.
                buy.active = this.payload.lockedSeconds() <= 0 && canAfford(entry.price());
            } else if (this.isStore()) {
                this.addStoreButton(this.visibleStoreEntries.get(index), rowLeft, y, rowWidth);
            } else {
                // Sell entries come straight from the payload and are never filtered.
                this.addSellButtons(this.payload.sellEntries().get(index), rowLeft, y, rowWidth);
            }
        }

        int navigationButtonWidth = Math.min(96, (rowWidth - 12) / 3);
        Button previous = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.previous"),
                        button -> {
                            // The button is only active when page > 0, so the page does not go
                            // negative.
                            this.page--;
                            this.rebuildWidgets();
                        })
                .bounds(rowLeft, footerY, navigationButtonWidth, 20)
                .build());
        previous.active = this.page > 0;

        Button next = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.next"),
                        button -> {
                            this.page++;
                            this.rebuildWidgets();
                        })
                .bounds(rowLeft + navigationButtonWidth + 6, footerY, navigationButtonWidth, 20)
                .build());
        next.active = this.page < pages - 1;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(rowLeft + rowWidth - navigationButtonWidth, footerY, navigationButtonWidth, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Both lists are cleared because this frame's drawing refills them.
        this.icons.clear();
        this.prices.clear();
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PANEL_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        // The panel fills the height minus an 8-pixel margin at the top and bottom.
        int panelHeight = this.height - HEADER_TOP * 2;
        int rowLeft = left + 12;
        int rowWidth = panelWidth - 24;
        int accent = this.isStore() ? NexusDashboardStyle.GOLD : NexusDashboardStyle.ACCENT;

        NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
                Component.translatable(this.isStore()
                        ? "screen.thoriumsmp.economy.store.subtitle"
                        : "screen.thoriumsmp.economy.sell.subtitle"),
                this.width, HEADER_TOP, panelWidth, panelHeight, accent);

        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.balance",
                        ThoriumEconomyManager.formatCoins(this.payload.balance())), rowLeft + 2, 82,
                NexusDashboardStyle.GOLD);
        // In grid mode the search box takes the balance line, so feedback moves to the footer line
        // beside the page text.
        this.drawFeedback(graphics, this.isBlocks() ? rowLeft + 180 : rowLeft + 140,
                this.isBlocks() ? this.height - 51 : 82, this.isBlocks() ? rowWidth - 184 : rowWidth - 142);

        if (!this.isBlocks()) {
            graphics.text(this.font, Component.translatable(this.isStore()
                    ? "screen.thoriumsmp.economy.store.items"
                    : "screen.thoriumsmp.economy.sell.items"), rowLeft + 2, 93, accent);
        }

        if (this.entryCount() == 0) {
            graphics.centeredText(this.font, Component.translatable(this.isStore()
                    ? "screen.thoriumsmp.economy.store.empty"
                    : "screen.thoriumsmp.economy.sell.empty"), this.width / 2, this.height / 2,
                    NexusDashboardStyle.TEXT_MUTED);
        } else {
            // Uses the same slicing and positions as `init` so the drawn rows line up with their
            // buttons.
            int first = this.page * this.pageSize;
            int last = Math.min(this.entryCount(), first + this.pageSize);
            for (int index = first; index < last; index++) {
                int relative = index - first;
                int y = LIST_TOP + (this.isBlocks() ? (relative / this.columns) * 38 : relative * ROW_HEIGHT);
                if (this.isBlocks()) {
                    EconomyScreenS2CPayload.StoreEntry entry = this.visibleStoreEntries.get(index);
                    // The centre of a grid button that is cellWidth - 3 wide; the 16-pixel icon
                    // starts 8 pixels left of it.
                    int cellCenter = rowLeft + (relative % this.columns) * this.cellWidth + (this.cellWidth - 3) / 2;
                    this.icons.add(new IconPosition(displayStack(entry.itemId(), entry.count()), cellCenter - 8,
                            y + 3));
                    this.prices.add(new PricePosition(ThoriumEconomyManager.formatCoins(entry.price()),
                            cellCenter, y + 23, this.canAfford(entry.price())
                                    ? NexusDashboardStyle.GOLD
                                    : NexusDashboardStyle.DANGER));
                } else if (this.isStore()) {
                    this.drawStoreRow(graphics, this.visibleStoreEntries.get(index), rowLeft, y, rowWidth);
                } else {
                    this.drawSellRow(graphics, this.payload.sellEntries().get(index), rowLeft, y, rowWidth);
                }
            }
        }

        // Shows the total entries, the one-based page and the page count.
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.page",
                        this.entryCount(), this.page + 1, this.pageCount()), rowLeft, this.height - 51,
                accent);
        // Widgets are drawn first, then the gathered icons and prices, so they appear above the
        // button backgrounds.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (IconPosition icon : this.icons) {
            graphics.item(icon.stack(), icon.x(), icon.y());
        }
        for (PricePosition price : this.prices) {
            graphics.centeredText(this.font, Component.literal(price.text()), price.x(), price.y(),
                    price.color());
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void addStoreButton(
            EconomyScreenS2CPayload.StoreEntry entry,
            int left,
            int y,
            int panelWidth) {
        Button buy = this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.economy.buy"),
                        button -> send("buy", entry.id()))
                .bounds(left + panelWidth - 75, y + 10, 66, 20)
                .build());
        // List store buys are blocked only by the lock; affordability is shown by colour, not
        // enforced here.
        buy.active = this.payload.lockedSeconds() <= 0;
    }

    private void addSellButtons(
            EconomyScreenS2CPayload.SellEntry entry,
            int left,
            int y,
            int panelWidth) {
        // The two sell buttons are right-aligned, with sell-stack 162 pixels and sell-all 80
        // pixels from the row's right edge.
        Button sellStackButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.sell_stack"),
                        button -> send("sell_stack", entry.id()))
                .bounds(left + panelWidth - 162, y + 10, 76, 20)
                .build());
        sellStackButton.active = this.payload.lockedSeconds() <= 0;

        Button sellAllButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.economy.sell_all"),
                        button -> send("sell_all", entry.id()))
                .bounds(left + panelWidth - 80, y + 10, 71, 20)
                .build());
        sellAllButton.active = this.payload.lockedSeconds() <= 0;
    }

    private void drawStoreRow(
            GuiGraphicsExtractor graphics,
            EconomyScreenS2CPayload.StoreEntry entry,
            int left,
            int y,
            int panelWidth) {
        // A 31-pixel card inside a 36-pixel row leaves a 5-pixel gap between rows.
        NexusDashboardStyle.drawCard(graphics, left, y, panelWidth, 31, NexusDashboardStyle.GOLD);
        NexusDashboardStyle.drawSlot(graphics, left + 8, y + 8, 20, NexusDashboardStyle.GOLD);
        ItemStack stack = displayStack(entry.itemId(), entry.count());
        this.icons.add(new IconPosition(stack, left + 10, y + 10));
        // Reserves 230 pixels for the price column and the buy button, with at least 20 pixels
        // kept for the name.
        int textWidth = Math.max(20, panelWidth - 230);
        graphics.text(this.font, this.clipped(stack.getHoverName().getString(), textWidth), left + 36, y + 7,
                NexusDashboardStyle.TEXT);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.bundle", entry.count()),
                left + 36, y + 21, NexusDashboardStyle.TEXT_MUTED);
        int valueX = left + panelWidth - 190;
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.price",
                        ThoriumEconomyManager.formatCoins(entry.price())),
                valueX, y + 7, this.canAfford(entry.price()) ? NexusDashboardStyle.GOLD : NexusDashboardStyle.DANGER);
        if (!this.canAfford(entry.price())) {
            // The shortfall is clamped at zero, matching the tolerance in `canAfford`.
            double missing = Math.max(0D, entry.price() - this.payload.balance());
            graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.need",
                            ThoriumEconomyManager.formatCoins(missing)), valueX, y + 21,
                    NexusDashboardStyle.TEXT_MUTED);
        }
    }

    private void drawSellRow(
            GuiGraphicsExtractor graphics,
            EconomyScreenS2CPayload.SellEntry entry,
            int left,
            int y,
            int panelWidth) {
        NexusDashboardStyle.drawCard(graphics, left, y, panelWidth, 31, NexusDashboardStyle.ACCENT);
        NexusDashboardStyle.drawSlot(graphics, left + 8, y + 8, 20, NexusDashboardStyle.ACCENT);
        ItemStack stack = displayStack(entry.itemId(), 1);
        this.icons.add(new IconPosition(stack, left + 10, y + 10));
        // Reserves 315 pixels for the value column and the two sell buttons, with at least 80
        // pixels kept for the name.
        int textWidth = Math.max(80, panelWidth - 315);
        graphics.text(this.font, this.clipped(stack.getHoverName().getString(), textWidth), left + 36, y + 7,
                NexusDashboardStyle.TEXT);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.owned", entry.ownedCount()),
                left + 36, y + 21, NexusDashboardStyle.TEXT_MUTED);

        int valueX = left + panelWidth - 260;
        // Total value of the owned amount; 64 owned at 2.5 each gives 160.
        double allValue = entry.ownedCount() * entry.unitPrice();
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.each",
                        ThoriumEconomyManager.formatCoins(entry.unitPrice())), valueX, y + 7,
                NexusDashboardStyle.ACCENT);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.economy.all_value",
                        ThoriumEconomyManager.formatCoins(allValue)), valueX, y + 21,
                NexusDashboardStyle.TEXT_MUTED);
    }

    private void drawFeedback(GuiGraphicsExtractor graphics, int x, int y, int maxWidth) {
        // A lock message takes precedence and hides any feedback text.
        if (this.payload.lockedSeconds() > 0) {
            graphics.text(this.font,
                    this.clipped(Component.translatable("screen.thoriumsmp.economy.locked",
                            this.payload.lockedSeconds()).getString(), maxWidth), x, y,
                    NexusDashboardStyle.DANGER);
            return;
        }
        // Feedback is shown only when it is non-blank.
        if (!this.payload.feedback().isBlank()) {
            graphics.text(this.font, this.clipped(this.payload.feedback(), maxWidth), x, y,
                    NexusDashboardStyle.SUCCESS);
        }
    }

    /**
     * Any screen value other than "sell" counts as the store.
     */
    private boolean isStore() {
        return !this.payload.screen().equals("sell");
    }

    private boolean isBlocks() {
        return this.isStore() && this.payload.category().equals("blocks");
    }

    private boolean canAfford(double price) {
        // A small tolerance keeps floating-point rounding from marking an exact balance as short;
        // a balance of 9.9999999 still affords a price of 10.
        return this.payload.balance() + 0.000001D >= price;
    }

    private int entryCount() {
        // Store counts use the filtered list, so paging follows the search.
        return this.isStore() ? this.visibleStoreEntries.size() : this.payload.sellEntries().size();
    }

    private int pageCount() {
        // Ceiling division with a floor of one page: 25 entries at a page size of 6 give (25 + 5)
        // / 6 = 5 pages, and zero entries still give 1.
        return Math.max(1, (this.entryCount() + this.pageSize - 1) / this.pageSize);
    }

    private ItemStack displayStack(Identifier itemId, int count) {
        // Unknown item ids are shown as a barrier, and the count is raised to at least 1.
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.BARRIER);
        return new ItemStack(item, Math.max(1, count));
    }

    private String clipped(String text, int maxWidth) {
        // Trims the text to the pixel width; when it was cut and more than 3 characters remain,
        // the last 3 become "...", so "Diamond Swo" turns into "Diamond ...".
        String clipped = this.font.plainSubstrByWidth(text, maxWidth);
        if (clipped.length() < text.length() && clipped.length() > 3) {
            return clipped.substring(0, clipped.length() - 3) + "...";
        }
        return clipped;
    }

    private static void send(String action, String target) {
        ClientPlayNetworking.send(new EconomyActionC2SPayload(action, target));
    }

    /**
     * Screen position of an item icon, drawn after the widgets.
     */
    private record IconPosition(ItemStack stack, int x, int y) {
    }

    /**
     * Centred price text, its position and its colour, drawn after the icons.
     */
    private record PricePosition(String text, int x, int y, int color) {
    }
}
