/*
 * Builds the name-sorted list of guide entries by merging recipe displays with a fixed table of
 * written source notes. Each recipe display is asked for its result stacks, and every non-empty
 * result that is neither removed nor hidden gets one entry per item, which collects each distinct
 * display producing it. Table items are then added only where no recipe already made an entry, so
 * a craftable item keeps the shared recipe instructions. Mutable builders are frozen into
 * immutable records and ordered by display name, ignoring case.
 */
package com.jalsaza.client.screen;

import com.jalsaza.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public final class ItemGuideCatalog {
    /**
     * Items kept out of the guide entirely; the recipe screen also calls isRemoved to drop these
     * from ingredient alternatives.
     */
    private static final Set<Item> REMOVED_ITEMS = Set.of(Items.MACE,
            Items.WOODEN_SPEAR, Items.STONE_SPEAR, Items.COPPER_SPEAR,
            Items.IRON_SPEAR, Items.GOLDEN_SPEAR, Items.DIAMOND_SPEAR,
            Items.NETHERITE_SPEAR);

    /**
     * Fallback notes for items without a usable recipe display. Their order here does not matter,
     * because the final list is sorted by name.
     */
    private static final List<SourceEntry> THORIUM_SOURCES = List.of(
            new SourceEntry(ModItems.FROST_NEXUS_SHARD, "Materials", "Frost Warden drop. Use a key at its spawner.\nServer cooldown: 3h."),
            new SourceEntry(ModItems.THORIUM_ORE, "World", "Found at natural Thorium craters."),
            new SourceEntry(ModItems.LAPIS_NEXUS_ORE, "World", "Rare ore below Y -16."),
            new SourceEntry(ModItems.THORIUM_ACID, "World", "Found in Thorium crater acid pools."),
            new SourceEntry(ModItems.THORIUM_ACID_BUCKET, "World", "Collect crater acid with an empty bucket."),
            new SourceEntry(ModItems.RAW_THORIUM, "Materials", "Mine Thorium Ore. Silk Touch keeps the ore."),
            new SourceEntry(ModItems.THORIUM_BLADE, "Weapons", "Craft with Blade Fragments and a Wither Fragment.\nServer limit: 1."),
            new SourceEntry(ModItems.INSO_FIRE_CHARGE, "Utilities", "Craft with obsidian, fire charge, pearls,\nredstone and a Thorium Ingot."),
            new SourceEntry(ModItems.CLAIM_BEACON, "Teams", "Get one from your team claim menu."),
            new SourceEntry(ModItems.NEXUS_SENTINEL_SPAWN_EGG, "Creative", "Admin item. Cannot be crafted."),
            new SourceEntry(ModItems.THORIUM_JUGGERNAUT_SPAWN_EGG, "Creative", "Admin item. Cannot be crafted."),
            new SourceEntry(ModItems.THORIUM_COLOSSUS_SPAWN_EGG, "Creative", "Admin item. Cannot be crafted."));

    private ItemGuideCatalog() {
    }

    /**
     * Overload that hides no extra items.
     */
    public static List<Entry> create(List<RecipeDisplayEntry> displays, ContextMap context) {
        return create(displays, context, Set.of());
    }

    public static List<Entry> create(
            List<RecipeDisplayEntry> displays,
            ContextMap context,
            Set<Identifier> hiddenItems) {
        // Keyed by Item so that several recipes for one result merge into a single entry.
        final Map<Item, MutableEntry> byItem = new LinkedHashMap<>();

        for (RecipeDisplayEntry displayEntry : displays) {
            final List<ItemStack> results;
            // A display whose results cannot be resolved in this context is skipped, so one bad
            // display does not abort the whole catalog.
            try {
                results = displayEntry.resultItems(context);
            } catch (RuntimeException exception) {
                continue;
            }

            for (ItemStack result : results) {
                if (result.isEmpty() || isRemoved(result.getItem()) || isHidden(result.getItem(), hiddenItems)) {
                    continue;
                }

                // The first recipe seen for an item fixes the stored stack copy and the category;
                // later recipes for the same item only add displays.
                MutableEntry entry = byItem.computeIfAbsent(
                        result.getItem(),
                        ignored -> new MutableEntry(result.copy(), category(result.getItem())));
                // Skips a display equal to one already stored, for example when one display lists
                // the same item twice among its results, so the recipe count is not inflated.
                if (!entry.recipes.contains(displayEntry.display())) {
                    entry.recipes.add(displayEntry.display());
                }
            }
        }

        for (SourceEntry source : THORIUM_SOURCES) {
            if (isHidden(source.item, hiddenItems)) {
                continue;
            }
            // Because of computeIfAbsent a recipe entry wins: an item that has recipes ignores its
            // note here and keeps the translatable recipe instructions.
            byItem.computeIfAbsent(source.item, ignored ->
                    new MutableEntry(new ItemStack(source.item), source.category,
                            Component.literal(source.instructions)));
        }

        // The sort key is the hover name's plain string, so the order follows the client language;
        // ties keep map insertion order because a stream sort on an ordered stream is stable.
        return byItem.values().stream()
                .map(MutableEntry::freeze)
                .sorted(Comparator.comparing(
                        entry -> entry.result().getHoverName().getString(),
                        String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public static boolean isRemoved(Item item) {
        return REMOVED_ITEMS.contains(item);
    }

    /**
     * Turns the registry namespace into a label, for example "some_mod" becomes "Some mod":
     * underscores become spaces and only the first letter is upper-cased.
     */
    private static String category(Item item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        if (id.getNamespace().equals("minecraft")) {
            return "Minecraft";
        }
        if (id.getNamespace().equals("thoriumsmp")) {
            return "Thorium Nexus";
        }

        String namespace = id.getNamespace().replace('_', ' ');
        return namespace.substring(0, 1).toUpperCase(Locale.ROOT) + namespace.substring(1);
    }

    /**
     * Hidden items are matched by registry id, not by Item instance.
     */
    private static boolean isHidden(Item item, Set<Identifier> hiddenItems) {
        return hiddenItems.contains(BuiltInRegistries.ITEM.getKey(item));
    }

    public record Entry(ItemStack result, String category, List<RecipeDisplay> recipes, Component instructions) {
        /**
         * Copies the stack and the list, so an Entry shares no mutable state with its builder;
         * stack() copies again so callers cannot change the stored result.
         */
        public Entry {
            result = result.copy();
            recipes = List.copyOf(recipes);
        }

        public ItemStack stack() {
            return result.copy();
        }

        /**
         * False for entries that came only from the source table; the screen then shows the source
         * layout.
         */
        public boolean hasRecipe() {
            return !recipes.isEmpty();
        }
    }

    private record SourceEntry(Item item, String category, String instructions) {
    }

    /**
     * Accumulator used only inside create: its recipe list grows while displays are scanned, then
     * freeze takes an immutable snapshot.
     */
    private static final class MutableEntry {
        private final ItemStack result;
        private final String category;
        private final List<RecipeDisplay> recipes = new ArrayList<>();
        private final Component instructions;

        private MutableEntry(ItemStack result, String category) {
            // Recipe-backed entries all share one translatable instruction text.
            this(result, category, Component.translatable("screen.thoriumsmp.guide.recipe_instructions"));
        }

        private MutableEntry(ItemStack result, String category, Component instructions) {
            this.result = result;
            this.category = category;
            this.instructions = instructions;
        }

        private Entry freeze() {
            return new Entry(result, category, recipes, instructions);
        }
    }
}
