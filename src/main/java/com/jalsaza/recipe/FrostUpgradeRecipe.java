/*
 * Wraps a shapeless recipe so that its output is made from one chosen input stack rather than a
 * fresh item. The base recipe fixes the pattern and the result item, source picks the stack to
 * upgrade, and assemble carries that stack over to the result item. matches needs the base
 * pattern, an acceptable source stack and, on a server level, the FROST_NEXUS_EQUIPMENT feature
 * switched on. Book metadata comes from the base recipe, and display crafts a sample input so that
 * the book shows a truly assembled result.
 */
package com.jalsaza.recipe;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.item.ThoriumWarbladeItem;
import com.jalsaza.registry.ModItems;
import com.jalsaza.registry.ModRecipes;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public record FrostUpgradeRecipe(ShapelessRecipe base) implements CraftingRecipe {

        @Override
        public boolean matches(CraftingInput input, Level level) {
                // The feature gate is checked only when the level is a ServerLevel; on any other
                // Level it is skipped, and only the pattern and the source stack decide.
                if (level instanceof ServerLevel serverLevel
                                && !AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.FROST_NEXUS_EQUIPMENT)) {
                        return false;
                }
                return base.matches(input, level) && !source(input).isEmpty();
        }

        /**
         * Assembles the base recipe only to learn the result item, then returns the first grid
         * stack that result may be built from; an empty stack means no grid item qualifies.
         */
        private ItemStack source(CraftingInput input) {
                ItemStack result = base.assemble(input);
                for (ItemStack stack : input.items()) {
                        // For a blade result, any stack that is not at the warblade's highest
                        // upgrade is skipped, and the armor test below is never reached.
                        if (result.is(ModItems.FROST_BLADE)) {
                                if (ThoriumWarbladeItem.isHighestUpgrade(stack))
                                        return stack;
                                continue;
                        }
                        // An armor source must pass isLapisNexus, fill the same equipment slot as
                        // the frost result, and run on netherite fuel with time left. A helmet
                        // cannot feed a chestplate result, and a piece with 0 seconds of fuel is
                        // refused.
                        if (ThoriumArmorPiece.isFrost(result)
                                        && ThoriumArmorPiece.isLapisNexus(stack)
                                        && result.has(DataComponents.EQUIPPABLE)
                                        && stack.has(DataComponents.EQUIPPABLE)
                                        && result.get(DataComponents.EQUIPPABLE).slot() == stack
                                                        .get(DataComponents.EQUIPPABLE)
                                                        .slot()
                                        && PoweredArmorItem.fuelTier(stack) == ThoriumFuelTier.NETHERITE
                                        && PoweredArmorItem.remainingSeconds(stack) > 0L) {
                                return stack;
                        }
                }
                return ItemStack.EMPTY;
        }

        @Override
        public ItemStack assemble(CraftingInput input) {
                ItemStack original = source(input);
                if (original.isEmpty()) {
                        return ItemStack.EMPTY;
                }
                ItemStack template = base.assemble(input);
                // transmuteCopy keeps the source stack's components on the result item with count
                // 1, so the data on the source carries over; the branch below then replaces what
                // must differ.
                ItemStack upgraded = original.transmuteCopy(template.getItem(), 1);
                if (template.is(ModItems.FROST_BLADE)) {
                        // The old tier key is dropped and the template's attribute modifiers
                        // replace the copied ones, so the blade's stats come from the template and
                        // not from the warblade.
                        CustomData.update(DataComponents.CUSTOM_DATA, upgraded, tag -> tag.remove("ThoriumWarbladeTier"));
                        upgraded.set(
                                        DataComponents.ATTRIBUTE_MODIFIERS,
                                        template.getOrDefault(
                                                        DataComponents.ATTRIBUTE_MODIFIERS,
                                                        ItemAttributeModifiers.EMPTY));
                } else {
                        PoweredArmorItem.refreshAttributes(upgraded, true);
                }
                // Damage carries over but is capped one below the new maximum; for example, damage
                // 500 on an item whose new maximum is 400 becomes 399.
                upgraded.setDamageValue(Math.min(original.getDamageValue(), upgraded.getMaxDamage() - 1));
                return upgraded;
        }

        @Override
        public RecipeSerializer<FrostUpgradeRecipe> getSerializer() {
                return ModRecipes.FROST_UPGRADE;
        }

        @Override
        public CraftingBookCategory category() {
                return base.category();
        }

        @Override
        public boolean showNotification() {
                return base.showNotification();
        }

        @Override
        public String group() {
                return base.group();
        }

        @Override
        public PlacementInfo placementInfo() {
                return base.placementInfo();
        }

        @Override
        public List<RecipeDisplay> display() {
                // The base result is assembled from an empty input, and only its item type is used
                // to pick the sample source below.
                ItemStack output = base.assemble(CraftingInput.EMPTY);
                ItemStack original;
                // Sample sources are a warblade tagged at the netherite tier with refreshed
                // attributes, or the matching Lapis Nexus piece; any other output falls back to
                // the base recipe's own display.
                if (output.is(ModItems.FROST_BLADE)) {
                        original = new ItemStack(ModItems.THORIUM_WARBLADE);
                        CustomData.update(
                                        DataComponents.CUSTOM_DATA,
                                        original,
                                        tag -> tag.putString("ThoriumWarbladeTier", "netherite"));
                        ThoriumWarbladeItem.refreshAttributes(original);
                } else if (output.is(ModItems.FROST_NEXUS_HELMET)) {
                        original = new ItemStack(ModItems.LAPIS_NEXUS_HELMET);
                } else if (output.is(ModItems.FROST_NEXUS_CHESTPLATE)) {
                        original = new ItemStack(ModItems.LAPIS_NEXUS_CHESTPLATE);
                } else if (output.is(ModItems.FROST_NEXUS_LEGGINGS)) {
                        original = new ItemStack(ModItems.LAPIS_NEXUS_LEGGINGS);
                } else if (output.is(ModItems.FROST_NEXUS_BOOTS)) {
                        original = new ItemStack(ModItems.LAPIS_NEXUS_BOOTS);
                } else {
                        return base.display();
                }
                if (!output.is(ModItems.FROST_BLADE)) {
                        // Armor samples get netherite fuel at that tier's full duration, the tier
                        // that source checks for.
                        PoweredArmorItem.setFuel(
                                        original,
                                        ThoriumFuelTier.NETHERITE,
                                        ThoriumFuelTier.NETHERITE.durationSeconds());
                }
                ItemStack shard = new ItemStack(ModItems.FROST_NEXUS_SHARD);
                ItemStack upgrade = new ItemStack(ModItems.FROST_UPGRADE_TEMPLATE);
                // A 3-by-1 grid of shard, original and template is run through assemble, so the
                // displayed result carries the same data a real craft would produce; the
                // ingredient slots list the same three stacks in that order.
                CraftingInput preview = CraftingInput.of(
                                3,
                                1,
                                java.util.List.of(shard, original, upgrade));
                return base.display().stream()
                                .<RecipeDisplay>map(display -> new ShapelessCraftingRecipeDisplay(
                                                java.util.List.of(slot(shard), slot(original), slot(upgrade)),
                                                slot(assemble(preview)),
                                                display.craftingStation()))
                                .toList();
        }

        /**
         * ItemStackTemplate.fromNonEmptyStack expects a non-empty stack, so each stack passed here
         * must be non-empty.
         */
        private static SlotDisplay slot(ItemStack stack) {
                return new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(stack));
        }
}
