/*
 * Drives team life through the /team dashboard screens, team commands and TeamManager's string
 * results, then checks what each player received and what was saved to
 * world/thoriumsmp_teams.json. Screen actions are clicks on slot numbers and typing into numbered
 * fields, and a confirm step at slot 0 follows destructive actions. The tests cover roles,
 * invites, the member limit from AdminState, the TEAMS feature switch, the checks that mixins
 * call, and the finale's solo rule. Each test stops its host in finally.
 */
package com.jalsaza.team;

import static com.jalsaza.team.TeamTestRuns.assertNotSent;
import static com.jalsaza.team.TeamTestRuns.assertSent;
import static com.jalsaza.team.TeamTestRuns.createOnScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.FinaleState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

/** The /team dashboard and team life. */
class TeamLifeTest {
    @Test
    void dashboardRunsTeamLifeFromCreateToDisband(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            host.join("Carol", false);
            // Creates Red through the screen with colour index 0, inviting Bob and Carol.
            createOnScreen(host, "Red", 0, "Bob", "Carol");
            assertSent(host, "Alice", "feedback=Created team Red.");
            assertSent(host, "Alice", "screen: Red |");
            assertSent(host, "Bob", "chat: Alice invited you to join Red [JOIN] [DENY]");
            host.act("Bob /team join Red");
            // Without a team name, Carol joins through her only open invite.
            host.act("Carol /team join");
            assertSent(host, "Alice", "chat: [Red] Carol joined the team.");

            // Members screen: rows Alice | Bob, promote, transfer, kick | Carol, promote, transfer, kick.
            host.act("Alice /team");
            host.act("Alice click 6");
            // The rows are Alice in 0 to 4 and Carol in 5 to 9, with Bob in between; slot 2 is
            // Bob's promote, and the same slot clicked again demotes him.
            host.act("Alice click 2");
            assertSent(host, "Alice", "feedback=Promoted Bob.");
            host.act("Alice click 6");
            host.act("Alice click 2");
            assertSent(host, "Alice", "feedback=Demoted Bob.");
            host.act("Alice click 6");
            // Slot 8 is Carol's kick, and slot 0 confirms it.
            host.act("Alice click 8");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=Removed Carol from the team.");
            assertSent(host, "Carol", "chat: You were removed from team Red.");

            // Settings screen: rename, colour, base, friendly fire.
            host.act("Alice click 8");
            // Field 0 takes the new name and slot 1 applies it.
            host.act("Alice type 0 Crimson");
            host.act("Alice click 1");
            assertSent(host, "Bob", "chat: Red is now [Crimson].");
            host.act("Alice click 8");
            // Slot 2 opens the colour choice, and slot 3 in it is Gold.
            host.act("Alice click 2");
            host.act("Alice click 3");
            assertSent(host, "Alice", "feedback=Team colour changed to Gold.");
            host.act("Alice click 8");
            // The base is set to Alice's current position, 0, 64, 0.
            host.act("Alice click 4");
            assertSent(host, "Alice", "feedback=Team base set to 0, 64, 0.");
            host.act("Alice click 8");
            host.act("Alice click 5");
            assertSent(host, "Alice", "feedback=Friendly fire is now enabled.");

            host.act("Bob /tc hello");
            host.act("Bob /team coords");
            assertSent(host, "Alice", "chat: [Crimson] Bob: hello");
            assertSent(host, "Alice", "chat: [Crimson] Bob: My coordinates: 0, 64, 0 in minecraft:overworld");
            // Carol was kicked, so team chat no longer reaches her.
            assertNotSent(host, "Carol", "Bob: hello");

            // Transfer from the members screen, then leave from the dashboard as officer.
            host.act("Alice click 6");
            // Slot 3 is Bob's transfer, and slot 0 confirms it.
            host.act("Alice click 3");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=Transferred team ownership to Bob.");
            // Alice is no longer owner, so dashboard slot 8 leaves the team instead of opening
            // settings.
            host.act("Alice click 8");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=You left Crimson.");
            assertSent(host, "Bob", "chat: [Crimson] Alice left the team.");

            createOnScreen(host, "Solo", 0);
            // Slot 9 disbands the new team Solo, and slot 0 confirms.
            host.act("Alice click 9");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=Disbanded Solo.");
            assertSent(host, "Alice", "team=null]");

            // A pending invite shows on the dashboard of a player without a team: create | join, decline | done.
            assertEquals("Invited Alice.", TeamManager.get(host.server()).invitePlayer(host.player("Bob"), "Alice"));
            host.act("Alice /team");
            host.act("Alice click 1");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=Joined Crimson.");
        } finally {
            host.stop();
        }
        // Read after stop: the saved file keeps the final name, colour and friendly fire, and
        // drops the disbanded Solo.
        String saved = Files.readString(dir.resolve("world/thoriumsmp_teams.json"));
        assertTrue(saved.contains("\"name\": \"Crimson\"") && saved.contains("\"color\": \"gold\"")
                && saved.contains("\"friendlyFire\": true") && !saved.contains("Solo"), saved);
    }

    @Test
    void namesRolesInvitesAndTheMemberLimitRefuse(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            ServerPlayer dave = host.join("Dave", false);
            TeamManager teams = TeamManager.get(server);
            assertEquals(4, AdminState.get(server).teamMemberLimit());
            // Lowers the limit from 4 by 2, to 2.
            assertEquals(2, AdminState.get(server).adjustTeamMemberLimit(-2));

            // "ab" has 2 characters, below the 3 minimum; the screen then goes back, takes Red and
            // creates it with slot 2.
            createOnScreen(host, "ab", 0);
            assertSent(host, "Alice", "feedback=Name: 3 to 16 characters.");
            host.act("Alice click 0");
            host.act("Alice type 0 Red");
            host.act("Alice click 2");
            // Leading and trailing spaces are trimmed and case is ignored, so "  rED " clashes
            // with Red.
            assertEquals("That team name is already taken.", teams.createTeam(bob, "  rED ", "blue"));
            assertEquals("That team colour is invalid.", teams.createTeam(bob, "Blue", "pink"));
            assertEquals("You are already in a team.", teams.createTeam(alice, "Other", "blue"));
            // The rename command gives the same length message as the screen.
            host.act("Alice /team rename R!");
            assertSent(host, "Alice", "chat: Name: 3 to 16 characters.");

            assertEquals("You cannot invite yourself.", teams.invitePlayer(alice, "Alice"));
            // "Nobody" is not an online player.
            assertEquals("Player must be online.", teams.invitePlayer(alice, "Nobody"));
            assertEquals("Invited Bob.", teams.invitePlayer(alice, "Bob"));
            assertEquals("Bob already has an invite.", teams.invitePlayer(alice, "Bob"));
            assertEquals("Invited Carol.", teams.invitePlayer(alice, "Carol"));
            // Dave holds no invite, so a join without a name is refused.
            host.act("Dave /team join");
            assertSent(host, "Dave", "chat: You do not have a team invite.");
            host.act("Bob /team join Red");
            // The team is now full (2/2): the open invite to Carol is dropped, new ones are refused.
            host.act("Carol /team join Red");
            assertSent(host, "Carol", "chat: That invite is no longer available.");
            assertEquals("Your team is full (2/2 players).", teams.invitePlayer(alice, "Dave"));

            host.act("Bob /team rename Blue");
            assertSent(host, "Bob", "chat: Only the team owner can rename the team.");
            // Bob is still a plain member here; after his promotion below he may kick, but not the
            // owner.
            assertEquals("You cannot kick members.", teams.kickMember(bob, "Alice"));
            assertEquals("Team owner only.", teams.changeMemberRole(bob, "Bob", true));
            assertEquals("Promoted Bob.", teams.changeMemberRole(alice, "Bob", true));
            assertEquals("That member already has the requested role.", teams.changeMemberRole(alice, "Bob", true));
            assertEquals("That team member cannot be kicked.", teams.kickMember(bob, "Alice"));
            // The owner has to disband the team, not leave it.
            assertEquals("Owners must disband, not leave.", teams.leaveTeam(alice));
            assertEquals("Only the team owner can disband the team.", teams.disbandTeam(bob));
            assertEquals("You already own this team.", teams.transferOwnership(alice, "Alice"));
            // Carol never joined, so she cannot receive ownership.
            assertEquals("That team member could not be found.", teams.transferOwnership(alice, "Carol"));

            host.act("Carol /tc hi");
            assertSent(host, "Carol", "chat: You are not in a team.");
            // The first toggle turns teams off, and the second restores them.
            AdminState.get(server).toggle(ServerFeature.TEAMS);
            host.act("Bob /team coords");
            assertSent(host, "Bob", "failure: The team system is currently disabled.");
            assertNotSent(host, "Alice", "My coordinates");
            AdminState.get(server).toggle(ServerFeature.TEAMS);
        } finally {
            host.stop();
        }
    }

    /** The rules the game's mixins call: friendly fire on hits, the public chat prefix, and the /team redirect. */
    @Test
    void friendlyFireChatPrefixAndTeamRedirect(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            createOnScreen(host, "Red", 0, "Bob");
            host.act("Bob /team join Red");
            TeamManager teams = TeamManager.get(server);

            // While friendly fire is off, a hit between teammates is blocked and a hit on Carol,
            // who has no team, is not.
            assertTrue(teams.blocksFriendlyFire(bob, alice));
            assertFalse(teams.blocksFriendlyFire(bob, carol));
            assertEquals("Friendly fire is now enabled.", teams.toggleFriendlyFire(alice));
            assertFalse(teams.blocksFriendlyFire(bob, alice));

            Component plain = Component.literal("Carol");
            // A player without a team gets back the very same component instance.
            assertTrue(teams.publicChatName(carol, plain) == plain);
            assertTrue(teams.publicChatName(bob, Component.literal("Bob")).getString().contains("Red"),
                    () -> teams.publicChatName(bob, Component.literal("Bob")).getString());

            // Bob is no operator: the mixin hands "/team ..." to the mod's /teams root.
            assertTrue(TeamCommands.redirectVanillaTeamRoot(bob, "/team coords"));
            // flush processes the redirected command before the chat check.
            host.flush();
            assertSent(host, "Alice", "chat: [Red] Bob: My coordinates:");
            // Only commands with the team root are redirected.
            assertFalse(TeamCommands.redirectVanillaTeamRoot(bob, "teammsg hi"));
            host.act("Bob /teams chat over here");
            assertSent(host, "Alice", "chat: [Red] Bob: over here");
        } finally {
            host.stop();
        }
    }

    @Test
    void finaleParticipantsCannotFormOrJoinTeamsOnceTeamsPlaySolo(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            createOnScreen(host, "Red", 0, "Bob");
            FinaleManager finale = FinaleManager.get(server);
            // Bob is registered for the finale and the state is set directly on its data.
            finale.register(bob);
            finale.data().state = FinaleState.FINAL_RESTOCK;
            host.act("Bob /team join Red");
            assertSent(host, "Bob", "chat: Teams cannot be formed: the finale is played solo.");
            assertEquals("Teams cannot be formed: the finale is played solo.", TeamManager.get(server).createTeam(bob, "Blue", "blue"));
            // Before the final restock the teams still stand.
            finale.data().state = FinaleState.DOMAIN_RESTOCK;
            host.act("Bob /team join Red");
            assertSent(host, "Alice", "chat: [Red] Bob joined the team.");
        } finally {
            host.stop();
        }
    }
}
