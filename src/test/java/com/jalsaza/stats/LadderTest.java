/*
 * Drives the stats ladder end to end through StandInHost: players join, commands are typed with
 * act, ticks advance time, and each assertion reads the lines the host recorded as sent to a
 * player or the thoriumsmp_stats.json written into the temp world. Points come from StatsManager's
 * static record methods, from finale awards and from a seeded older file. Two tests stop one host
 * and start another on the same world directory to check that state survives a restart. Apart from
 * whitelist, the helpers only read host output and saved JSON.
 */
package com.jalsaza.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.entity.ThoriumColossusEntity;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.team.TeamManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.entity.EntitySpawnReason;
import standin.StandInHost;

class LadderTest {
    /**
     * Whitelisting matters for stats: Bob's request before this call finds nothing recorded, and
     * Dave, never whitelisted, ends with no row.
     */
    private static void whitelist(MinecraftServer server, ServerPlayer... players) {
        for (ServerPlayer player : players) {
            server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(player.nameAndId()));
        }
    }

    /**
     * Passes when any sent line contains the text as a substring, so a prefix such as "chat: "
     * must be part of it; the message supplier is built only on failure and lists everything sent.
     */
    private static void assertSent(StandInHost host, String player, String line) {
        List<String> sent = host.sentTo(player);
        assertTrue(sent.stream().anyMatch(l -> l.contains(line)), () -> player + " was not sent \"" + line + "\": " + sent);
    }

    /**
     * Scans from the newest line backwards, so it returns the latest matching reply even when
     * earlier ones share the prefix, and fails the test when none matches.
     */
    private static String last(StandInHost host, String player, String prefix) {
        List<String> sent = host.sentTo(player);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(prefix)) return sent.get(i);
        }
        throw new AssertionError(player + " was not sent " + prefix + ": " + sent);
    }

    /**
     * Returns a view of the last count lines; Math.max keeps the start at zero, so a list shorter
     * than count comes back whole instead of throwing.
     */
    private static List<String> tail(List<String> lines, int count) {
        return lines.subList(Math.max(0, lines.size() - count), lines.size());
    }

    /** "name points kills deaths" of each player in the saved stats file. */
    private static List<String> rows(String json) {
        List<String> rows = new ArrayList<>();
        for (var element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("players")) {
            var player = element.getAsJsonObject();
            // Points are read as double, so whole values print as 0.0 or -1.0 here, while the chat
            // ladder shows 0 or -1.
            rows.add(player.get("name").getAsString() + " " + player.get("points").getAsDouble() + " "
                    + player.get("kills").getAsInt() + " " + player.get("deaths").getAsInt());
        }
        // Natural string order, so comparisons do not depend on the order the file stores players
        // in.
        rows.sort(null);
        return rows;
    }

    /**
     * Covers the command side: an empty ladder, the screen payload, admin point edits and resets,
     * failures for unknown names and for a non-admin, and persistence across a stop and a fresh
     * host.
     */
    @Test
    void ladderCommandsPlaytimeAndRestart(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            host.act("Bob /ladder");
            assertSent(host, "Bob", "chat: No stats have been recorded yet.");
            whitelist(server, alice, bob);
            // At the game's 20 ticks per second, these 40 ticks are the 2 seconds of playtime
            // expected in Alice's payload.
            host.tick(40);

            host.act("Alice /ladder");
            assertTrue(last(host, "Alice", "payload: thoriumsmp:ladder").contains("playerName=Alice, points=0.0, kills=0, deaths=0, playtimeSeconds=2"));
            // Alice's request opens a Ladder screen; Bob's requests below are answered as chat
            // lines.
            assertTrue(last(host, "Alice", "screen:").startsWith("screen: Ladder"));
            host.act("Alice text");
            assertSent(host, "Alice", "#1 | Alice");

            host.act("Alice /ladder points Bob set 12.5");
            assertSent(host, "Alice", "chat: Set Bob's ladder points to 12.5.");
            host.act("Bob /ladder");
            List<String> bobSees = host.sentTo("Bob");
            // 12.5 outranks 0, so Bob is first; the last two chat lines are the two rows, and
            // whole points print without a decimal.
            assertEquals("chat: #1 Bob  12.5 Pts  1m", bobSees.get(bobSees.size() - 2));
            assertEquals("chat: #2 Alice  0 Pts  1m", bobSees.getLast());

            host.act("Bob /ladder points Alice set 3");
            // Bob's attempt to edit points is refused with a failure line.
            assertTrue(last(host, "Bob", "failure:").startsWith("failure: "));
            host.act("Alice /ladder points Zed set 1");
            assertSent(host, "Alice", "failure: No ladder stats found for Zed.");
            host.act("Alice /ladder reset Zed");
            // Exactly two copies prove the reset of an unknown name failed as well, on top of the
            // earlier points edit.
            assertEquals(2, host.sentTo("Alice").stream().filter(l -> l.equals("failure: No ladder stats found for Zed.")).count());

            host.act("Alice /ladder reset Bob");
            assertSent(host, "Alice", "chat: Reset ladder stats for Bob.");
            // Set after the reset so the saved file holds a value that only this edit can produce.
            host.act("Alice /ladder points Alice set 7");
        } finally {
            host.stop();
        }
        // Stopping the host wrote the file, which now carries Alice's 7 points.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_stats.json")).contains("\"points\": 7.0"));

        // A new host on the same world directory reads the saved ladder back.
        StandInHost again = new StandInHost(null);
        again.start(dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.join("Bob", false);
            again.act("Bob /ladder");
            List<String> sent = again.sentTo("Bob");
            assertEquals("chat: #1 Alice  7 Pts  1m", sent.getLast());
            // The header sits directly above Alice, so the reset Bob has no row after the restart.
            assertEquals("chat: Thorium SMP Ladder", sent.get(sent.size() - 2));
        } finally {
            again.stop();
        }
    }

    /**
     * Checks which deaths and kills change points: the whitelist decides who gets an entry, a
     * repeated PvP death within the cooldown costs the victim once, teammate kills and falls add
     * only a death, and custom mob kills and armor upgrades credit the player.
     */
    @Test
    void pvpMobAndUpgradePointsFollowTheWhitelistCooldownAndTeams(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            ServerPlayer dave = host.join("Dave", false);
            whitelist(server, alice, bob, carol);
            TeamManager teams = TeamManager.get(server);
            teams.createTeam(alice, "Red", "red");
            teams.invitePlayer(alice, "Carol");
            teams.joinTeamByNameOrId(carol, "Red");
            assertTrue(teams.membershipOf(carol.getUUID()).isPresent());

            // Two PvP deaths in a row: the killer gains each time, the victim loses a point only once per cooldown.
            StatsManager.recordPlayerDeath(bob, bob.damageSources().playerAttack(alice));
            StatsManager.recordPlayerDeath(bob, bob.damageSources().playerAttack(alice));
            // A teammate kill and a fall count only the death; a non-whitelisted victim gets no entry.
            StatsManager.recordPlayerDeath(carol, carol.damageSources().playerAttack(alice));
            StatsManager.recordPlayerDeath(carol, carol.damageSources().fall());
            StatsManager.recordPlayerDeath(dave, dave.damageSources().playerAttack(alice));

            // Mob kills and the upgrade credit Alice; Dave's matching calls must leave no trace.
            ThoriumColossusEntity colossus = ModEntities.THORIUM_COLOSSUS.create(alice.level(), EntitySpawnReason.COMMAND);
            StatsManager.recordCustomMobKill(alice, colossus);
            ThoriumJuggernautEntity spawnerJuggernaut = ModEntities.THORIUM_JUGGERNAUT.create(alice.level(), EntitySpawnReason.COMMAND);
            // Alice's four kills are the two on Bob plus the Colossus and this tagged Juggernaut,
            // since the teammate kill on Carol adds none.
            spawnerJuggernaut.addTag("thoriumsmp_player_spawner_juggernaut");
            StatsManager.recordCustomMobKill(alice, spawnerJuggernaut);
            StatsManager.recordCustomMobKill(dave, colossus);
            StatsManager.recordArmorUpgrade(alice, ThoriumFuelTier.DIAMOND);
            StatsManager.recordArmorUpgrade(dave, ThoriumFuelTier.NETHERITE);

            StatsManager stats = StatsManager.get(server);
            // saveNow writes the file at once and reports success, without stopping the host.
            assertTrue(stats.saveNow());
            String saved = Files.readString(dir.resolve("world/thoriumsmp_stats.json"));
            // Bob: two deaths but only -1 because of the cooldown; Carol: two deaths and no loss;
            // Dave: no row at all.
            assertEquals(List.of("Alice 14.5 4 0", "Bob -1.0 0 2", "Carol 0.0 0 2"), rows(saved));
            host.act("Bob /ladder");
            // Chat orders by points descending, so Carol's 0 sits above Bob's -1.
            assertEquals(List.of("chat: #1 Alice  14.5 Pts  1m", "chat: #2 Carol  0 Pts  1m", "chat: #3 Bob  -1 Pts  1m"),
                    tail(host.sentTo("Bob"), 3));
            assertEquals(0, stats.deathCount(dave.getUUID()));
            // A rank of 0 stands for a player with no entry; Bob's 3 matches his place in the chat
            // list.
            assertEquals(0, stats.ladderRank(dave.getUUID()));
            assertEquals(3, stats.ladderRank(bob.getUUID()));
        } finally {
            host.stop();
        }

        // After a restart the tick count starts below Bob's stored penalty tick; his next PvP death still costs a point.
        Path file = dir.resolve("world/thoriumsmp_stats.json");
        // The pattern matches signed integers, so each stored value is replaced whatever it was.
        Files.writeString(file, Files.readString(file).replaceAll("\"lastPvpPenaltyTick\": -?\\d+", "\"lastPvpPenaltyTick\": 1000000"));
        StandInHost again = new StandInHost(null);
        MinecraftServer restarted = again.start(dir.resolve("world"));
        try {
            ServerPlayer alice = again.join("Alice", true);
            ServerPlayer bob = again.join("Bob", false);
            whitelist(restarted, alice, bob);
            StatsManager.recordPlayerDeath(bob, bob.damageSources().playerAttack(alice));
            assertTrue(StatsManager.get(restarted).saveNow());
            String saved = Files.readString(file);
            // One more death costs one more point: -1.0 becomes -2.0 and 2 deaths become 3.
            assertTrue(rows(saved).contains("Bob -2.0 0 3"), saved);
        } finally {
            again.stop();
        }
    }

    /**
     * Applies 20 finale awards, P1 to P20 earning 1 to 20 points, then checks that replays add
     * nothing, that a reused id with different content throws, and that non-whitelisted players
     * still rank in a chat list that stops at 15 rows.
     */
    @Test
    void finaleAwardsAreIdempotentRankOffWhitelistAndChatShowsTop15(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            StatsManager stats = StatsManager.get(server);
            // One run id for every award, so finaleTotals can total them per run.
            UUID run = UUID.randomUUID();
            List<StatsManager.FinaleAward> awards = new ArrayList<>();
            for (int i = 1; i <= 20; i++) {
                NameAndId player = new NameAndId(NameAndId.offlineId("P" + i), "P" + i);
                awards.add(new StatsManager.FinaleAward("kill-" + i, run, player.id(), player.name(), "kill", i, 1, 0));
            }
            // applyFinaleAwards returns how many awards were new: all 20 at first, then 0 for the
            // same ids.
            assertEquals(20, stats.applyFinaleAwards(awards));
            assertEquals(0, stats.applyFinaleAwards(awards));
            StatsManager.FinaleAward changed = new StatsManager.FinaleAward("kill-1", run, awards.getFirst().player(), "P1", "kill", 99, 1, 0);
            // Same id kill-1 but 99 points instead of 1: a conflicting replay is an error, not a
            // silent skip.
            assertThrows(IllegalStateException.class, () -> stats.applyFinaleAwards(List.of(changed)));
            // P1 still holds the single point of its first award, so neither the replay nor the
            // refused change touched it.
            assertEquals(1D, stats.seasonPoints(awards.getFirst().player()));
            // P20's totals in this run are its 20 points plus the 1 and 0 its award carries.
            assertEquals(new StatsManager.FinaleTotals(20, 1, 0), stats.finaleTotals(run, awards.getLast().player()));

            host.act("Bob /ladder");
            // The 17 lines are one line before the header, the header and 15 rows; #15 is P6
            // because P20 down to P6 are the top 15 by points.
            List<String> sent = tail(host.sentTo("Bob"), 17);
            assertEquals("chat: Thorium SMP Ladder", sent.get(1), sent::toString);
            assertEquals("chat: #1 P20  20 Pts  1m", sent.get(2));
            assertEquals("chat: #15 P6  6 Pts  1m", sent.get(16));
        } finally {
            host.stop();
        }
    }

    /**
     * A file without ladderRulesVersion is copied aside unchanged and its points rebuilt from
     * playtime, while the other counts are kept.
     */
    @Test
    void oldRulesFileIsBackedUpAndRecalculatedFromPlaytime(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world);
        UUID id = NameAndId.offlineId("Old");
        // Old file: 50 points, 4 kills, 9000 seconds played and no rules version.
        String old = "{\"players\": [{\"id\": \"" + id + "\", \"name\": \"Old\", \"points\": 50.0, \"kills\": 4, \"playtimeSeconds\": 9000}]}";
        Files.writeString(world.resolve("thoriumsmp_stats.json"), old);
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(world);
        try {
            // The stored 50 points are dropped; 9000 seconds of playtime yield 0.2 points.
            assertEquals(0.2D, StatsManager.get(server).seasonPoints(id));
        } finally {
            host.stop();
        }
        // The backup holds the exact original text.
        assertEquals(old, Files.readString(world.resolve("thoriumsmp_stats.before_ladder_recalculation_v3.json")));
        String saved = Files.readString(world.resolve("thoriumsmp_stats.json"));
        // Kills survive, and 1800 of the 9000 seconds are kept as a remainder not yet turned into
        // points.
        assertTrue(saved.contains("\"ladderRulesVersion\": 3") && saved.contains("\"kills\": 4")
                && saved.contains("\"playtimePointRemainderSeconds\": 1800"), saved);
    }
}
