/*
 * Covers fuelled thorium armour: the upgrade bench in a running world, the fuel arithmetic on bare
 * item stacks, and the per-second fuel burn with its save file. The bench test drops armour,
 * template and fuel into the bench slots through Alice's cursor and reads the bench's status text
 * after each step. It then takes the result. Fuel state is kept on the stack, and burned seconds
 * go to thoriumsmp_armor_fuel.json, which the last test saves, reloads on a fresh host for the
 * same world and saves again. Turning THORIUM_ARMOR_FUEL off through AdminState closes the bench
 * and stops the burn.
 */
package com.jalsaza.armor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.GameType;
import standin.StandInHost;

/** Thorium armour, its fuel tiers and the armour upgrade bench, run through the launcher's classes. */
class ArmorUpgradeTest {
    private static StandInHost start(Path world) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(world);
        return host;
    }

    /**
     * Asks for the screen text, then returns the newest line Alice was sent, which is that answer.
     */
    private static String lastText(StandInHost host) {
        host.act("Alice text");
        List<String> sent = host.sentTo("Alice");
        return sent.get(sent.size() - 1);
    }

    /** Puts a stack into a bench slot the way a player does: it lands in the hotbar (menu slot 31), is picked up and dropped. */
    private static void put(StandInHost host, String item, int slot) {
        host.act("Alice hold " + item);
        host.act("Alice slot 31");
        host.act("Alice slot " + slot);
    }

    @Test
    void benchUpgradesThePieceToTheFuelTierAndRefusesAsItsScreenSays(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            host.act("Alice hold thoriumsmp:armor_upgrade_bench");
            host.act("Alice place 3 64 3");
            host.act("Alice use 3 64 3");
            // The bench menu has 40 slots, and its status line first asks for armour.
            assertTrue(host.sentTo("Alice").contains("menu: Armor Upgrade Bench slots: (empty, 40 slots)"), host.sentTo("Alice")::toString);
            assertTrue(lastText(host).contains("Insert a piece of powered armour."));

            put(host, "thoriumsmp:thorium_helmet", 0);
            assertTrue(lastText(host).contains("Insert an upgrade template."));
            put(host, "thoriumsmp:frost_upgrade_template", 1);
            assertTrue(lastText(host).contains("This template does not fit this armour."));
            // Clicking slot 1 lifts the wrong template onto the cursor, and slot 31 puts it back
            // in the hotbar.
            host.act("Alice slot 1");
            host.act("Alice slot 31");
            put(host, "thoriumsmp:thorium_upgrade_template", 1);
            assertTrue(lastText(host).contains("Insert fuel."));
            // No result is offered until fuel is in.
            assertTrue(alice.containerMenu.getSlot(ArmorUpgradeMenu.RESULT_SLOT).getItem().isEmpty());
            put(host, "minecraft:iron_ingot 5", 2);
            assertTrue(lastText(host).contains("Ready: 5 fuel can be installed."));

            // Slot 3 is the result slot; taking from it uses all five ingots and leaves the helmet
            // on the cursor with 5 times the iron duration.
            host.act("Alice slot 3");
            ItemStack upgraded = alice.containerMenu.getCarried();
            assertTrue(upgraded.is(ModItems.THORIUM_HELMET));
            assertEquals(ThoriumFuelTier.IRON, PoweredArmorItem.fuelTier(upgraded));
            assertEquals(5L * ThoriumFuelTier.IRON.durationSeconds(), PoweredArmorItem.remainingSeconds(upgraded));
            assertTrue(alice.containerMenu.getSlot(ArmorUpgradeMenu.FUEL_SLOT).getItem().isEmpty());
            assertTrue(host.sentTo("Alice").contains("advancement: thoriumsmp:crafting/powered_armor"));
            host.act("Alice close");

            // The bench worked before this call, so the toggle turns the feature off, and opening
            // the bench is then refused.
            AdminState.get(host.server()).toggle(ServerFeature.THORIUM_ARMOR_FUEL);
            host.act("Alice use 3 64 3");
            assertTrue(host.sentTo("Alice").contains("chat: The Armor Upgrade Bench is disabled on this server."));
        } finally {
            host.stop();
        }
    }

    @Test
    void fuelCapsAtSixtyFourItemsResetsOnANewTierAndDrivesTheArmourAttributes() throws Exception {
        // Only the mods are loaded, with no world, since this test works on stacks alone.
        StandInHost.loadMods();
        ItemStack helmet = new ItemStack(ModItems.THORIUM_HELMET);
        // Offered 70 iron, the helmet takes 64: installFuel returns the count it took and stops at
        // the 64 cap, so no more can be installed.
        assertEquals(64, PoweredArmorItem.installFuel(helmet, ThoriumFuelTier.IRON, 70));
        assertEquals(0, PoweredArmorItem.installableFuelCount(helmet, ThoriumFuelTier.IRON));
        assertEquals(64, PoweredArmorItem.fuelItemsRemaining(helmet));
        // A new tier replaces the old fuel instead of adding to it: 3 netherite goes into the full
        // helmet, and the time becomes 3 times the netherite duration.
        assertEquals(3, PoweredArmorItem.installFuel(helmet, ThoriumFuelTier.NETHERITE, 3));
        assertEquals(ThoriumFuelTier.NETHERITE, PoweredArmorItem.fuelTier(helmet));
        assertEquals(3L * ThoriumFuelTier.NETHERITE.durationSeconds(), PoweredArmorItem.remainingSeconds(helmet));
        // Fuelled armour carries the powered_armor/helmet attribute modifier.
        assertTrue(armourModifiers(helmet).modifiers().stream()
                .anyMatch(entry -> entry.modifier().id().equals(ThoriumSMP.id("powered_armor/helmet"))));
        // A non-armour stack takes no fuel.
        assertEquals(0, PoweredArmorItem.installFuel(new ItemStack(ModItems.THORIUM_INGOT), ThoriumFuelTier.IRON, 1));

        // Setting zero seconds clears the tier and removes the modifier.
        PoweredArmorItem.setFuel(helmet, ThoriumFuelTier.NETHERITE, 0L);
        assertNull(PoweredArmorItem.fuelTier(helmet));
        assertFalse(armourModifiers(helmet).modifiers().stream()
                .anyMatch(entry -> entry.modifier().id().equals(ThoriumSMP.id("powered_armor/helmet"))));
    }

    private static ItemAttributeModifiers armourModifiers(ItemStack stack) {
        // With no modifier component present, the empty set is used, so the checks never see null.
        return stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
    }

    @Test
    void wornFuelBurnsOncePerSecondInSurvivalOnlyAndTheBurnedSecondsAreKept(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        StandInHost host = start(world);
        ServerPlayer alice = host.join("Alice", true);
        ServerPlayer bob = host.join("Bob", false);
        try {
            ItemStack aliceHelmet = new ItemStack(ModItems.THORIUM_HELMET);
            PoweredArmorItem.installFuel(aliceHelmet, ThoriumFuelTier.GOLD, 1);
            alice.setItemSlot(EquipmentSlot.HEAD, aliceHelmet);
            // Bob gets a copy so the two players don't share one stack; he is then put in
            // creative.
            ItemStack bobHelmet = aliceHelmet.copy();
            bob.setItemSlot(EquipmentSlot.HEAD, bobHelmet);
            bob.setGameMode(GameType.CREATIVE);

            // 40 ticks is two seconds: Alice in survival loses 2 seconds, and Bob in creative
            // loses none.
            host.tick(40);
            long full = ThoriumFuelTier.GOLD.durationSeconds();
            assertEquals(full - 2, PoweredArmorItem.remainingSeconds(alice.getItemBySlot(EquipmentSlot.HEAD)));
            assertEquals(full, PoweredArmorItem.remainingSeconds(bob.getItemBySlot(EquipmentSlot.HEAD)));
            ThoriumArmorFuelManager.get(host.server()).saveNow();
            String saved = Files.readString(world.resolve("thoriumsmp_armor_fuel.json"));
            // The save keeps burned seconds per tier for each player ("gold": 2) and has no record
            // for Bob, who burned nothing.
            assertTrue(saved.contains("\"gold\": 2") && !saved.contains(bob.getUUID().toString()), saved);

            // With the feature off nothing burns, and the worn piece falls back to its base attributes.
            AdminState.get(host.server()).toggle(ServerFeature.THORIUM_ARMOR_FUEL);
            host.tick(40);
            ItemStack worn = alice.getItemBySlot(EquipmentSlot.HEAD);
            assertEquals(full - 2, PoweredArmorItem.remainingSeconds(worn));
            // Calling inventoryTick directly makes the worn piece refresh its attributes, which
            // drops the powered modifier while the feature is off.
            worn.getItem().inventoryTick(worn, alice.level(), alice, EquipmentSlot.HEAD);
            assertFalse(armourModifiers(worn).modifiers().stream()
                    .anyMatch(entry -> entry.modifier().id().equals(ThoriumSMP.id("powered_armor/helmet"))));
        } finally {
            host.stop();
        }
        // The file is still in place after the host stops.
        assertTrue(Files.readString(world.resolve("thoriumsmp_armor_fuel.json")).contains("\"gold\": 2"));
        StandInHost again = start(world);
        try {
            // Saved again right after the new start, the records hold what the file held.
            ThoriumArmorFuelManager.get(again.server()).saveNow();
            assertTrue(Files.readString(world.resolve("thoriumsmp_armor_fuel.json")).contains("\"gold\": 2"));
        } finally {
            again.stop();
        }
    }
}
