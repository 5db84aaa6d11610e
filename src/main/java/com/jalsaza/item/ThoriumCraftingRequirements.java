/*
 * Decides on the server whether a player may take a crafting result. A Nexus strength amplifier
 * needs an exact centre row in the grid, and a wither fragment needs a fully upgraded warblade
 * somewhere in the grid. Every other result is allowed. A refusal sends a red action bar message
 * and returns false.
 */
package com.jalsaza.item;

import com.jalsaza.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.jspecify.annotations.Nullable;

public final class ThoriumCraftingRequirements {
    private ThoriumCraftingRequirements() {}

    public static boolean canTakeCraftingResult(
            ServerPlayer player,
            ItemStack result,
            @Nullable CraftingContainer craftSlots
    ) {
        if (result.is(ModItems.NEXUS_STRENGTH_AMPLIFIER)) {
            // A null grid always refuses these restricted results.
            if (craftSlots != null && hasExactAmplifierRecipe(craftSlots)) {
                return true;
            }
            player.sendSystemMessage(Component.literal("Centre row: Heavy Core, Strength Potion, Heavy Core.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        if (!result.is(ModItems.THORIUM_WITHER_FRAGMENT)) {
            return true;
        }
        // A warblade at the highest tier in any slot is enough.
        if (craftSlots != null && hasHighestWarblade(craftSlots)) {
            return true;
        }

        player.sendSystemMessage(Component.translatable("message.thoriumsmp.thorium_wither_fragment.max_warblade_required")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    private static boolean hasHighestWarblade(CraftingContainer craftSlots) {
        for (ItemStack stack : craftSlots.getItems()) {
            if (ThoriumWarbladeItem.isHighestUpgrade(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasExactAmplifierRecipe(CraftingContainer craftSlots) {
        // Slots 3, 4 and 5 are the middle row of a 3-wide grid stored row by row; a grid with
        // fewer than 9 slots can never match.
        if (craftSlots.getContainerSize() < 9) {
            return false;
        }
        return craftSlots.getItem(3).is(Items.HEAVY_CORE)
                && isStrengthPotion(craftSlots.getItem(4))
                && craftSlots.getItem(5).is(Items.HEAVY_CORE);
    }

    private static boolean isStrengthPotion(ItemStack stack) {
        if (!stack.is(Items.POTION)) {
            return false;
        }
        // A potion with no contents falls back to EMPTY and fails. Only the plain Strength potion
        // matches, not its long or strong variants.
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.is(Potions.STRENGTH);
    }
}
