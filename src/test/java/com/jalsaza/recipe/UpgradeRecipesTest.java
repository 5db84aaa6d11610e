/*
 * Checks the data pack's crafting and smithing recipes by searching every loaded recipe for one
 * that accepts a given input, so the test never names recipe ids. craft turns a flat list of
 * stacks and a width into a CraftingInput, smith builds a SmithingRecipeInput, and both hand the
 * input to make to match and assemble it. The single test chains the outputs: a crafted warblade
 * is smithed through four tiers and then crafted into the wither fragment, and a Thorium
 * chestplate becomes Lapis Nexus and then Frost Nexus. Along the way it checks that the custom
 * name and the fuel carry through each step.
 */
package com.jalsaza.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.item.ThoriumCraftingRequirements;
import com.jalsaza.item.ThoriumWarbladeItem;
import com.jalsaza.mixin.MixinRulesTest.Grid;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import standin.StandInHost;

/** The data pack's crafting and smithing recipes, found by their inputs among all the server loaded. */
class UpgradeRecipesTest {
    /** The first loaded recipe of that type that matches the input, assembled. */
    @SuppressWarnings("unchecked")
    private static <I extends RecipeInput> ItemStack make(StandInHost host, ServerPlayer player, RecipeType<?> type, I input) {
        // Recipes are kept by type and then tried in the order getRecipes returns them. The first
        // whose matches accepts the input is assembled. When nothing matches, the result is
        // ItemStack.EMPTY rather than null, which is why callers test isEmpty.
        return host.server().getRecipeManager().getRecipes().stream()
                .filter(holder -> holder.value().getType() == type).map(holder -> (Recipe<I>) holder.value())
                .filter(recipe -> recipe.matches(input, player.level())).map(recipe -> recipe.assemble(input)).findFirst().orElse(ItemStack.EMPTY);
    }

    private static ItemStack craft(StandInHost host, ServerPlayer player, int width, ItemStack... grid) {
        // Height is grid.length / width with integer division. For example, 9 stacks at width 3
        // give a 3x3 input, 3 stacks at width 3 give one row, and 4 stacks at width 2 give a 2x2
        // input.
        return make(host, player, RecipeType.CRAFTING, CraftingInput.of(width, grid.length / width, List.of(grid)));
    }

    private static ItemStack smith(StandInHost host, ServerPlayer player, Item template, ItemStack base, Item addition) {
        return make(host, player, RecipeType.SMITHING, new SmithingRecipeInput(new ItemStack(template), base, new ItemStack(addition)));
    }

    @Test
    void warbladeTiersLeadToTheWitherFragmentAndThoriumArmourToLapisAndFrostNexus(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ItemStack e = ItemStack.EMPTY;
            ItemStack ingot = new ItemStack(ModItems.THORIUM_INGOT);
            // The warblade pattern is a Thorium ingot over a Thorium ingot over a blaze rod, down
            // the middle column.
            ItemStack blade = craft(host, alice, 3, e, ingot, e, e, ingot, e, e, new ItemStack(Items.BLAZE_ROD), e);
            assertTrue(blade.is(ModItems.THORIUM_WARBLADE));
            blade.set(DataComponents.CUSTOM_NAME, Component.literal("Edge"));
            // Iron, gold, diamond and netherite are applied in that order. Because
            // isHighestUpgrade is false before each step, only the fourth smithing reaches the top
            // tier.
            for (Item addition : List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.DIAMOND, Items.NETHERITE_INGOT)) {
                assertFalse(ThoriumWarbladeItem.isHighestUpgrade(blade));
                blade = smith(host, alice, ModItems.THORIUM_UPGRADE_TEMPLATE, blade, addition);
            }
            assertTrue(ThoriumWarbladeItem.isHighestUpgrade(blade));
            // The custom name set before smithing must survive all four upgrades.
            assertEquals("Edge", blade.getHoverName().getString(), "the upgrade keeps the blade's own data");
            ItemStack star = new ItemStack(Items.NETHER_STAR);
            // The fragment recipe is a single row of three: the top-tier blade, a nether star and
            // a Thorium ingot.
            ItemStack fragment = craft(host, alice, 3, blade, star, ingot);
            assertTrue(fragment.is(ModItems.THORIUM_WITHER_FRAGMENT));
            // The same row passed as a Grid also passes the result-slot rule, because the blade is
            // now at the top tier.
            assertTrue(ThoriumCraftingRequirements.canTakeCraftingResult(alice, fragment, new Grid(blade, star, ingot)));

            // This 2x2 pattern puts the upgrade template top-left and the netherite chestplate
            // bottom-right.
            ItemStack thorium = craft(host, alice, 2, new ItemStack(ModItems.THORIUM_UPGRADE_TEMPLATE), e, e, new ItemStack(Items.NETHERITE_CHESTPLATE));
            assertTrue(ThoriumArmorPiece.isThorium(thorium) && ThoriumArmorPiece.fromStack(thorium) == ThoriumArmorPiece.CHESTPLATE);
            // No crafting menu is used, so the craft is recorded by hand, and that alone grants
            // crafting/thorium_armor.
            ThoriumAdvancements.recordCraft(alice, thorium);
            assertTrue(alice.getAdvancements().isDone(ThoriumSMP.id("crafting/thorium_armor")));
            ItemStack lapisTemplate = new ItemStack(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE);
            // A netherite chestplate does not match the Lapis Nexus recipe; only a Thorium piece
            // does.
            assertTrue(craft(host, alice, 2, new ItemStack(Items.NETHERITE_CHESTPLATE), lapisTemplate).isEmpty(), "Lapis Nexus takes a Thorium piece");
            // Adding a third item in a row of three stops the Lapis recipe matching.
            assertTrue(craft(host, alice, 3, thorium, lapisTemplate, ingot).isEmpty(), "the upgrade takes two items, no more");
            // Fuel is set before the Lapis craft, so the final check shows it surviving two
            // upgrades.
            PoweredArmorItem.setFuel(thorium, ThoriumFuelTier.NETHERITE, 1000L);
            ItemStack lapis = craft(host, alice, 2, thorium, lapisTemplate);
            assertTrue(lapis.is(ModItems.LAPIS_NEXUS_CHESTPLATE));
            // The Frost recipe only produces output after this toggle turns the Frost feature on,
            // since it is off by default.
            AdminState.get(host.server()).toggle(ServerFeature.FROST_NEXUS_EQUIPMENT);
            // The Frost upgrade is one row: shard, Lapis Nexus chestplate, Frost template.
            ItemStack frost = craft(host, alice, 3, new ItemStack(ModItems.FROST_NEXUS_SHARD), lapis, new ItemStack(ModItems.FROST_UPGRADE_TEMPLATE));
            assertTrue(frost.is(ModItems.FROST_NEXUS_CHESTPLATE));
            assertEquals(1000L, PoweredArmorItem.remainingSeconds(frost), "the fuel goes along every step");
        } finally {
            host.stop();
        }
    }
}
