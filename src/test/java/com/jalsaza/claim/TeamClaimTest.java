/*
 * Exercises team claims end to end through StandInHost. A team member places a Claim Beacon, and
 * fuel and maps go in through the claim menu or by using the beacon. Ticking the host then burns
 * fuel and switches protection on. Commands toggle flags, trust outsiders, upgrade and remove the
 * claim, while breaks, uses and placements by outsiders show whether protection holds. The order
 * of steps matters: a claim protects nothing until fuel is added and the host has ticked, and
 * protection lifts again once the fuel runs out. One test restarts on the same world folder to
 * check that fuel, flags and trust are saved.
 */
package com.jalsaza.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.team.TeamManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

class TeamClaimTest {
    private static StandInHost start(Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        return host;
    }

    /**
     * Creates a team led by the player with color red and asserts the exact reply, so a failed
     * creation stops the test at once.
     */
    private static void team(StandInHost host, String player, String name) {
        assertEquals("Created team " + name + ".", TeamManager.get(host.server()).createTeam(host.player(player), name, "red"));
    }

    /** Runs the action and returns only the lines it sent to the player. */
    private static List<String> act(StandInHost host, String player, String action) {
        int before = host.sentTo(player).size();
        host.act(action);
        List<String> sent = host.sentTo(player);
        return sent.subList(before, sent.size());
    }

    private static void assertSent(List<String> sent, String line) {
        assertTrue(sent.contains(line), () -> "missing \"" + line + "\" in " + sent);
    }

    /**
     * Returns the registry id of the overworld block at the position, such as minecraft:air after
     * a removal.
     */
    private static String block(StandInHost host, int x, int y, int z) {
        return BuiltInRegistries.BLOCK.getKey(host.server().overworld().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    @Test
    void beaconClaimsAndTheMenuTakesFuelAndMaps(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            host.join("Alice", true);
            // A fresh join receives the borders payload even when there are no claims, as an empty
            // list.
            assertTrue(host.sentTo("Alice").contains("payload: thoriumsmp:claim_borders ClaimBordersS2CPayload[claims=[]]"));
            team(host, "Alice", "Red");
            assertSent(act(host, "Alice", "Alice /team claim create"), "chat: Claim Beacon given. Place at your base.");
            assertSent(act(host, "Alice", "Alice place 2 64 2"), "chat: Claim created for Red. Add fuel to activate its protections.");

            act(host, "Alice", "Alice /team claim");
            // Opening the menu with /team claim makes it the player's container menu, which the
            // test then reads directly.
            ClaimMenu menu = (ClaimMenu) host.player("Alice").containerMenu;
            // While no fuel burns, a shift-click takes the maps back out of the map slot.
            host.act("Alice hold map 3");
            // Clicking slot 34 picks up the stack just put in hand, and the next click drops it
            // into the target slot.
            host.act("Alice slot 34");
            host.act("Alice slot 0");
            assertSent(act(host, "Alice", "Alice slot 0 shift"), "menu: Team Claim slots: 42=minecraft:map x3");
            for (String item : List.of("coal 8", "thoriumsmp:nexus_battery", "map 3")) {
                host.act("Alice hold " + item);
                host.act("Alice slot 34");
                // Coal goes to slot 1, maps to slot 0 and the battery to slot 2, matching the
                // assertion below.
                host.act("Alice slot " + (item.startsWith("coal") ? 1 : item.startsWith("map") ? 0 : 2));
            }
            assertEquals(List.of("minecraft:coal x8", "thoriumsmp:nexus_battery x1", "minecraft:map x3"),
                    List.of(StandInHost.stack(menu.getSlot(1).getItem()), StandInHost.stack(menu.getSlot(2).getItem()),
                            StandInHost.stack(menu.getSlot(0).getItem())));
            // Eight coal and one battery together give 128 hours, counted in seconds: 128 * 3600 =
            // 460800.
            assertEquals(128 * 3600, menu.fuelSeconds());
            assertFalse(menu.active());
            // 60 ticks at 20 per second burn 3 seconds, and ticking with fuel loaded turns the
            // claim active.
            host.tick(60);
            assertEquals(128 * 3600 - 3, menu.fuelSeconds());
            assertTrue(menu.active());
            // Level 1 has radius 24 around x and z of 2: 2 - 24 = -22 and 2 + 24 = 26. This is the
            // 48 x 48 area the info command reports.
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("payload: thoriumsmp:claim_borders")
                    && line.contains("teamName=Red, color=red, active=true, minX=-22, minZ=-22, maxX=26, maxZ=26")));
            assertTrue(host.sentTo("Alice").stream().noneMatch(line -> line.contains("no client receiver")));
            host.act("Alice close");

            host.act("Alice hold map 3");
            // Holding 3 maps is not enough for level 2, which needs 4.
            assertSent(act(host, "Alice", "Alice /team claim upgrade"), "chat: Level 2 requires 4 Maps.");
            host.act("Alice hold map 12");
            assertSent(act(host, "Alice", "Alice /team claim upgrade"), "chat: Claim upgraded to level 2 (80 x 80 blocks).");
            // 12 maps held minus the 4 taken leaves 8.
            assertEquals(8, host.player("Alice").getMainHandItem().getCount());
            List<String> info = act(host, "Alice", "Alice /team claim info");
            assertSent(info, "chat: Center: 2, 64, 2 in minecraft:overworld");
            assertSent(info, "chat: Level 2 | Size 80 x 80 | Active");
            // 128 hours is 5d 8h. With a few seconds burned, less than that remains, and the
            // display drops the partial hour to show 5d 7h.
            assertSent(info, "chat: Total fuel remaining: 5d 7h");
        } finally {
            host.stop();
        }
    }

    @Test
    void flagsTrustAndProtectionUntilTheFuelRunsOut(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            host.join("Alice", true);
            host.join("Carol", false);
            team(host, "Alice", "Red");
            host.act("Alice /team claim create");
            host.act("Alice place 2 64 2");
            host.act("Alice hold stone 3");
            host.act("Alice place 3 64 3");
            // Two stones and a vault are placed before any fuel, while the claim is still
            // inactive.
            host.act("Alice place 5 64 5");
            host.act("Alice hold vault");
            host.act("Alice place 4 64 4");
            // With no fuel burning, Carol can break blocks even though she is outside the team.
            assertSent(act(host, "Carol", "Carol break 5 64 5"), "break 5 64 5: broke minecraft:stone");
            host.act("Alice hold blaze_powder");
            assertSent(act(host, "Alice", "Alice use 2 64 2"), "chat: Fuel queued.");
            // One second of ticks starts burning the queued fuel, which activates protection.
            host.tick(20);

            assertSent(act(host, "Alice", "Alice /team claim pvp"), "chat: PvP is now enabled.");
            assertSent(act(host, "Alice", "Alice /team claim griefing"), "chat: Griefing protection is now disabled.");
            assertSent(act(host, "Alice", "Alice /team claim griefing"), "chat: Griefing protection is now enabled.");
            assertSent(act(host, "Alice", "Alice /team claim mobgriefing"), "chat: Mob griefing protection is now disabled.");
            // After these toggles, PvP is on, griefing protection is back on and mob griefing
            // protection is off, as the info line confirms.
            assertSent(act(host, "Alice", "Alice /team claim membermanage"), "chat: Member claim setting access is now members allowed.");
            assertSent(act(host, "Alice", "Alice /team claim info"),
                    "chat: PvP: enabled | Griefing protection: enabled | Mob griefing protection: disabled");

            // Carol is neither in the team nor trusted, so breaking, using the vault and placing
            // are all refused.
            assertSent(act(host, "Carol", "Carol break 3 64 3"), "actionbar: You cannot break blocks here.");
            assertSent(act(host, "Carol", "Carol use 4 64 4"), "actionbar: You cannot use protected blocks here.");
            host.act("Carol hold stone 2");
            assertSent(act(host, "Carol", "Carol place 6 64 6"), "actionbar: You cannot use that item here.");
            assertEquals("minecraft:stone", block(host, 3, 64, 3));
            // The refused actions left the world unchanged: the stone still stands and nothing was
            // placed at 6 64 6.
            assertEquals("minecraft:air", block(host, 6, 64, 6));

            // Unlike /admin trust, this command accepts only online players.
            assertSent(act(host, "Alice", "Alice /trust Nobody"), "chat: Player must be online.");
            assertSent(act(host, "Alice", "Alice /trust Carol"), "chat: Trusted Carol for your team's claim.");
            assertSent(act(host, "Alice", "Alice /team claim trusted"), "chat: Trusted outsiders: Carol.");
            // Trust lets Carol break, place and use blocks inside the claim.
            assertSent(act(host, "Carol", "Carol break 3 64 3"), "break 3 64 3: broke minecraft:stone");
            assertSent(act(host, "Carol", "Carol place 6 64 6"), "place 6 64 6: SUCCESS, block now minecraft:stone");
            assertFalse(act(host, "Carol", "Carol use 4 64 4").contains("actionbar: You cannot use protected blocks here."));
            assertSent(act(host, "Alice", "Alice /untrust Carol"), "chat: Removed Carol from your claim trust list.");
            assertSent(act(host, "Alice", "Alice /team claim trusted"), "chat: Your team claim has no trusted outsiders.");
            // Removing trust brings the refusals back, here for the stone Carol placed.
            assertSent(act(host, "Carol", "Carol break 6 64 6"), "actionbar: You cannot break blocks here.");

            // 45 * 60 * 20 = 54000 ticks, or 45 minutes, which burns through the blaze powder
            // fuel.
            host.tick(45 * 60 * 20);
            // Below 30 minutes of fuel the team is warned once through the advancement toast.
            assertEquals(1, host.sentTo("Alice").stream().filter("advancement: thoriumsmp:base_claim_fuel_low"::equals).count());
            assertSent(act(host, "Alice", "Alice /team claim info"), "chat: Level 1 | Size 48 x 48 | Inactive");
            host.join("Dave", false);
            // Dave was never trusted, so his successful break shows that the inactive claim no
            // longer protects.
            assertSent(act(host, "Dave", "Dave break 6 64 6"), "break 6 64 6: broke minecraft:stone");
        } finally {
            host.stop();
        }
    }

    @Test
    void claimFuelAndFlagsSurviveARestartThenRemoveTakesTheBeacon(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            host.join("Alice", true);
            host.join("Carol", false);
            team(host, "Alice", "Red");
            host.act("Alice /team claim create");
            host.act("Alice place 2 64 2");
            host.act("Alice hold coal 2");
            host.act("Alice use 2 64 2");
            // Two uses while holding two coal queue the fuel that later shows as just under two
            // hours.
            host.act("Alice use 2 64 2");
            // One second of ticks makes the claim active before the flags are toggled and Carol is
            // trusted.
            host.tick(20);
            host.act("Alice /team claim pvp");
            host.act("Alice /team claim mobgriefing");
            host.act("Alice /trust Carol");
        } finally {
            host.stop();
        }

        host = start(dir);
        try {
            host.join("Alice", true);
            List<String> info = act(host, "Alice", "Alice /team claim info");
            assertSent(info, "chat: Level 1 | Size 48 x 48 | Active");
            // The two hours of coal, less the seconds burned before the stop, read as 1h 59m.
            assertSent(info, "chat: Total fuel remaining: 1h 59m");
            assertSent(info, "chat: PvP: enabled | Griefing protection: enabled | Mob griefing protection: disabled");
            assertSent(info, "chat: Trusted outsiders: Carol");

            // The stand-in keeps no blocks across a restart: put the beacon back where the claim says it stands.
            host.server().overworld().setBlockAndUpdate(new BlockPos(2, 64, 2),
                    com.jalsaza.registry.ModBlocks.CLAIM_BEACON.defaultBlockState());
            // Removal without confirm only warns. The expected text holds a literal backslash and
            // n where the message breaks.
            assertSent(act(host, "Alice", "Alice /team claim remove"),
                    "chat: Deletes claim and beacon permanently.\\nRun /team claim remove confirm to continue.");
            assertSent(act(host, "Alice", "Alice /team claim remove confirm"), "chat: Claim removed.");
            // Confirming the removal also clears the beacon block.
            assertEquals("minecraft:air", block(host, 2, 64, 2));
            assertSent(act(host, "Alice", "Alice /team claim info"), "chat: No team claim. Place a Claim Beacon.");
        } finally {
            host.stop();
        }
    }

    @Test
    void placementRefusalsAndTheMixinRulesForPvpAndMobGriefing(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            host.join("Carol", false);
            host.act("Carol hold thoriumsmp:claim_beacon");
            // Carol has no team, so her beacon is refused.
            assertSent(act(host, "Carol", "Carol place 0 64 0"), "chat: Join a team first.");
            team(host, "Bob", "Blue");
            team(host, "Alice", "Red");
            TeamClaimManager claims = TeamClaimManager.get(host.server());
            host.act("Bob hold thoriumsmp:claim_beacon");
            assertSent(act(host, "Bob", "Bob place 100 64 0"), "chat: Claim created for Blue. Add fuel to activate its protections.");
            host.act("Alice hold thoriumsmp:claim_beacon");
            // 110 lies inside Blue's level-1 claim, which spans x 76 to 124 around center 100.
            assertSent(act(host, "Alice", "Alice place 110 64 0"), "chat: Inside another team's claim.");
            // 160 is 60 blocks from Blue's center, and 24 + 24 + 12 = 60 reaches it, so the
            // spacing rule in the comment below refuses it.
            assertSent(act(host, "Alice", "Alice place 160 64 0"), "chat: Too close to another claim.");
            AdminClaimManager.get(host.server()).createClaim(host.server().overworld(), new BlockPos(1000, 64, 0));
            // 900 is 100 blocks from the admin claim at 1000 and is refused for that reason.
            assertSent(act(host, "Alice", "Alice place 900 64 0"), "chat: Too close to an admin claim.");
            // At x 0 the gap to Blue is 100, larger than 24 + 24 + 12 = 60, so the claim is made.
            assertSent(act(host, "Alice", "Alice place 0 64 0"), "chat: Claim created for Red. Add fuel to activate its protections.");
            assertSent(act(host, "Bob", "Bob /team claim create"), "chat: Your team already has a claim.");

            // Level 3 (radius 64) would reach Blue's claim 100 blocks away: 64 + 24 + 12 >= 100.
            host.act("Alice tp 0 64 3");
            host.act("Alice hold map 16");
            assertSent(act(host, "Alice", "Alice /team claim upgrade"), "chat: Claim upgraded to level 2 (80 x 80 blocks).");
            // Level 2 fits because 40 + 24 + 12 = 76 is below 100. Level 3 is refused for overlap.
            assertSent(act(host, "Alice", "Alice /team claim upgrade"), "chat: Upgrade would overlap another claim.");

            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            // Bob stands inside Alice's claim at 5 5, so the PvP check considers that claim.
            host.act("Bob tp 5 64 5");
            var level = host.server().overworld();
            BlockPos inside = new BlockPos(6, 64, 6);
            assertFalse(claims.blocksPvP(bob, alice), "an unfuelled claim does not protect");
            assertFalse(claims.blocksMobGriefing(level, inside, null));
            host.act("Alice hold coal");
            host.act("Alice use 0 64 0");
            // One coal and one second of ticks activate the claim.
            host.tick(20);
            assertTrue(claims.blocksPvP(bob, alice));
            assertTrue(claims.blocksMobGriefing(level, inside, null));
            assertFalse(claims.blocksMobGriefing(level, inside, bob), "players' explosions are not mob griefing");
            // x 300 is outside Alice's claim, so it is not protected.
            assertFalse(claims.blocksMobGriefing(level, new BlockPos(300, 64, 0), null));
            host.act("Alice /team claim pvp");
            host.act("Alice /team claim mobgriefing");
            // Once Red turns PvP on and mob griefing protection off, neither check blocks.
            assertFalse(claims.blocksPvP(bob, alice));
            assertFalse(claims.blocksMobGriefing(level, inside, null));

            // Only claim managers may break a beacon, and Carol has no team.
            assertSent(act(host, "Carol", "Carol break 0 64 0"), "actionbar: Claim managers only.");
            // Bob leads Blue, so breaking his own beacon removes the claim.
            assertSent(act(host, "Bob", "Bob break 100 64 0"), "chat: Beacon broken. Claim removed.");
            assertEquals("minecraft:air", block(host, 100, 64, 0));
            assertSent(act(host, "Bob", "Bob /team claim info"), "chat: No team claim. Place a Claim Beacon.");
        } finally {
            host.stop();
        }
    }
}
