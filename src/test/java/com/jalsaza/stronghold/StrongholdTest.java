/*
 * Plays the Stronghold event through StandInHost on a world where the lab island has been
 * installed: rooms unlock in a fixed order, the Colossus follows Room 3, and its defeat starts a
 * PvP vote whose state is saved to thoriumsmp_stronghold.json and read back by a new host. A
 * second test covers refusals before installation, block protection through
 * StrongholdManager.maySetBlock, the admin bypass and its short edit window, ejection from a
 * locked area and the one-per-server Sentinel. Replies are checked as the newest line sent, so
 * each act is followed directly by its assertion.
 */
package com.jalsaza.stronghold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.structure.LabIslandInstaller;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import standin.StandInHost;

class StrongholdTest {
    /**
     * Newest line sent to the player; throws when nothing was sent, so it suits commands that
     * always reply.
     */
    private static String last(StandInHost host, String name) {
        return host.sentTo(name).getLast();
    }

    /**
     * Starts the server, turns CLIENT_MOD_SECURITY off (toggle flips the flag, so it is called
     * only when enabled), then ticks one at a time until the island is installed, failing the
     * assertion if 3000 ticks pass first.
     */
    private static MinecraftServer startInstalled(StandInHost host, Path world) throws Exception {
        MinecraftServer server = host.start(world);
        if (AdminState.get(server).isEnabled(ServerFeature.CLIENT_MOD_SECURITY)) AdminState.get(server).toggle(ServerFeature.CLIENT_MOD_SECURITY);
        for (int i = 0; i < 3000 && !LabIslandInstaller.isStrongholdInstalled(server); i++) host.tick(1);
        assertTrue(LabIslandInstaller.isStrongholdInstalled(server), "the lab island is installed");
        return server;
    }

    /**
     * Walks one full run: spawns refused out of order, three Juggernaut rooms, the Colossus and
     * its boss bar, the PvP vote, then a restart and a reset.
     */
    @Test
    void roomsInOrderThenColossusThenPvpVote(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = startInstalled(host, dir.resolve("world"));
        String aliceId;
        try {
            aliceId = host.join("Alice", true).getUUID().toString();
            host.join("Bob", false);
            host.act("Alice /stronghold event start");
            assertEquals("chat: Stronghold started. Access open. Protection off.", last(host, "Alice"));
            host.act("Alice /stronghold room1 spawn");
            // Alice is not yet standing in the Stronghold room; the teleports below put both
            // players inside.
            assertEquals("chat: Stand in the Stronghold room to spawn it.", last(host, "Alice"));
            host.act("Alice tp 361 70 -1498");
            host.act("Bob tp 365 70 -1498");
            host.act("Alice /stronghold room2 spawn");
            // Inside the room, a spawn is refused until the previous stage is done.
            assertEquals("chat: Complete Room 1 before spawning the Room 2 Juggernaut.", last(host, "Alice"));
            host.act("Alice /stronghold room1 spawn");
            assertEquals("chat: Room 1 Juggernaut spawned at your location.", last(host, "Alice"));
            host.act("Alice /stronghold room1 spawn");
            assertEquals("chat: The Room 1 Juggernaut is already active.", last(host, "Alice"));
            host.act("Alice /stronghold colossus spawn");
            assertEquals("chat: Defeat Room 3 before spawning the Colossus.", last(host, "Alice"));
            // Room 1 is already up from above, so the loop spawns only Rooms 2 and 3; each
            // Juggernaut is killed and 25 ticks pass before the next room.
            for (int room = 1; room <= 3; room++) {
                if (room > 1) host.act("Alice /stronghold room" + room + " spawn");
                host.act("Alice kill thoriumsmp:thorium_juggernaut");
                host.tick(25);
            }
            host.act("Alice /stronghold room1 spawn");
            assertEquals("chat: The Room 1 Juggernaut already defeated this run.", last(host, "Alice"));
            host.act("Alice /stronghold progress status");
            // With all three stages done the Colossus still reads LOCKED; it turns COMPLETE only
            // after its kill, as the restart shows.
            assertEquals("chat: Stage 1 COMPLETE | Stage 2 COMPLETE | Stage 3 COMPLETE | Colossus LOCKED | Reclaimed: NO", last(host, "Alice"));

            host.act("Alice /stronghold colossus spawn");
            assertTrue(host.sentTo("Alice").contains("chat: Thorium Colossus spawned at your location."));
            host.act("Alice hold thoriumsmp:thorium_blade");
            // One blade hit followed by a tick leaves the boss bar at 99% and green.
            host.act("Alice attack thoriumsmp:thorium_colossus");
            host.tick(1);
            assertTrue(host.sentTo("Alice").contains("bossbar: Thorium Colossus 99% green"), host.sentTo("Alice")::toString);
            host.act("Alice kill thoriumsmp:thorium_colossus");
            // Bob, who did not strike the Colossus, still receives the advancement and the PvP
            // announcement.
            assertTrue(host.sentTo("Bob").contains("advancement: thoriumsmp:stronghold/reclaimed"));
            assertTrue(host.sentTo("Bob").stream().anyMatch(line -> line.startsWith("chat: ⚔ POST STRONGHOLD PvP ⚔")));
            StrongholdManager manager = StrongholdManager.get(server);
            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            // While the vote runs, attacks between the two players are blocked.
            assertEquals(StrongholdManager.PvpRule.BLOCK, manager.postStrongholdPvpRule(alice, bob), "no PvP in the Stronghold during the vote");
            assertEquals("PvP starts after the countdown.", manager.postStrongholdPvpBlockedMessage());
            host.act("Alice /stronghold event yes");
            assertEquals("chat: Joined. PvP after countdown.\\nNo grace or loot returns.", last(host, "Alice"));
            host.act("Bob /stronghold event no");
            host.act("Alice /stronghold event status");
            // One YES from Alice and one NO from Bob, with 120 seconds of choosing left.
            assertEquals("chat: Stronghold event: ACTIVE | Access: OPEN | Protection: OFF | PvP choices: 120s left. YES: 1 | NO: 1.", last(host, "Alice"));
            host.act("Alice /stronghold room1 spawn");
            // A reclaimed Stronghold refuses new room spawns until it is reset.
            assertEquals("chat: Stronghold reclaimed. Reset before another run.", last(host, "Alice"));
        } finally {
            host.stop();
        }
        String saved = Files.readString(dir.resolve("world/thoriumsmp_stronghold.json"));
        // The reclaim flag is saved, and the participant list starts with Alice's id in the file's
        // indented layout.
        assertTrue(saved.contains("\"reclaimed\": true") && saved.contains("\"post_pvp_participants\": [\n    \"" + aliceId), saved);

        // A new host on the same world restores all four stages and the reclaim; reset confirm
        // sets them back to LOCKED.
        StandInHost again = new StandInHost(null);
        startInstalled(again, dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.act("Alice /stronghold progress status");
            assertEquals("chat: Stage 1 COMPLETE | Stage 2 COMPLETE | Stage 3 COMPLETE | Colossus COMPLETE | Reclaimed: YES", last(again, "Alice"));
            again.act("Alice /stronghold reset confirm");
            again.act("Alice /stronghold progress status");
            assertEquals("chat: Stage 1 LOCKED | Stage 2 LOCKED | Stage 3 LOCKED | Colossus LOCKED | Reclaimed: NO", last(again, "Alice"));
        } finally {
            again.stop();
        }
    }

    /**
     * Checks refusals before the island exists, protection by position and dimension, system
     * mutations, ejection from a locked area, the admin bypass, the access and event switches and
     * the Sentinel limit.
     */
    @Test
    void accessProtectionBypassAndSentinel(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        // Started without waiting for the install, so commands that need the island are refused.
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.act("Alice /stronghold access open");
            assertEquals("chat: Stronghold installing. Wait before opening.", last(host, "Alice"));
            host.act("Alice /stronghold event start");
            assertEquals("chat: Stronghold installing. Wait before starting.", last(host, "Alice"));
            ServerLevel overworld = server.overworld();
            BlockPos inside = new BlockPos(361, 80, -1498);
            // Before installation no block is guarded, even at the Stronghold position.
            assertTrue(StrongholdManager.maySetBlock(overworld, inside), "nothing is guarded before the island is in");
        } finally {
            host.stop();
        }

        host = new StandInHost(null);
        // A separate world directory gives a fresh install for the rest of the test.
        server = startInstalled(host, dir.resolve("world2"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            ServerLevel overworld = server.overworld();
            BlockPos inside = new BlockPos(361, 80, -1498);
            // Only overworld positions inside the Stronghold are guarded: the origin and the same
            // position in the Nether stay open.
            assertFalse(StrongholdManager.maySetBlock(overworld, inside), "protected while the event is off");
            assertTrue(StrongholdManager.maySetBlock(overworld, new BlockPos(0, 80, 0)));
            assertTrue(StrongholdManager.maySetBlock(server.getLevel(Level.NETHER), inside));
            // A check made inside the runSystemMutation callback passes where the same check
            // outside fails.
            StrongholdManager.runSystemMutation(() -> assertTrue(StrongholdManager.maySetBlock(overworld, inside)));

            // Locked: anyone inside is sent out; Bob may not use the admin branches.
            host.act("Bob tp 361 70 -1498");
            host.tick(1);
            assertTrue(host.sentTo("Bob").contains("chat: This area is currently inaccessible."));
            // One tick later Bob has been moved outside the bounds, not merely warned.
            assertFalse(StrongholdBounds.contains(host.player("Bob").getX(), host.player("Bob").getZ()));
            host.act("Bob /stronghold access open");
            assertTrue(last(host, "Bob").startsWith("failure: "));

            // Bypass: Alice may stay, and her edit opens a short maintenance window around it.
            host.act("Alice /stronghold protection bypass on");
            host.act("Alice /stronghold protection bypass status");
            assertEquals("chat: Your Stronghold protection bypass is ON.", last(host, "Alice"));
            host.act("Alice tp 361 79 -1498");
            host.tick(1);
            assertFalse(host.sentTo("Alice").contains("chat: This area is currently inaccessible."));
            // setSystemBlock places stone despite the protection, with flag 3 so neighbours and
            // clients are updated, giving Alice something to break.
            StrongholdManager.setSystemBlock(overworld, inside, Blocks.STONE.defaultBlockState(), 3);
            host.act("Alice break 361 80 -1498");
            assertEquals("break 361 80 -1498: broke minecraft:stone", last(host, "Alice"));
            // Her break also opens edits at a neighbouring block; four ticks later that window is
            // closed.
            assertTrue(StrongholdManager.maySetBlock(overworld, inside.east()));
            host.tick(4);
            assertFalse(StrongholdManager.maySetBlock(overworld, inside.east()), "the window closes");
            host.act("Alice /stronghold protection bypass off");
            // Without the bypass the same break is cancelled, the stone stays and Alice gets an
            // action bar reason.
            StrongholdManager.setSystemBlock(overworld, inside, Blocks.STONE.defaultBlockState(), 3);
            host.act("Alice break 361 80 -1498");
            assertTrue(host.sentTo("Alice").containsAll(java.util.List.of("break 361 80 -1498: cancelled, still minecraft:stone",
                    "actionbar: Stronghold protected while the event is off.")));

            host.act("Alice /stronghold access open");
            host.act("Alice /stronghold access status");
            // Opening access leaves protection on; only a running event lifts it, and stopping the
            // event restores it.
            assertEquals("chat: Stronghold access: OPEN | Protection: ACTIVE | Event: INACTIVE | End access: LOCKED", last(host, "Alice"));
            host.act("Alice /stronghold event start");
            assertTrue(StrongholdManager.maySetBlock(overworld, inside), "protection off during the event");
            host.act("Alice /stronghold event stop");
            assertEquals("chat: Stronghold stopped. Access open. Protection on.", last(host, "Alice"));

            host.act("Alice /stronghold sentinel spawn");
            // The Sentinel is limited to one per server; a second spawn reports the registered
            // one, and clear removes the registration.
            assertEquals("chat: Sentinel spawned. Server limit: 1.", last(host, "Alice"));
            host.act("Alice /stronghold sentinel spawn");
            assertTrue(last(host, "Alice").startsWith("chat: Sentinel already registered ("));
            host.act("Alice /stronghold sentinel clear");
            host.act("Alice /stronghold sentinel status");
            assertEquals("chat: No Nexus Sentinel is registered.", last(host, "Alice"));

            // Bob enters while access is open, then access is closed with Bob inside.
            host.act("Bob tp 361 70 -1498");
            host.act("Alice /stronghold access close");
            assertEquals("chat: Stronghold access closed.", last(host, "Alice"));
            assertTrue(host.sentTo("Bob").contains("chat: This area is currently inaccessible."));
        } finally {
            host.stop();
        }
    }
}
