/*
 * Drives a StandInHost server through scripted player actions to check the team storage chest and
 * the team profile menu, then restarts on the same world folder to see what persists. Each test
 * starts a host on a fresh temporary world. It sets up teams through the create screen in
 * TeamTestRuns and through direct TeamManager calls, then asserts on the lines the host recorded
 * as sent to each player. The host is stopped in a finally block, so a failed check still shuts
 * the server down. The third test needs a second host to read back what the first one left in the
 * shared world folder.
 */
package com.jalsaza.team;

import static com.jalsaza.team.TeamTestRuns.assertSent;
import static com.jalsaza.team.TeamTestRuns.createOnScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.admin.ServerFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import standin.StandInHost;

/** The shared team storage and the team profile menu; and what a new start keeps. */
class TeamStorageProfileTest {
    @Test
    void membersShareTheStorageChestAndInspectTheProfile(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            createOnScreen(host, "Red", 0, "Bob");
            host.act("Bob /team join Red");
            // Carol founds Blue and asks Red for an alliance; Alice, who created Red, accepts, so
            // Red and Blue are allies when the profile menu is browsed below.
            TeamManager.get(server).createTeam(carol, "Blue", "blue");
            TeamManager.get(server).requestAlliance(carol, "Red");
            TeamManager.get(server).acceptAlliance(host.player("Alice"), "Blue");

            host.act("Alice hold diamond 5");
            // With five diamonds in hand, this dashboard click opens the storage chest; the held
            // stack shows at slot 45, past the storage slots that start at 0.
            host.act("Alice click 4");
            assertInstanceOf(TeamStorageMenu.class, host.player("Alice").containerMenu);
            assertSent(host, "Alice", "slots: 45=minecraft:diamond x5");
            // Picking up slot 45 and dropping it on slot 0 moves the diamonds out of Alice's
            // inventory into storage slot 0.
            host.act("Alice slot 45");
            host.act("Alice slot 0");
            assertSent(host, "Alice", "slots: 0=minecraft:diamond x5");
            host.act("Alice close");

            // Bob opens the chest by command and finds Alice's diamonds in slot 0, which shows
            // both members reach the same storage.
            host.act("Bob /team storage");
            assertSent(host, "Bob", "slots: 0=minecraft:diamond x5");
            // Moving slot 0 to slot 30 takes the stack back into Bob's own inventory, so he ends
            // with all five diamonds.
            host.act("Bob slot 0");
            host.act("Bob slot 30");
            host.act("Bob close");
            assertEquals(5, bob.getInventory().countItem(Items.DIAMOND));

            host.act("Alice /team inspect Red");
            assertInstanceOf(TeamProfileMenu.class, host.player("Alice").containerMenu);
            // Red's profile shows one player head for each of its two members at slots 12 and 13,
            // plus a name tag at 4 and an arrow at 8.
            assertSent(host, "Alice", "menu: Red slots: 4=minecraft:name_tag x1 8=minecraft:arrow x1 12=minecraft:player_head x1 13=minecraft:player_head x1");
            host.act("Alice slot 13");
            // The arrow at slot 8 leads to the ally Blue, whose page has an arrow at slot 0, an
            // ender eye at 4 and one head for its single member; that slot 0 arrow returns to Red.
            host.act("Alice slot 8");
            assertSent(host, "Alice", "menu: Blue slots: 0=minecraft:arrow x1 4=minecraft:ender_eye x1 13=minecraft:player_head x1");
            host.act("Alice slot 0");
            assertSent(host, "Alice", "menu: Red slots: 4=minecraft:name_tag x1");
            // Clicking the head at slot 13 earlier must not leave a head in Alice's inventory, so
            // profile icons can't be taken out.
            assertTrue(host.player("Alice").getInventory().countItem(Items.PLAYER_HEAD) == 0);
        } finally {
            host.stop();
        }
    }

    @Test
    void storageRefusesOutsidersDisabledFeatureAndCombatAndGoesWithTheTeam(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            createOnScreen(host, "Red", 0, "Bob");
            host.act("Bob /team join Red");
            // Closes the screen Alice still has open from the create flow before the refusal
            // checks begin.
            host.act("Alice close");

            // Carol belongs to no team, so storage is refused; the inspect names a team that was
            // never created.
            host.act("Carol /team storage");
            assertSent(host, "Carol", "chat: Join a team first.");
            host.act("Carol /team inspect Purple");
            assertSent(host, "Carol", "chat: That team could not be found.");
            // toggle flips the feature each time, so the second call switches Team Storage back on
            // before the kick and combat checks.
            AdminState.get(server).toggle(ServerFeature.TEAM_STORAGE);
            host.act("Bob /team storage");
            assertSent(host, "Bob", "failure: Team Storage is currently disabled.");
            AdminState.get(server).toggle(ServerFeature.TEAM_STORAGE);

            // A member who is kicked loses the open chest on the next tick.
            host.act("Bob /team storage");
            TeamManager.get(server).kickMember(alice, "Bob");
            host.act("tick");
            assertFalse(bob.containerMenu instanceof TeamStorageMenu);

            // PvP combat closes the chest and locks it for a while (the combat mixin calls tagPlayers).
            host.act("Alice /team storage");
            CombatTagManager.tagPlayers(carol, alice);
            host.flush();
            assertFalse(alice.containerMenu instanceof TeamStorageMenu);
            assertSent(host, "Alice", "actionbar: Team Storage closed. In combat.");
            host.act("Alice /team storage");
            // Only the tail of the refusal is matched, so the exact number of seconds left doesn't
            // matter.
            assertSent(host, "Alice", "more seconds after PvP combat.");
            // Without clearing the tags, the combat lock from tagPlayers would still refuse
            // Alice's next storage open below.
            CombatTagManager.clearAll(server);

            host.act("Alice hold diamond 3");
            host.act("Alice /team storage");
            // A shift-click on slot 45 sends the three held diamonds straight into the chest; the
            // 100 ticks after closing come before the storage file is read.
            host.act("Alice slot 45 shift");
            host.act("Alice close");
            host.act("tick 100");
            assertTrue(Files.readString(dir.resolve("world/thoriumsmp_team_storage.json")).contains("minecraft:diamond"));
            // Disbanding Red also takes its storage out of the same file, so the diamonds are gone
            // from it with no further ticks.
            assertEquals("Disbanded Red.", TeamManager.get(server).disbandTeam(alice));
            assertFalse(Files.readString(dir.resolve("world/thoriumsmp_team_storage.json")).contains("minecraft:diamond"));
        } finally {
            host.stop();
        }
    }

    @Test
    void teamsRolesInvitesAlliancesAndStorageSurviveANewStart(@TempDir Path dir) throws Exception {
        // Both hosts use this one folder, and the second host starts only after the first has
        // stopped.
        Path world = dir.resolve("world");
        StandInHost first = new StandInHost(null);
        MinecraftServer server = first.start(world);
        try {
            first.join("Alice", true);
            ServerPlayer bob = first.join("Bob", false);
            first.join("Carol", false);
            ServerPlayer dave = first.join("Dave", false);
            // Carol is invited here but only joins after the restart, so her pending invite must
            // outlast the stop.
            createOnScreen(first, "Red", 0, "Bob", "Carol");
            first.act("Bob /team join Red");
            first.act("Alice /team");
            // After this click sequence Bob is an officer, as checked before the stop; the second
            // run also expects Red to report a base and friendly fire, which must survive the
            // restart.
            first.act("Alice click 6");
            first.act("Alice click 2");
            first.act("Alice click 8");
            first.act("Alice click 4");
            first.act("Alice click 8");
            first.act("Alice click 5");
            TeamManager.get(server).createTeam(dave, "Blue", "blue");
            // Red invites Blue by command and Dave, Blue's founder, accepts.
            first.act("Alice /team alliance invite Blue");
            first.act("Dave /team alliance accept Red");
            first.act("Alice close");
            first.act("Alice hold diamond 5");
            first.act("Alice /team storage");
            // The diamonds go to storage slot 3 this time, the slot the second run reads back.
            first.act("Alice slot 45");
            first.act("Alice slot 3");
            assertEquals(TeamRole.OFFICER, TeamManager.get(server).membershipOf(bob.getUUID()).orElseThrow().role());
        } finally {
            first.stop();
        }

        StandInHost second = new StandInHost(null);
        server = second.start(world);
        try {
            second.join("Alice", true);
            ServerPlayer bob = second.join("Bob", false);
            second.join("Carol", false);
            second.join("Dave", false);
            TeamManager teams = TeamManager.get(server);
            assertEquals(TeamRole.OFFICER, teams.membershipOf(bob.getUUID()).orElseThrow().role());
            second.act("Alice /team alliance");
            // The accepted alliance shows under Allies and leaves no incoming or outgoing request
            // behind.
            assertSent(second, "Alice", "chat: Allies: Blue. Incoming requests: none. Outgoing requests: none.");
            second.act("Alice /team");
            assertSent(second, "Alice", "feedback=, teamMemberLimit=4");
            // The team view is taken from createPayload so its flags can be checked as booleans;
            // the view's toString is shown if the check fails.
            var view = teams.createPayload(second.player("Alice"), "").team();
            assertTrue(view.hasBase() && view.friendlyFire(), view::toString);
            second.act("Alice close");
            second.act("Alice /team storage");
            assertSent(second, "Alice", "slots: 3=minecraft:diamond x5");
            // Carol accepts the invite she got before the restart.
            second.act("Carol /team join Red");
            assertSent(second, "Carol", "chat: Joined Red.");
        } finally {
            second.stop();
        }
    }
}
