/*
 * Shows one guide entry in a panel: either the current recipe drawn as slots or, when there is no
 * recipe, the bare item with its source note. init adds the paging and back buttons and creates
 * the slot display context from the client level once; extractRenderState redraws everything each
 * frame and sends the current recipe, by display type, to a 3x3 grid or to a linear "a + b >
 * result" row. recipeIndex is the only state the buttons change, and rendering reads it. Slots
 * with several alternatives cycle once per second through resolve.
 */
package com.jalsaza.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplayContext;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.item.crafting.display.StonecutterRecipeDisplay;

public final class ItemGuideRecipeScreen extends Screen {
    private static final int PREFERRED_WIDTH = 520;
    /**
     * Spacing between grid slots; drawSlot draws a 22-pixel frame and insets the item by 3.
     */
    private static final int SLOT_SIZE = 22;

    private final Screen parent;
    private final ItemGuideCatalog.Entry entry;
    /**
     * Stays null until a level exists; while null, recipes are not drawn and the bare item slot is
     * shown instead.
     */
    private ContextMap displayContext;
    /**
     * Index into entry.recipes(); the button handlers keep it in range with modular arithmetic.
     */
    private int recipeIndex;

    public ItemGuideRecipeScreen(Screen parent, ItemGuideCatalog.Entry entry) {
        // The title is the item's display name.
        super(entry.stack().getHoverName());
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void init() {
        // init runs again on resize, so the context is built the first time a level is available
        // and then kept; recipeIndex also survives the rebuild.
        if (displayContext == null && minecraft.level != null) {
            displayContext = SlotDisplayContext.fromLevel(minecraft.level);
        }

        int panelWidth = NexusDashboardStyle.panelWidth(width, PREFERRED_WIDTH);
        int left = NexusDashboardStyle.panelLeft(width, panelWidth);
        int footerY = height - 37;

        // Paging buttons are added only when there is more than one recipe.
        if (entry.recipes().size() > 1) {
            // floorMod wraps backwards: with 3 recipes, index 0 minus 1 gives 2, where plain %
            // would give -1.
            Button previous = addRenderableWidget(Button.builder(
                            Component.literal("<"),
                            button -> recipeIndex = Math.floorMod(recipeIndex - 1, entry.recipes().size()))
                    .bounds(left + 12, footerY, 36, 20)
                    .build());
            previous.active = entry.recipes().size() > 1;

            // Plain % is enough going forward because the index is never negative: 2 + 1 with 3
            // recipes gives 0.
            Button next = addRenderableWidget(Button.builder(
                            Component.literal(">"),
                            button -> recipeIndex = (recipeIndex + 1) % entry.recipes().size())
                    .bounds(left + 52, footerY, 36, 20)
                    .build());
            next.active = entry.recipes().size() > 1;
        }

        // Right-aligned in the panel: 90 pixels wide with a 12-pixel margin.
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(left + panelWidth - 102, footerY, 90, 20)
                .build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelWidth = NexusDashboardStyle.panelWidth(width, PREFERRED_WIDTH);
        int left = NexusDashboardStyle.panelLeft(width, panelWidth);
        int top = 8;
        NexusDashboardStyle.drawPanel(graphics, font, title, Component.literal(entry.category()),
                width, top, panelWidth, height - 16, NexusDashboardStyle.PURPLE);

        int cardX = left + 14;
        int cardY = top + 54;
        int cardWidth = panelWidth - 28;
        // Card height follows the window but is clamped to 112..146; a height of 240 gives
        // min(146, 114) = 114, then max(112, 114) = 114.
        int cardHeight = Math.max(112, Math.min(146, height - 126));
        NexusDashboardStyle.drawSection(graphics, font,
                entry.hasRecipe()
                        ? Component.translatable("screen.thoriumsmp.guide.recipe")
                        : Component.translatable("screen.thoriumsmp.guide.source"),
                cardX, cardY, cardWidth, cardHeight, NexusDashboardStyle.PURPLE);

        // Label and colour both depend on hasRecipe, matching the section title drawn above.
        NexusDashboardStyle.drawPill(graphics, font,
                Component.translatable(entry.hasRecipe()
                        ? "screen.thoriumsmp.guide.craftable"
                        : "screen.thoriumsmp.guide.world_source"),
                left + panelWidth - 105, top + 47,
                entry.hasRecipe() ? NexusDashboardStyle.ACCENT : NexusDashboardStyle.GOLD);

        // Without a display context the slots cannot be resolved, so even a craftable entry falls
        // back to the single item slot.
        if (entry.hasRecipe() && displayContext != null) {
            RecipeDisplay recipe = entry.recipes().get(recipeIndex);
            drawRecipe(graphics, recipe, mouseX, mouseY, cardX, cardY, cardWidth);

            // The index is shown from 1, so index 0 of 3 reads as 1 of 3.
            if (entry.recipes().size() > 1) {
                graphics.text(font,
                        Component.translatable("screen.thoriumsmp.guide.recipe_number",
                                recipeIndex + 1, entry.recipes().size()),
                        cardX + 70, height - 32, NexusDashboardStyle.TEXT_MUTED);
            }
        } else {
            drawSlot(graphics, entry.stack(), cardX + 22, cardY + 42, mouseX, mouseY);
        }

        // Wrapped below the card, whether the text is the recipe instructions or a source note.
        graphics.textWithWordWrap(font, entry.instructions(), cardX + 14,
                cardY + cardHeight + 10, cardWidth - 28, -2038547);
        // super draws the widgets added in init; calling it last puts them on top of the panel.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawRecipe(
            GuiGraphicsExtractor graphics,
            RecipeDisplay recipe,
            int mouseX,
            int mouseY,
            int cardX,
            int cardY,
            int cardWidth) {
        // Dispatch by concrete display type; an unknown type still shows the result and its
        // station, with no ingredients.
        if (recipe instanceof ShapedCraftingRecipeDisplay shaped) {
            drawCraftingGrid(graphics, shaped.ingredients(), shaped.width(), shaped.height(),
                    mouseX, mouseY, cardX, cardY, cardWidth);
        } else if (recipe instanceof ShapelessCraftingRecipeDisplay shapeless) {
            // Shapeless ingredients are laid out three per row: 5 ingredients give (5 + 2) / 3 = 2
            // rows, and max(1, ...) keeps an empty list at one row.
            drawCraftingGrid(graphics, shapeless.ingredients(), 3,
                    Math.max(1, (shapeless.ingredients().size() + 2) / 3),
                    mouseX, mouseY, cardX, cardY, cardWidth);
        } else if (recipe instanceof FurnaceRecipeDisplay furnace) {
            // Furnace fuel is drawn as a second input, so the row reads input + fuel > result.
            drawLinearRecipe(graphics, List.of(furnace.ingredient(), furnace.fuel()), entry.stack(),
                    mouseX, mouseY, cardX, cardY, cardWidth, furnace.craftingStation());
        } else if (recipe instanceof StonecutterRecipeDisplay stonecutter) {
            drawLinearRecipe(graphics, List.of(stonecutter.input()), entry.stack(),
                    mouseX, mouseY, cardX, cardY, cardWidth, stonecutter.craftingStation());
        } else if (recipe instanceof SmithingRecipeDisplay smithing) {
            drawLinearRecipe(graphics, List.of(smithing.template(), smithing.base(), smithing.addition()),
                    entry.stack(), mouseX, mouseY, cardX, cardY, cardWidth, smithing.craftingStation());
        } else {
            drawLinearRecipe(graphics, List.of(), entry.stack(), mouseX, mouseY, cardX, cardY,
                    cardWidth, recipe.craftingStation());
        }
    }

    private void drawCraftingGrid(
            GuiGraphicsExtractor graphics,
            List<SlotDisplay> ingredients,
            int recipeWidth,
            int recipeHeight,
            int mouseX,
            int mouseY,
            int cardX,
            int cardY,
            int cardWidth) {
        int gridX = cardX + 24;
        int gridY = cardY + 38;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // The index uses the recipe's own width, so in a 2x2 shaped recipe row 1, column 0
                // maps to index 2; cells beyond recipeWidth or recipeHeight are drawn empty.
                int index = row * recipeWidth + column;
                // The index also serves as the resolve salt, so slots with the same alternatives
                // show different items at the same moment.
                ItemStack ingredient = row < recipeHeight && column < recipeWidth && index < ingredients.size()
                        ? resolve(ingredients.get(index), index)
                        : ItemStack.EMPTY;
                drawSlot(graphics, ingredient, gridX + column * SLOT_SIZE, gridY + row * SLOT_SIZE, mouseX, mouseY);
            }
        }

        // The result goes 112 pixels right of the grid, pulled left on narrow cards so that 54
        // pixels stay free before the card edge.
        int resultX = Math.min(cardX + cardWidth - 54, gridX + 112);
        graphics.text(font, Component.literal(">"), resultX - 22, gridY + 27,
                NexusDashboardStyle.ACCENT);
        drawSlot(graphics, entry.stack(), resultX, gridY + 22, mouseX, mouseY);
        // Grid recipes always show a crafting table as the station; the remaining width decides
        // whether it is drawn and whether its name fits.
        drawStation(graphics, new ItemStack(Items.CRAFTING_TABLE),
                resultX + 30, gridY + 25, cardX + cardWidth - resultX - 34, mouseX, mouseY);
    }

    private void drawLinearRecipe(
            GuiGraphicsExtractor graphics,
            List<SlotDisplay> ingredients,
            ItemStack result,
            int mouseX,
            int mouseY,
            int cardX,
            int cardY,
            int cardWidth,
            SlotDisplay stationDisplay) {
        // For 3 ingredients this gives 3 * 34 + 54 = 156; on a 400-wide card x then starts at
        // cardX + max(24, 122 - 24) = cardX + 98.
        int totalWidth = ingredients.size() * (SLOT_SIZE + 12) + 54;
        int x = cardX + Math.max(24, (cardWidth - totalWidth) / 2 - 24);
        int y = cardY + 58;

        for (int index = 0; index < ingredients.size(); index++) {
            drawSlot(graphics, resolve(ingredients.get(index), index), x, y, mouseX, mouseY);
            x += SLOT_SIZE;
            // The last ingredient is followed by ">" before the result, and the others by "+".
            graphics.text(font, Component.literal(index == ingredients.size() - 1 ? ">" : "+"),
                    x + 6, y + 7, NexusDashboardStyle.ACCENT);
            x += 24;
        }

        drawSlot(graphics, result, x, y, mouseX, mouseY);
        // The station gets its own fixed salt, so a station with several alternatives also cycles.
        ItemStack station = resolve(stationDisplay, 31);
        drawStation(graphics, station, x + 30, y + 3, cardX + cardWidth - x - 38, mouseX, mouseY);
    }

    private void drawStation(
            GuiGraphicsExtractor graphics,
            ItemStack station,
            int x,
            int y,
            int availableWidth,
            int mouseX,
            int mouseY) {
        // Skips the station when nothing resolved or fewer than 20 pixels remain; the name is
        // added only when 88 or more pixels remain.
        if (station.isEmpty() || availableWidth < 20) {
            return;
        }

        graphics.item(station, x, y);
        if (availableWidth >= 88) {
            graphics.text(font, station.getHoverName(), x + 20, y + 4, NexusDashboardStyle.TEXT_MUTED);
        }
        // The hover area is just the 16-pixel icon, unlike drawSlot, which uses the whole 22-pixel
        // frame.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            graphics.setTooltipForNextFrame(font, station, mouseX, mouseY);
        }
    }

    // Cycles through the slot's alternatives once per second; the salt offsets each slot.
    private ItemStack resolve(SlotDisplay display, int salt) {
        // Removed items are dropped before picking, so a slot never cycles to a mace or a spear;
        // if every alternative is removed, the slot shows empty.
        List<ItemStack> choices = display.resolveForStacks(displayContext).stream()
                .filter(stack -> !ItemGuideCatalog.isRemoved(stack.getItem()))
                .toList();
        if (choices.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Whole seconds plus salt. For example, 4 choices at second 1001 with salt 2 give 1003 mod
        // 4 = 3; floorMod keeps the pick in 0..size-1 even if the value is negative.
        int cycle = (int) (System.currentTimeMillis() / 1000L + salt);
        return choices.get(Math.floorMod(cycle, choices.size())).copy();
    }

    private void drawSlot(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        // The frame is always drawn, so empty grid cells still look like slots.
        NexusDashboardStyle.drawSlot(graphics, x, y, 22, NexusDashboardStyle.PURPLE);
        if (!stack.isEmpty()) {
            graphics.item(stack, x + 3, y + 3);
            if (mouseX >= x && mouseX < x + 22 && mouseY >= y && mouseY < y + 22) {
                graphics.setTooltipForNextFrame(font, stack, mouseX, mouseY);
            }
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a singleplayer game running while the guide is open.
        return false;
    }
}
