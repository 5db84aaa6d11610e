/*
 * Tests the Frost Warden spawner. Using a Frost Key on it summons one Warden and starts a
 * server-wide cooldown that is saved with the world, and every refusal leaves the key in the
 * inventory. The tests act through a host's player commands, read the lines sent to each player,
 * and count Warden entities near the spawner. The first test starts a second host on the same
 * world folder to show that the cooldown holds after a restart. The second writes an unreadable
 * save first, to show that the feature stays locked until an admin reset, which keeps the broken
 * file under a backup name.
 */
package com.jalsaza.frost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.entity.FrostWardenEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import standin.StandInHost;

class FrostWardenTest {
    /** The last line sent to the player, leaving out the Warden's boss bar updates. */
    private static String last(StandInHost host, String name) {
        // Walks the lines from newest to oldest; an empty string comes back when only boss bar
        // lines were sent, or none at all.
        return host.sentTo(name).reversed().stream().filter(line -> !line.startsWith("bossbar")).findFirst().orElse("");
    }

    private static long wardens(MinecraftServer server) {
        // Counts Wardens in a box 40 blocks wide and from y 40 to 90 around the spawner at 0 64 0;
        // Wardens outside that box are not counted.
        return server.overworld().getEntitiesOfClass(FrostWardenEntity.class, new net.minecraft.world.phys.AABB(-20, 40, -20, 20, 90, 20), e -> true).size();
    }

    /** Creative admin Alice gets and places the spawner at 0 64 0 (facing north), with ground 3 blocks north. */
    private static void placeSpawner(StandInHost host) {
        // Getting the spawner needs creative mode. Alice is put back in survival afterwards, so
        // both tests use the key in survival.
        host.act("Alice gamemode creative");
        host.act("Alice /frostwarden spawner give");
        host.act("Alice hold thoriumsmp:frost_warden_spawner");
        host.act("Alice place 0 64 0");
        host.act("Alice hold stone");
        // The refusal test later breaks this ground block to bring on the space refusal.
        host.act("Alice place 0 63 -3");
        host.act("Alice gamemode survival");
    }

    @Test
    void frostKeyOnTheSpawnerSummonsTheWardenOncePerCooldown(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // The equipment feature starts off, as the refusal test shows with its "crafting is
            // disabled" line, so this one toggle turns it on.
            AdminState.get(server).toggle(ServerFeature.FROST_NEXUS_EQUIPMENT);
            host.join("Alice", true);
            host.act("Alice /frostwarden");
            assertEquals("chat: Frost Warden ready. Use a Frost Key.", last(host, "Alice"));
            placeSpawner(host);
            // Two keys are held so that the inventory check after the summon can show that exactly
            // one was used.
            host.act("Alice hold thoriumsmp:frost_key 2");
            host.act("Alice use 0 64 0");
            assertTrue(host.sentTo("Alice").contains("actionbar: Frost Warden awakened! Defeat it for a shard."), host.sentTo("Alice")::toString);
            assertEquals(1, wardens(server));
            host.act("Alice inventory");
            // The summon used up one key: 2 became 1.
            assertEquals("inventory: 0=thoriumsmp:frost_key x1", last(host, "Alice"));
            host.act("Alice /frostwarden status");
            // While the Warden is alive, status reports it as busy.
            assertEquals("chat: Frost Warden busy. Key not used.", last(host, "Alice"));

            host.act("Alice kill thoriumsmp:frost_warden");
            // The ticks after the kill let the death finish. The next use then runs into the
            // cooldown and summons nothing.
            host.tick(25);
            host.act("Alice use 0 64 0");
            assertTrue(last(host, "Alice").startsWith("actionbar: Server cooldown: "), last(host, "Alice"));
            assertEquals(0, wardens(server));
        } finally {
            host.stop();
        }

        // The cooldown is saved and holds after a restart, until an admin resets it.
        StandInHost again = new StandInHost(null);
        again.start(dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.act("Alice /frostwarden status");
            // The cooldown is three hours. Once any whole second has passed it reads 2h 59m; a
            // reading taken before that shows exactly 3h 0m 0s.
            assertTrue(last(again, "Alice").startsWith("chat: Server cooldown: 2h 59m") || last(again, "Alice").equals("chat: Server cooldown: 3h 0m 0s."), last(again, "Alice"));
            // Reset clears both the Warden state and the cooldown, so status is back to ready.
            again.act("Alice /frostwarden reset");
            assertEquals("chat: Frost Warden and cooldown reset.", last(again, "Alice"));
            again.act("Alice /frostwarden status");
            assertEquals("chat: Frost Warden ready. Use a Frost Key.", last(again, "Alice"));
        } finally {
            again.stop();
        }
    }

    @Test
    void refusalsKeepTheKeyAndABrokenSaveLocksUntilReset(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world);
        // The unreadable save is written before start, so the Warden state is unavailable from the
        // first command on.
        Files.writeString(world.resolve("thoriumsmp_frost_warden.json"), "{ not json");
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(world);
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            host.act("Alice /frostwarden spawner give");
            // Alice is in survival at this point, so the spawner is refused on game mode alone.
            assertEquals("failure: Switch to Creative to get the spawner.", last(host, "Alice"));
            host.act("Bob gamemode creative");
            host.act("Bob /frostwarden spawner give");
            // Bob passes the creative check but is still refused, because he is not an admin.
            assertTrue(last(host, "Bob").startsWith("failure: "), "not an admin");
            host.act("Alice /frostwarden");
            assertEquals("chat: Frost Warden unavailable. Contact an admin.", last(host, "Alice"));

            placeSpawner(host);
            host.act("Alice hold thoriumsmp:frost_key");
            host.act("Alice use 0 64 0");
            // With the equipment feature still off, the key is refused on that gate, before the
            // broken save comes into play.
            assertEquals("actionbar: Frost crafting is disabled.", last(host, "Alice"));
            AdminState.get(server).toggle(ServerFeature.FROST_NEXUS_EQUIPMENT);
            host.act("Alice use 0 64 0");
            // Once the feature is on, the broken save is what refuses the key.
            assertEquals("actionbar: Frost Warden unavailable. Contact an admin.", last(host, "Alice"));
            host.act("Alice /frostwarden reset");
            // The world folder is scanned for a name starting with the save name plus ".backup-",
            // which shows that reset kept the broken file.
            try (var files = Files.list(world)) {
                assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("thoriumsmp_frost_warden.json.backup-")), "the broken file is kept");
            }

            host.act("Bob gamemode survival");
            // Only a creative admin can break the spawner, so Bob in survival is refused.
            host.act("Bob break 0 64 0");
            assertTrue(host.sentTo("Bob").contains("chat: Creative admins only."));
            // Removing the ground north of the spawner takes away the room the Warden needs, so
            // the next use is refused for space.
            host.act("Alice break 0 63 -3");
            host.act("Alice use 0 64 0");
            assertEquals("actionbar: Need 4 tall space beside spawner. Key not used.", last(host, "Alice"));
            host.act("Alice inventory");
            // The single key Alice holds is still there after the refusal.
            assertEquals("inventory: 0=thoriumsmp:frost_key x1", last(host, "Alice"));
            assertEquals(0, wardens(server));
        } finally {
            host.stop();
        }
    }
}
