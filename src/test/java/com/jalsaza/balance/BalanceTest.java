/*
 * Tests the server's balance rules on a live host: banned survival weapons and resized stacks,
 * loot drop filtering and trial vault rewards, and the diamond lock with its toggle. It also
 * covers Fire Aspect removal, the frost upgrade recipe and the frost armour use guard. Most checks
 * act as Alice and read what she was sent; others call a guard, the loot event, the recipe or the
 * damage hook directly. Features are flipped with AdminState.toggle, so each test relies on a
 * default state: DIAMOND_ITEMS and FROST_NEXUS_EQUIPMENT start off, and FROST_NEXUS_ARMOR_USE
 * starts on.
 */
package com.jalsaza.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.recipe.FrostUpgradeRecipe;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import standin.StandInHost;

/** Removed vanilla items, the diamond lock, Fire Aspect stripping, the frost upgrade recipe and the frost content guard. */
class BalanceTest {
    private static StandInHost start(Path world) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(world);
        return host;
    }

    @Test
    void vanillaTweaksRemoveSurvivalWeaponsAndResizeStacks(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            host.act("Alice hold minecraft:mace");
            host.act("Alice give minecraft:netherite_chestplate");
            host.act("Alice give minecraft:iron_pickaxe");
            host.tick(1);
            // Only the held mace is reported; after the tick the iron pickaxe is still in slot 2.
            assertTrue(host.sentTo("Alice").contains("actionbar: That weapon is not allowed in survival and was removed."));
            host.act("Alice inventory");
            assertTrue(host.sentTo("Alice").contains("inventory: 2=minecraft:iron_pickaxe x1"), host.sentTo("Alice")::toString);
            assertEquals(16, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE).getMaxStackSize());
            assertEquals(32, new ItemStack(Items.WIND_CHARGE).getMaxStackSize());

            List<ItemStack> drops = new ArrayList<>(List.of(new ItemStack(Items.MACE), new ItemStack(Items.DIAMOND), new ItemStack(Items.IRON_INGOT)));
            // The drop hook is called directly on an empty table: the mace and the diamond are
            // taken out, leaving the iron ingot.
            LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(Holder.direct(LootTable.EMPTY),
                    new LootContext(alice.level(), RandomSource.create(1L)), drops);
            assertEquals(1, drops.size());
            assertTrue(drops.get(0).is(Items.IRON_INGOT));

            // A trial vault's table: with this seed the heavy core is taken out and two thorium ingots and a template are added.
            List<ItemStack> vault = new ArrayList<>(List.of(new ItemStack(Items.HEAVY_CORE)));
            // The key is built by hand under the loot_table registry so the hook sees a trial
            // chamber reward table; seed 2127 makes the random roll repeat each run.
            ResourceKey<LootTable> reward = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.parse("loot_table")), Identifier.parse("chests/trial_chambers/reward_common"));
            LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(new Holder.Reference<>(reward, LootTable.EMPTY),
                    new LootContext(alice.level(), RandomSource.create(2127L)), vault);
            // The host's stack formatter writes each stack as "id xN", so the list fixes both the
            // items and their counts.
            assertEquals(List.of("thoriumsmp:thorium_ingot x2", "thoriumsmp:thorium_upgrade_template x1"), vault.stream().map(StandInHost::stack).toList());
        } finally {
            host.stop();
        }
    }

    @Test
    void diamondLockHoldsWhileDiamondItemsAreOffAndLiftsWhenOn(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            host.act("Alice give minecraft:diamond 3");
            host.tick(1);
            // The given diamonds are gone after one tick, and the lock message is shown.
            assertTrue(alice.getInventory().isEmpty());
            assertTrue(host.sentTo("Alice").contains("actionbar: Diamond gear is locked at this stage of the server."));
            // canTake refuses the diamond sword and lets the iron pickaxe through.
            assertFalse(DiamondProgressionGuard.canTake(alice, new ItemStack(Items.DIAMOND_SWORD)));
            assertTrue(DiamondProgressionGuard.canTake(alice, new ItemStack(Items.IRON_PICKAXE)));

            host.act("Alice hold minecraft:iron_pickaxe");
            // Flag 3 updates the neighbours and sends the change to clients; with the lock on,
            // breaking this ore fails and the block stays.
            level.setBlock(new net.minecraft.core.BlockPos(2, 64, 2), Blocks.DIAMOND_ORE.defaultBlockState(), 3);
            host.act("Alice break 2 64 2");
            assertTrue(host.sentTo("Alice").contains("break 2 64 2: hit FAIL, still minecraft:diamond_ore"));
            ItemEntity dropped = new ItemEntity(level, 0.5D, 64.0D, 0.5D, new ItemStack(Items.DIAMOND));
            // A loose diamond item entity is removed the first time the guard ticks it.
            DiamondProgressionGuard.tickDroppedItem(dropped);
            assertTrue(dropped.isRemoved());

            // A creative player may take diamond gear; survival is set back before the toggle so
            // the later checks run in survival.
            alice.setGameMode(GameType.CREATIVE);
            assertTrue(DiamondProgressionGuard.canTake(alice, new ItemStack(Items.DIAMOND_SWORD)));
            alice.setGameMode(GameType.SURVIVAL);

            // Turning DIAMOND_ITEMS on lifts each part of the lock tested above: the items stay,
            // canTake passes and the ore breaks.
            AdminState.get(host.server()).toggle(ServerFeature.DIAMOND_ITEMS);
            host.act("Alice give minecraft:diamond 3");
            host.tick(1);
            assertTrue(alice.getInventory().contains(stack -> stack.is(Items.DIAMOND)));
            assertTrue(DiamondProgressionGuard.canTake(alice, new ItemStack(Items.DIAMOND_SWORD)));
            host.act("Alice break 2 64 2");
            assertTrue(host.sentTo("Alice").contains("break 2 64 2: broke minecraft:diamond_ore"));
        } finally {
            host.stop();
        }
    }

    @Test
    void fireAspectIsStrippedFromThoriumItemsAndTheBladeKeepsOnlyUnbreakingAndMending(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            // Enchanting needs holders taken from the server's enchantment registry.
            Registry<Enchantment> enchantments = host.server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            ItemStack blade = new ItemStack(ModItems.THORIUM_BLADE);
            blade.enchant(enchantments.getOrThrow(Enchantments.FIRE_ASPECT), 2);
            blade.enchant(enchantments.getOrThrow(Enchantments.SHARPNESS), 5);
            blade.enchant(enchantments.getOrThrow(Enchantments.UNBREAKING), 3);
            ItemStack sword = new ItemStack(Items.IRON_PICKAXE);
            sword.enchant(enchantments.getOrThrow(Enchantments.FIRE_ASPECT), 2);
            alice.getInventory().setItem(0, blade);
            alice.getInventory().setItem(1, sword);
            host.tick(1);
            // After one tick the blade keeps only Unbreaking, with Fire Aspect and Sharpness gone;
            // the pickaxe, which is not a thorium item, keeps its Fire Aspect.
            assertEquals(1, blade.getEnchantments().keySet().size());
            assertTrue(blade.getEnchantments().keySet().iterator().next().is(Enchantments.UNBREAKING));
            assertTrue(sword.getEnchantments().keySet().iterator().next().is(Enchantments.FIRE_ASPECT));

            ItemStack warblade = new ItemStack(ModItems.THORIUM_WARBLADE);
            warblade.enchant(enchantments.getOrThrow(Enchantments.FIRE_ASPECT), 1);
            warblade.enchant(enchantments.getOrThrow(Enchantments.SHARPNESS), 1);
            // stripFireAspect returns true when it removed something and false on the second call;
            // the warblade keeps Sharpness, so the Unbreaking-and-Mending limit does not apply to
            // it.
            assertTrue(FireAspectGuard.stripFireAspect(warblade));
            assertFalse(FireAspectGuard.stripFireAspect(warblade));
            assertTrue(warblade.getEnchantments().keySet().iterator().next().is(Enchantments.SHARPNESS));
        } finally {
            host.stop();
        }
    }

    @Test
    void frostUpgradeRecipeNeedsTheFeatureAndAFuelledNetheriteLapisPieceAndKeepsItsFuel(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerLevel level = alice.level();
            Recipe<?> recipe = host.server().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Identifier.parse("thoriumsmp:frost_nexus_helmet"))).orElseThrow().value();
            // The recipe is looked up by key and cast, so the recipe under that id must be a
            // FrostUpgradeRecipe.
            FrostUpgradeRecipe frost = (FrostUpgradeRecipe) recipe;
            ItemStack lapis = new ItemStack(ModItems.LAPIS_NEXUS_HELMET);
            PoweredArmorItem.setFuel(lapis, ThoriumFuelTier.NETHERITE, 1000L);
            // The grid is 3 wide and 1 high: shard, netherite-fuelled lapis helmet, template.
            CraftingInput input = CraftingInput.of(3, 1, List.of(new ItemStack(ModItems.FROST_NEXUS_SHARD), lapis, new ItemStack(ModItems.FROST_UPGRADE_TEMPLATE)));
            // With FROST_NEXUS_EQUIPMENT off, even this valid grid does not match.
            assertFalse(frost.matches(input, level));

            AdminState.get(host.server()).toggle(ServerFeature.FROST_NEXUS_EQUIPMENT);
            assertTrue(frost.matches(input, level));
            // Assembling turns the lapis helmet into the frost helmet and carries over its tier
            // and its 1000 seconds.
            ItemStack upgraded = frost.assemble(input);
            assertTrue(upgraded.is(ModItems.FROST_NEXUS_HELMET));
            assertEquals(ThoriumFuelTier.NETHERITE, PoweredArmorItem.fuelTier(upgraded));
            assertEquals(1000L, PoweredArmorItem.remainingSeconds(upgraded));

            ItemStack unfuelled = new ItemStack(ModItems.LAPIS_NEXUS_HELMET);
            // Diamond fuel fails the netherite requirement: matches is false, and assemble called
            // on its own returns an empty stack.
            PoweredArmorItem.setFuel(unfuelled, ThoriumFuelTier.DIAMOND, 1000L);
            assertFalse(frost.matches(CraftingInput.of(3, 1, List.of(new ItemStack(ModItems.FROST_NEXUS_SHARD), unfuelled,
                    new ItemStack(ModItems.FROST_UPGRADE_TEMPLATE))), level));
            assertTrue(frost.assemble(CraftingInput.of(3, 1, List.of(new ItemStack(ModItems.FROST_NEXUS_SHARD), unfuelled,
                    new ItemStack(ModItems.FROST_UPGRADE_TEMPLATE)))).isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void customWeaponsHitHarderPerArmourPieceByItsTier(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            // This is Alice's attack on Bob; the bonus depends on her held weapon and his armour.
            DamageSource hit = bob.damageSources().playerAttack(alice);
            host.act("Alice hold thoriumsmp:thorium_blade");
            assertEquals(10f, CustomWeaponDamage.adjustPlayerDamage(bob, hit, 10f), 1e-4, "no armour, no bonus");
            bob.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.THORIUM_HELMET));
            bob.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.FROST_NEXUS_CHESTPLATE));
            bob.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.LAPIS_NEXUS_LEGGINGS));
            // The percentages add before they multiply: 10 × (1 + 0.16 + 0.12 + 0.14) = 14.2. None
            // of the pieces has fuel, so the bonus needs none.
            assertEquals(14.2f, CustomWeaponDamage.adjustPlayerDamage(bob, hit, 10f), 1e-4, "+16% thorium, +12% frost, +14% lapis");
            // A fall is not a player hit and gets no bonus, and zero damage stays zero.
            assertEquals(10f, CustomWeaponDamage.adjustPlayerDamage(bob, bob.damageSources().fall(), 10f), 1e-4);
            assertEquals(0f, CustomWeaponDamage.adjustPlayerDamage(bob, hit, 0f), 1e-4);
            host.act("Alice hold thoriumsmp:nexus_warhammer");
            // Against the same armour the warhammer gives 13.0, which is 30% more, so its
            // per-piece bonuses differ from the blade's 42%.
            assertEquals(13.0f, CustomWeaponDamage.adjustPlayerDamage(bob, hit, 10f), 1e-4);
            host.act("Alice hold diamond_sword");
            // A vanilla sword gets no bonus.
            assertEquals(10f, CustomWeaponDamage.adjustPlayerDamage(bob, hit, 10f), 1e-4);
        } finally {
            host.stop();
        }
    }

    @Test
    void frostContentGuardRefusesFrostArmourUseWhileItIsOff(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.act("Alice hold thoriumsmp:frost_nexus_helmet");
            host.act("Alice use");
            List<String> sent = host.sentTo("Alice");
            // With the feature on, using the helmet does not fail.
            assertFalse(sent.get(sent.size() - 1).equals("use: FAIL"));
            AdminState.get(host.server()).toggle(ServerFeature.FROST_NEXUS_ARMOR_USE);
            host.act("Alice use");
            sent = host.sentTo("Alice");
            // Once the feature is off, the refusal message and the FAIL are both among the last
            // two lines, in either order.
            assertTrue(sent.subList(sent.size() - 2, sent.size()).containsAll(List.of("actionbar: Frost armour use is disabled.", "use: FAIL")), sent::toString);
        } finally {
            host.stop();
        }
    }
}
