/*
 * Checks that the mod's advancements go to the right players, reading the advancement lines each
 * player was sent. The first test earns them by holding an item, placing ore and moving far away,
 * with ticks in between. The second calls the ThoriumAdvancements record methods directly for
 * crafts, kills, deaths and armour upgrades, flushing the host before it reads the results. It
 * also shows which inputs award nothing.
 */
package com.jalsaza.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import standin.StandInHost;

class ThoriumAdvancementsTest {
    /** The advancements the player was shown as completed, in the order the launcher printed them. */
    private static List<String> shown(StandInHost host, String player) {
        // Keeps only the advancement lines and strips the "advancement: thoriumsmp:" prefix,
        // leaving paths such as items/thorium_ingot.
        return host.sentTo(player).stream().filter(line -> line.startsWith("advancement: "))
                .map(line -> line.substring("advancement: thoriumsmp:".length())).toList();
    }

    @Test
    void inventoryCraterAndStrongholdDiscoveriesAreAwardedOverTicks(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", false);
            host.act("Alice tp 0 70 0");
            host.act("Alice hold thoriumsmp:thorium_ingot");
            // The held ingot is noticed only on ticks; after 100 of them Alice has the root and
            // the item advancement.
            host.tick(100);
            assertEquals(List.of("root", "items/thorium_ingot"), shown(host, "Alice"));

            host.act("Alice hold thoriumsmp:thorium_ore");
            host.act("Alice place 6 69 6");
            host.tick(100);
            host.act("Alice tp 470 70 -1498");
            host.tick(1);
            // The crater and stronghold awards are both checked after one tick at the far
            // position, in that order.
            assertEquals(List.of("root", "items/thorium_ingot", "world/discover_thorium_crater", "stronghold/restricted_discovery"),
                    shown(host, "Alice"));
        } finally {
            host.stop();
        }
    }

    @Test
    void craftsKillsDeathsAndUpgradesAwardTheirAdvancements(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", false);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);

            // An empty stack records no craft.
            ThoriumAdvancements.recordCraft(alice, ItemStack.EMPTY);
            assertEquals(List.of(), shown(host, "Alice"));
            // Crafting the blade gives both its item advancement and its crafting advancement; of
            // the three kills, the sentinel adds nothing to Alice's list.
            ThoriumAdvancements.recordCraft(alice, new ItemStack(ModItems.THORIUM_BLADE));
            ThoriumAdvancements.recordKill(alice, ModEntities.THORIUM_COLOSSUS.create(alice.level(), EntitySpawnReason.COMMAND));
            ThoriumAdvancements.recordKill(alice, ModEntities.THORIUM_JUGGERNAUT.create(alice.level(), EntitySpawnReason.COMMAND));
            ThoriumAdvancements.recordKill(alice, ModEntities.NEXUS_SENTINEL.create(alice.level(), EntitySpawnReason.COMMAND));
            // Bob's death at Alice's hand gives her first_blood and him taste_of_defeat; Carol
            // dying from a fall or from her own attack earns nothing.
            ThoriumAdvancements.recordPlayerDeath(bob, bob.damageSources().playerAttack(alice));
            ThoriumAdvancements.recordPlayerDeath(carol, carol.damageSources().fall());
            ThoriumAdvancements.recordPlayerDeath(carol, carol.damageSources().playerAttack(carol));
            // The host is flushed first, because awards show up in the sent lines only after
            // delivery.
            host.flush();
            assertEquals(List.of("root", "items/thorium_blade", "crafting/thorium_blade", "combat/kill_colossus",
                    "combat/kill_juggernaut", "combat/first_blood"), shown(host, "Alice"));
            assertEquals(List.of("root", "combat/taste_of_defeat"), shown(host, "Bob"));
            assertEquals(List.of(), shown(host, "Carol"));

            ItemStack chestplate = new ItemStack(ModItems.THORIUM_CHESTPLATE);
            // The tier and the flag decide the awards. Bob, with diamond and true, ends on
            // powered_armor. Carol, with netherite and false, gets powered_armor and
            // netherite_powered_armor. Alice, with netherite and true, completes the max upgrade.
            ThoriumAdvancements.recordArmorUpgrade(bob, chestplate, ThoriumFuelTier.DIAMOND, true);
            ThoriumAdvancements.recordArmorUpgrade(carol, chestplate, ThoriumFuelTier.NETHERITE, false);
            ThoriumAdvancements.recordArmorUpgrade(alice, chestplate, ThoriumFuelTier.NETHERITE, true);
            host.flush();
            assertEquals("crafting/powered_armor", shown(host, "Bob").getLast());
            assertEquals(List.of("root", "crafting/powered_armor", "crafting/netherite_powered_armor"), shown(host, "Carol"));
            // Alice is checked through her advancement progress rather than through her sent
            // lines.
            assertTrue(alice.getAdvancements().isDone(ThoriumSMP.id("crafting/thorium_armor_max_upgrade")));
        } finally {
            host.stop();
        }
    }
}
