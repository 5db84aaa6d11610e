/*
 * Calls the result-slot rules in ThoriumCraftingRequirements and FeatureGates directly, with a
 * crafting grid built from a SimpleContainer instead of a crafting menu. canTakeCraftingResult
 * receives the player, the result stack and the grid, or null when the slot has no grid. Refusals
 * send an action-bar line to the player, which the test reads only after host.flush().
 * FeatureGates.craftOutputAllowed is checked before and after the matching admin feature is
 * toggled off.
 */
package com.jalsaza.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.FeatureGates;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.item.ThoriumCraftingRequirements;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import standin.StandInHost;

/** Rules the mixins call that no other test reaches: SlotTakeGuardMixin's result-slot rules. */
public class MixinRulesTest {
    /** A 3x3 crafting grid, as the result slot's craftSlots. */
    public static final class Grid extends SimpleContainer implements CraftingContainer {
        /**
         * Stacks fill the slots in argument order, so the fourth to sixth arguments form the
         * centre row. Width and height always report 3 by 3, even when fewer stacks are given, as
         * with Grid(plain).
         */
        public Grid(ItemStack... stacks) { super(stacks); }
        @Override public int getWidth() { return 3; }
        @Override public int getHeight() { return 3; }
    }

    @Test
    void craftingResultsNeedTheirExactInputsAndAnEnabledFeature(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ItemStack amplifier = new ItemStack(ModItems.NEXUS_STRENGTH_AMPLIFIER);
            ItemStack strength = new ItemStack(Items.POTION);
            strength.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.STRENGTH));
            ItemStack core = new ItemStack(Items.HEAVY_CORE);
            ItemStack e = ItemStack.EMPTY;
            // The amplifier is accepted with Heavy Core, Strength potion and Heavy Core across the
            // centre row, with the top and bottom rows empty.
            assertTrue(ThoriumCraftingRequirements.canTakeCraftingResult(alice, amplifier, new Grid(e, e, e, core, strength, core, e, e, e)));
            // A potion stack with no potion contents in the middle is refused, and the refusal
            // tells the player the required centre row.
            assertFalse(ThoriumCraftingRequirements.canTakeCraftingResult(alice, amplifier, new Grid(e, e, e, core, new ItemStack(Items.POTION), core, e, e, e)));
            host.flush();
            assertEquals("actionbar: Centre row: Heavy Core, Strength Potion, Heavy Core.", host.sentTo("Alice").getLast());
            // With a null grid the amplifier is refused outright.
            assertFalse(ThoriumCraftingRequirements.canTakeCraftingResult(alice, amplifier, null), "furnace-like result slots have no grid");

            // The wither fragment needs a fully upgraded (netherite) warblade in the grid.
            ItemStack fragment = new ItemStack(ModItems.THORIUM_WITHER_FRAGMENT);
            ItemStack plain = new ItemStack(ModItems.THORIUM_WARBLADE);
            ItemStack netherite = new ItemStack(ModItems.THORIUM_WARBLADE);
            CompoundTag tier = new CompoundTag();
            tier.putString("ThoriumWarbladeTier", "netherite");
            netherite.set(DataComponents.CUSTOM_DATA, CustomData.of(tier));
            // A warblade without tier data is refused.
            assertFalse(ThoriumCraftingRequirements.canTakeCraftingResult(alice, fragment, new Grid(plain)));
            // The netherite-tier blade is accepted even in the second slot, so its
            // "ThoriumWarbladeTier" value decides and its position in the grid does not.
            assertTrue(ThoriumCraftingRequirements.canTakeCraftingResult(alice, fragment, new Grid(e, netherite)));
            // A vanilla result passes even with a null grid, so the null refusal applies only to
            // the guarded results.
            assertTrue(ThoriumCraftingRequirements.canTakeCraftingResult(alice, new ItemStack(Items.IRON_INGOT), null));

            // A switched-off feature refuses its items at the output slot, with the feature's name.
            ItemStack charge = new ItemStack(ModItems.INSO_FIRE_CHARGE);
            assertTrue(FeatureGates.craftOutputAllowed(alice, charge));
            // The fire charge was allowed just before, so this toggle switches the feature off.
            AdminState.get(host.server()).toggle(ServerFeature.INSO_FIRE_CHARGE);
            assertFalse(FeatureGates.craftOutputAllowed(alice, charge));
            host.flush();
            assertEquals("actionbar: Inso Fire Charge is disabled on this server.", host.sentTo("Alice").getLast());
            // Items with no feature behind them stay allowed while a feature is off.
            assertTrue(FeatureGates.craftOutputAllowed(alice, new ItemStack(Items.IRON_INGOT)));
        } finally {
            host.stop();
        }
    }
}
