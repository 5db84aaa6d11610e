/*
 * Covers the End Fight through StandInHost and direct EndFightManager calls: admin commands start
 * and end the fight, and killing the Dragon switches from the Dragon phase to PvP. The manager
 * decides the PvP rule between two players, the gateway, return portal and End entry locks, and
 * which damage is tracked. The first test follows a fight through scoring, a manual end and the
 * /history record, then restarts on the same world directory to check the saved tracker and
 * champion. The second checks each phase: inactive lets everything through, the Dragon phase
 * blocks PvP and locks exits, and PvP admits only those in the End when the Dragon fell.
 */
package com.jalsaza.endfight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jalsaza.network.payload.EndFightTrackerS2CPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import standin.StandInHost;

class EndFightTest {
    /**
     * True if any line sent to the player contains the text.
     */
    private static boolean sent(StandInHost host, String name, String line) {
        return host.sentTo(name).stream().anyMatch(l -> l.contains(line));
    }

    /**
     * Reads one player's tracked damage from the tracker payload rows; throws if that player has
     * no row.
     */
    private static double damageOf(EndFightManager fight, String name) {
        return fight.trackerPayload().rows().stream().filter(r -> r.playerName().equals(name)).findFirst().orElseThrow().damage();
    }

    @Test
    void endFightFromStartToHistoryAndBackAfterRestart(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            host.act("Alice /thorium endfight start");
            assertTrue(sent(host, "Alice", "chat: End Fight started. End open forever. Dragon ready."), host.sentTo("Alice")::toString);
            host.act("Alice /thorium endfight status");
            // Both joined players are enrolled once the fight starts.
            assertTrue(sent(host, "Alice", "chat: Dragon phase. PvP off. 2 players enrolled."));

            host.act("Alice tp 0 70 0 the_end");
            host.act("Bob tp 5 70 0 the_end");
            // Both players are in the End when the Dragon dies, so both become contenders: 2
            // teams, 2 fighters.
            host.act("Alice kill ender_dragon");
            assertTrue(sent(host, "Bob", "chat: Dragon defeated! PvP is on."));
            host.act("Alice /thorium endfight status");
            assertTrue(sent(host, "Alice", "chat: End Fight PvP. 2 teams left. 2 fighters left."));

            // A score override changes only the shown score, not the combat stats.
            host.act("Alice /thorium endfight score Bob 12.5");
            assertTrue(sent(host, "Alice", "chat: Bob: score 12.5. Combat stats unchanged."));
            host.act("Alice /thorium endfight tracker");
            // Dumps the open screen as one line, its parts joined by " | ".
            host.act("Alice text");
            assertTrue(sent(host, "Alice", "text: End Fight MVP Tracker | Private administrator event standings | Team PvP | PLAYER AND TEAM | #1 | Bob | Solo Bob | 12.5 score"),
                    host.sentTo("Alice")::toString);
            host.act("Alice close");
            host.act("Alice /thorium endfight resetscore Bob");
            assertTrue(sent(host, "Alice", "chat: Bob: score reset to 0.0."));
            // The damage hook counts hits between contenders in the End; Dragon damage after its fall, falls and NaN are not counted.
            EndFightManager fight = EndFightManager.get(host.server());
            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            fight.recordDamage(bob, bob.damageSources().playerAttack(alice), 6f);
            fight.recordDamage(bob, bob.damageSources().fall(), 6f);
            fight.recordDamage(bob, bob.damageSources().playerAttack(alice), Float.NaN);
            fight.recordDamage(EntityTypes.ENDER_DRAGON.create(host.server().getLevel(Level.END), EntitySpawnReason.COMMAND), bob.damageSources().playerAttack(alice), 20f);
            // Only the first 6-point hit between the two players counts.
            assertEquals(6.0, damageOf(fight, "Alice"), 0.01);
            // The override of 40 puts Alice first, so the manual end names her team the winner.
            host.act("Alice /thorium endfight score Alice 40");
            host.act("Alice /thorium endfight end");
            assertTrue(sent(host, "Bob", "chat: Solo Alice has won the End Fight!"));
            assertTrue(sent(host, "Alice", "chat: End Fight ended manually. Solo Alice won."));
            host.act("Alice /history");
            assertTrue(sent(host, "Alice", "eventChampions=[EventChampion[eventName=End Fight, winnerName=Solo Alice"));
        } finally {
            host.stop();
        }
        // The override is saved as score_override with a double value.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_end_fight.json")).contains("\"score_override\": 40.0"));

        StandInHost again = new StandInHost(null);
        again.start(dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.act("Alice /thorium endfight status");
            // After the restart the fight is inactive but both tracked players remain.
            assertTrue(sent(again, "Alice", "chat: End Fight inactive. Tracked players: 2 players."));
            again.act("Alice /history");
            again.act("Alice text");
            assertTrue(sent(again, "Alice", "| End Fight | Champion: Solo Alice |"), again.sentTo("Alice")::toString);
        } finally {
            again.stop();
        }
    }

    @Test
    void portalsPvpAndEntryFollowThePhase(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            EndFightManager fight = EndFightManager.get(server);
            ServerLevel end = server.getLevel(Level.END);
            ServerLevel overworld = server.overworld();

            // Inactive: the mixins' hooks let everything through and PvP is left to other rules.
            assertFalse(fight.blocksGateway(alice));
            assertFalse(fight.blocksReturnPortal(end, alice));
            assertEquals(EndFightManager.PvpRule.NORMAL, fight.pvpRule(alice, bob));
            // Ending a fight that is not running only reports that it is inactive.
            host.act("Alice /thorium endfight end");
            assertTrue(sent(host, "Alice", "chat: End Fight is inactive."));

            host.act("Alice /thorium endfight start");
            // Starting twice is refused and names the current phase.
            host.act("Alice /thorium endfight start");
            assertTrue(sent(host, "Alice", "chat: The End Fight is already active. Dragon phase."));
            assertEquals(EndFightManager.PvpRule.BLOCK, fight.pvpRule(alice, bob));
            assertEquals("PvP starts after the Dragon falls.", fight.pvpBlockedMessage());
            // In the Dragon phase only damage to the Dragon in the End counts.
            EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.COMMAND);
            // In the Dragon phase the 20 dealt to the Dragon counts but the 50 dealt to Bob does
            // not, so Alice shows 20.
            fight.recordDamage(dragon, dragon.damageSources().playerAttack(alice), 20f);
            fight.recordDamage(bob, bob.damageSources().playerAttack(alice), 50f);
            assertEquals(20.0, damageOf(fight, "Alice"), 0.01);
            // The gateway lock also sends an action bar message, delivered on flush.
            assertTrue(fight.blocksGateway(alice));
            host.flush();
            assertTrue(sent(host, "Alice", "actionbar: Gateways locked until one team remains."));
            // Only the return portal in the End is locked; the same check in the overworld passes.
            assertFalse(fight.blocksReturnPortal(overworld, alice), "only the End's return portal is locked");
            assertTrue(fight.blocksReturnPortal(end, bob));
            host.flush();
            assertTrue(sent(host, "Bob", "actionbar: Exit locked until one team remains."));

            host.act("Alice /thorium endfight score Bob -1");
            // The command parser rejects -1, so the last line Alice receives is a failure.
            assertTrue(host.sentTo("Alice").getLast().startsWith("failure:"), "the command refuses a negative score");
            // The manager's setter returns an error message for NaN instead of storing it.
            assertEquals("Score must be a finite number, 0 or higher.", fight.setTrackerScore("Bob", Double.NaN));
            host.act("Alice /thorium endfight resetscore Carol");
            assertTrue(sent(host, "Alice", "chat: No End Fight tracker entry was found for Carol."));

            // Only Alice is in the End when the Dragon falls: Bob is no contender.
            host.act("Alice tp 0 70 0 the_end");
            host.act("Alice kill ender_dragon");
            assertEquals(EndFightManager.PvpRule.NORMAL, fight.pvpRule(alice, bob), "one of them outside the End");
            // Bob was outside the End when the Dragon fell, so End entry is blocked for him but
            // not for Alice.
            assertTrue(fight.blocksEndEntry(bob, end));
            host.flush();
            assertTrue(sent(host, "Bob", "chat: PvP active. No new or eliminated fighters may enter."));
            assertFalse(fight.blocksEndEntry(alice, end));
            host.act("Bob tp 5 70 0 the_end");
            // Once Bob is moved into the End, PvP with him is blocked because he is not an active
            // fighter.
            assertEquals(EndFightManager.PvpRule.BLOCK, fight.pvpRule(alice, bob), "Bob entered late and is no active fighter");
            assertEquals("Not an active opposing fighter.", fight.pvpBlockedMessage());

            // A contender who dies in the End is eliminated.
            host.act("Alice kill Alice");
            host.act("Alice /thorium endfight status");
            assertTrue(sent(host, "Alice", "chat: End Fight PvP. 0 teams left. 0 fighters left."));
            EndFightTrackerS2CPayload.Row row = fight.trackerPayload().rows().stream().filter(r -> r.playerName().equals("Alice")).findFirst().orElseThrow();
            // Alice's row keeps her stats, marked eliminated with one death.
            assertTrue(row.eliminated() && row.deaths() == 1, row::toString);
        } finally {
            host.stop();
        }
    }
}
