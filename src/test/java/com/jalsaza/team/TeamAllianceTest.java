/*
 * Checks team alliances through TeamManager's string results, team commands and the alliance
 * screen of the /team menu. Each call returns the text shown to the player, so the tests compare
 * that text directly. assertSent checks a line a player received. The rules shown are: only a team
 * owner may request, one alliance per team, no duplicate or crossing requests, and an alliance
 * that ends when a team disbands.
 */
package com.jalsaza.team;

import static com.jalsaza.team.TeamTestRuns.assertSent;
import static com.jalsaza.team.TeamTestRuns.createOnScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

/** Alliances between teams, by command and on the alliances screen. */
class TeamAllianceTest {
    @Test
    void redAsksBlueAndTheyAllyByCommandAndScreen(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            createOnScreen(host, "Red", 0);
            // Blue is created through the manager directly, so Bob owns it without opening a
            // screen.
            assertEquals("Created team Blue.", TeamManager.get(server).createTeam(bob, "Blue", "blue"));

            host.act("Alice /team alliance invite Blue");
            // The request reaches Blue's owner with accept and decline links.
            assertSent(host, "Bob", "chat: [Red] requested an alliance. [ACCEPT] [DECLINE]");
            host.act("Bob /team alliance");
            assertSent(host, "Bob", "chat: Allies: none. Incoming requests: Red. Outgoing requests: none.");
            host.act("Bob /team alliance decline Red");
            assertSent(host, "Alice", "chat: Blue declined your alliance request.");
            host.act("Alice /team alliance invite Blue");
            host.act("Alice /team alliance cancel Blue");
            assertSent(host, "Bob", "chat: Red cancelled its alliance request.");
            // "ally" works as an alias of "alliance".
            host.act("Alice /team ally invite Blue");
            host.act("Bob /team alliance accept Red");
            assertSent(host, "Alice", "chat: Blue and Red are now allied.");
            host.act("Alice /team alliance");
            assertSent(host, "Alice", "chat: Allies: Blue. Incoming requests: none. Outgoing requests: none.");

            // Alliances screen (owner): team box, request, then one row per alliance: name, end.
            host.act("Alice /team");
            // Slot 7 on the dashboard opens the alliance screen; the first alliance row's name
            // button, in slot 2, shows the team name and status separated by two spaces.
            host.act("Alice click 7");
            assertSent(host, "Alice", "2:Button \"Blue  Allied\"");
            // Clicking the name opens a menu for Blue with the listed item slots.
            host.act("Alice click 2");
            assertSent(host, "Alice", "menu: Blue slots: 4=minecraft:name_tag x1 8=minecraft:arrow x1 13=minecraft:player_head x1");
            host.act("Alice close");
            // The team menu is reopened because the Blue menu replaced it.
            host.act("Alice /team");
            host.act("Alice click 7");
            // Slot 3 ends the alliance in the first row, and slot 0 confirms.
            host.act("Alice click 3");
            host.act("Alice click 0");
            assertSent(host, "Alice", "feedback=Ended the alliance with Blue.");
            assertSent(host, "Bob", "chat: The alliance between Red and Blue has ended.");
            host.act("Alice click 7");
            // Field 0 takes the team name and slot 1 sends the request.
            host.act("Alice type 0 Blue");
            host.act("Alice click 1");
            assertSent(host, "Alice", "feedback=Sent an alliance request to Blue.");
            host.act("Alice click 7");
            // A pending request takes the row, and slot 3 on it now cancels the request.
            assertSent(host, "Alice", "2:Button \"Blue  Request sent\"");
            host.act("Alice click 3");
            assertSent(host, "Alice", "feedback=Cancelled the alliance request to Blue.");
        } finally {
            host.stop();
        }
    }

    @Test
    void allianceRequestsRefuseOutsidersDoublesAndASecondAlly(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            ServerPlayer dave = host.join("Dave", false);
            TeamManager teams = TeamManager.get(server);
            teams.createTeam(alice, "Red", "red");
            teams.createTeam(bob, "Blue", "blue");
            teams.createTeam(carol, "Green", "green");

            // Dave has no team, so he is refused as not being an owner.
            assertEquals("Team owner only.", teams.requestAlliance(dave, "Blue"));
            assertEquals("That team could not be found.", teams.requestAlliance(alice, "Purple"));
            // "red" still matches Red, so the name lookup ignores case.
            assertEquals("Your team cannot ally with itself.", teams.requestAlliance(alice, "red"));
            assertEquals("Sent an alliance request to Blue.", teams.requestAlliance(alice, "Blue"));
            assertEquals("Request already sent to Blue.", teams.requestAlliance(alice, "Blue"));
            // Blue cannot send a crossing request while Red's request to it is open.
            assertEquals("Red already invited your team. Accept it instead.", teams.requestAlliance(bob, "Red"));
            // Alice cannot accept her own outgoing request, since only Blue holds it as incoming.
            assertEquals("Request no longer available.", teams.acceptAlliance(alice, "Blue"));
            assertEquals("Sent an alliance request to Blue.", teams.requestAlliance(carol, "Blue"));
            assertEquals("Alliance formed with Red.", teams.acceptAlliance(bob, "Red"));

            // One alliance per team: Green's open request to Blue can no longer be taken up.
            assertEquals("A team already has its one alliance.", teams.acceptAlliance(bob, "Green"));
            // The refused accept also removed Green's request.
            assertEquals("Request no longer available.", teams.acceptAlliance(bob, "Green"));
            // Green asking Red is refused because Red is already allied, and Red asking Green is
            // refused by its own limit; the wording differs by side.
            assertEquals("Red already has its one allowed alliance.", teams.requestAlliance(carol, "Red"));
            assertEquals("Alliance limit: 1 per team.", teams.requestAlliance(alice, "Green"));
            assertEquals("Red and Blue are already allied.", teams.requestAlliance(alice, "Blue"));
            // Removal is refused for a team that is not an ally.
            assertEquals("Your team is not allied with that team.", teams.removeAlliance(alice, "Green"));
            assertEquals("You are not in a team.", teams.allianceSummary(dave));

            // Disbanding Blue ends its alliance.
            assertEquals("Disbanded Blue.", teams.disbandTeam(bob));
            // Red's alliance and any requests are gone after Blue disbands.
            assertEquals("Allies: none. Incoming requests: none. Outgoing requests: none.", teams.allianceSummary(alice));
        } finally {
            host.stop();
        }
    }
}
