/*
 * Shows a paged, filterable grid of item buttons built from the given recipe displays, and each
 * button opens a recipe view for its entry. The catalog is built once, on the first init that has
 * a client level, and is kept across rebuilds. Each init re-filters it by the namespace filter and
 * the committed search text, then lays out buttons for the current page only. Filter, search and
 * page buttons change state and then call rebuildWidgets, which runs init again, so state and
 * layout are always recomputed together. Item icons are collected during init and drawn after the
 * widgets, so they sit on top of the button labels.
 */
package com.jalsaza.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;

public final class ItemGuideScreen extends Screen {
    private static final int PREFERRED_WIDTH = 620;
    private static final int BUTTON_HEIGHT = 24;

    private final Screen parent;
    private final List<RecipeDisplayEntry> recipeDisplays;
    private final Set<Identifier> hiddenItems;
    /**
     * Filled by init with one icon position per visible entry and cleared at the start of every
     * init; the render pass only reads it.
     */
    private final List<IconPosition> icons = new ArrayList<>();
    /**
     * Full catalog; it stays empty until an init runs while a level is loaded.
     */
    private List<ItemGuideCatalog.Entry> entries = List.of();
    private List<ItemGuideCatalog.Entry> filteredEntries = List.of();
    private boolean catalogCreated;
    private EditBox searchBox;
    /**
     * searchInput follows the box as the user types, but filtering reads only activeSearch, which
     * changes only when the Search button is pressed.
     */
    private String searchInput = "";
    private String activeSearch = "";
    private FilterMode filterMode = FilterMode.ALL;
    /**
     * Zero-based page index, clamped by init to the page count of the current filter.
     */
    private int page;
    private int columns;
    private int pageSize;

    public ItemGuideScreen(Screen parent, List<RecipeDisplayEntry> recipeDisplays) {
        this(parent, recipeDisplays, List.of());
    }

    public ItemGuideScreen(Screen parent, List<RecipeDisplayEntry> recipeDisplays, List<Identifier> hiddenItems) {
        super(Component.translatable("screen.thoriumsmp.guide.title"));
        this.parent = parent;
        // List.copyOf and Set.copyOf reject null elements, and duplicate hidden ids collapse into
        // one set entry.
        this.recipeDisplays = List.copyOf(recipeDisplays);
        this.hiddenItems = Set.copyOf(hiddenItems);
    }

    @Override
    protected void init() {
        // Without a level no catalog is built, and the flag stays false so a later init tries
        // again.
        if (!this.catalogCreated && this.minecraft.level != null) {
            this.entries = ItemGuideCatalog.create(
                    this.recipeDisplays,
                    SlotDisplayContext.fromLevel(this.minecraft.level),
                    this.hiddenItems
            );
            this.catalogCreated = true;
        }

        this.icons.clear();
        this.filteredEntries = this.filterEntries();
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PREFERRED_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        int contentLeft = left + 12;
        int contentWidth = panelWidth - 24;
        int top = 8;
        int filterY = top + 51;
        int filterGap = 5;
        // For a content width of 596, each of the first two buttons is (596 - 10) / 3 = 195 wide;
        // the third gets 596 - 400 = 196, which takes up the rounding remainder so the row ends
        // flush.
        int filterButtonWidth = (contentWidth - filterGap * 2) / 3;
        this.addFilterButton(FilterMode.ALL, contentLeft, filterY, filterButtonWidth);
        this.addFilterButton(FilterMode.MINECRAFT, contentLeft + filterButtonWidth + filterGap, filterY, filterButtonWidth);
        this.addFilterButton(
                FilterMode.THORIUM_NEXUS,
                contentLeft + (filterButtonWidth + filterGap) * 2,
                filterY,
                contentWidth - (filterButtonWidth + filterGap) * 2
        );

        int searchButtonWidth = 72;
        this.searchBox = new EditBox(
                this.font,
                contentLeft,
                top + 77,
                contentWidth - searchButtonWidth - 6,
                20,
                Component.translatable("screen.thoriumsmp.guide.search")
        );
        this.searchBox.setMaxLength(40);
        this.searchBox.setHint(Component.translatable("screen.thoriumsmp.guide.search_hint"));
        // Restoring the typed text lets uncommitted input survive rebuilds caused by paging or
        // filtering.
        this.searchBox.setValue(this.searchInput);
        this.searchBox.setResponder(value -> this.searchInput = value);
        this.addRenderableWidget(this.searchBox);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.thoriumsmp.guide.search"), button -> {
            // The page resets to 0 because the new result list may have fewer pages than the old
            // one.
            this.activeSearch = this.searchBox.getValue().trim();
            this.page = 0;
            this.rebuildWidgets();
        }).bounds(contentLeft + contentWidth - searchButtonWidth, top + 77, searchButtonWidth, 20).build());

        // Column count depends on content width: 596 gives 4, 450 gives 3, anything under 410
        // gives 2.
        this.columns = contentWidth >= 560 ? 4 : contentWidth >= 410 ? 3 : 2;
        int listTop = top + 106;
        int footerY = this.height - 37;
        // With a height of 480 the list starts at 114, giving (480 - 57 - 114) / 28 = 11 rows. The
        // floor of 1 keeps pageSize above zero, so the ceiling division below never divides by
        // zero.
        int rows = Math.max(1, (this.height - 57 - listTop) / 28);
        this.pageSize = rows * this.columns;
        // Ceiling division with a minimum of one page: 45 entries at a page size of 44 give (45 +
        // 43) / 44 = 2 pages, and an empty list still counts as one page.
        int pageCount = Math.max(1, (this.filteredEntries.size() + this.pageSize - 1) / this.pageSize);
        // Pulls the page back into range after a resize or a narrower filter shrinks the page
        // count.
        this.page = Math.min(this.page, pageCount - 1);

        int gap = 5;
        // With 4 columns and a width of 596, each button is (596 - 15) / 4 = 145 wide.
        int buttonWidth = (contentWidth - gap * (this.columns - 1)) / this.columns;
        int from = this.page * this.pageSize;
        int to = Math.min(this.filteredEntries.size(), from + this.pageSize);
        for (int index = from; index < to; index++) {
            ItemGuideCatalog.Entry entry = this.filteredEntries.get(index);
            int localIndex = index - from;
            int column = localIndex % this.columns;
            int row = localIndex / this.columns;
            int x = contentLeft + column * (buttonWidth + gap);
            int y = listTop + row * 28;
            // Leading spaces leave room for the item icon drawn over the button.
            Component label = Component.literal("   ").append(entry.stack().getHoverName());
            this.addRenderableWidget(Button.builder(label, button -> this.minecraft.setScreenAndShow(
                            new ItemGuideRecipeScreen(this, entry)))
                    .bounds(x, y, buttonWidth, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable("screen.thoriumsmp.guide.entry.tooltip", entry.category())))
                    .build());
            // The icon sits 4 pixels inside the button's top-left corner, where the label's
            // leading spaces leave room for it.
            this.icons.add(new IconPosition(entry, x + 4, y + 4));
        }

        int navWidth = Math.min(96, (contentWidth - 12) / 3);
        Button previous = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.guide.previous"),
                        button -> {
                            this.page--;
                            this.rebuildWidgets();
                        })
                .bounds(contentLeft, footerY, navWidth, 20)
                .build());
        // Disabling the nav buttons at either end keeps page within 0 to pageCount - 1.
        previous.active = this.page > 0;

        Button next = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.thoriumsmp.guide.next"),
                        button -> {
                            this.page++;
                            this.rebuildWidgets();
                        })
                .bounds(contentLeft + navWidth + 6, footerY, navWidth, 20)
                .build());
        next.active = this.page < pageCount - 1;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(contentLeft + contentWidth - navWidth, footerY, navWidth, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(this.width, PREFERRED_WIDTH);
        int left = NexusDashboardStyle.panelLeft(this.width, panelWidth);
        int panelHeight = this.height - 16;
        NexusDashboardStyle.drawPanel(graphics, this.font, this.title,
                Component.translatable("screen.thoriumsmp.guide.subtitle"), this.width,
                8, panelWidth, panelHeight, 0xFF63E6C5);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.guide.database"), left + 13, 49,
                0xFF63E6C5);

        // The list card starts at 106, 8 pixels above the first button row at 114, and ends at the
        // same height - 57 limit that init uses to count rows.
        int listTop = 106;
        int listBottom = this.height - 57;
        // In a very short window the card would have no height, so it is skipped.
        if (listBottom > listTop) {
            NexusDashboardStyle.drawCard(graphics, left + 9, listTop, panelWidth - 18, listBottom - listTop,
                    0xFF63E6C5);
        }

        // Repeats init's page count so the footer matches the state of the buttons.
        int pageCount = Math.max(1, (this.filteredEntries.size() + this.pageSize - 1) / this.pageSize);
        graphics.text(this.font, Component.translatable("screen.thoriumsmp.guide.results",
                        this.filteredEntries.size(), this.page + 1, pageCount),
                left + 13, this.height - 51, 0xFF63E6C5);

        if (this.filteredEntries.isEmpty()) {
            graphics.centeredText(this.font, Component.translatable("screen.thoriumsmp.guide.empty"),
                    this.width / 2, this.height / 2, 0xFFAAAFC0);
        }
        // Widgets are drawn first so that the item icons drawn next appear over the button
        // backgrounds.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (IconPosition icon : this.icons) {
            graphics.item(icon.entry().stack(), icon.x(), icon.y());
        }
    }

    @Override
    public void onClose() {
        this.minecraft.setScreenAndShow(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Entries must pass the namespace filter and then a case-insensitive substring match on either
     * the display name or the category; a blank search keeps every entry that passes the filter.
     */
    private List<ItemGuideCatalog.Entry> filterEntries() {
        String needle = this.activeSearch.toLowerCase(Locale.ROOT);
        return this.entries.stream()
                .filter(this.filterMode::matches)
                .filter(entry -> this.activeSearch.isBlank()
                        || entry.stack().getHoverName().getString().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.category().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private void addFilterButton(FilterMode mode, int x, int y, int width) {
        Button button = this.addRenderableWidget(Button.builder(mode.label(), ignored -> {
                    this.filterMode = mode;
                    this.page = 0;
                    this.rebuildWidgets();
                })
                .bounds(x, y, width, 20)
                .build());
        // The button for the mode already selected is disabled, which marks it as the current
        // choice.
        button.active = this.filterMode != mode;
    }

    private enum FilterMode {
        ALL("screen.thoriumsmp.guide.filter.all", null),
        MINECRAFT("screen.thoriumsmp.guide.filter.minecraft", "minecraft"),
        THORIUM_NEXUS("screen.thoriumsmp.guide.filter.thorium_nexus", "thoriumsmp");

        private final String labelKey;
        private final String namespace;

        FilterMode(String labelKey, String namespace) {
            this.labelKey = labelKey;
            this.namespace = namespace;
        }

        private Component label() {
            return Component.translatable(this.labelKey);
        }

        /**
         * ALL has no namespace and matches every entry. The other modes compare the registry
         * namespace of the entry's result item, not of the displayed stack.
         */
        private boolean matches(ItemGuideCatalog.Entry entry) {
            if (this.namespace == null) return true;
            Identifier id = BuiltInRegistries.ITEM.getKey(entry.result().getItem());
            return id.getNamespace().equals(this.namespace);
        }
    }

    private record IconPosition(ItemGuideCatalog.Entry entry, int x, int y) {
    }
}
