/*
 * Checks the client mod check end to end through StandInHost. A client without the mod is kicked
 * after the handshake time, and reported mod lists with banned, empty or unapproved entries are
 * kicked with a reason. Operators grant and revoke Flashback approval by command. Approvals are
 * read back from the saved security file and after a restart on the same world folder.
 */
package com.jalsaza.admin;

import static com.jalsaza.admin.AdminRuns.run;
import static com.jalsaza.admin.AdminRuns.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.network.payload.ClientModListC2SPayload;
import com.jalsaza.network.payload.ClientModListC2SPayload.ModEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.players.NameAndId;
import standin.StandInHost;

/** The client mod check: the mod's client reports its mods; missing, empty and banned reports are kicked; Flashback approvals. */
class ClientModCheckTest {
    /**
     * Every kick line begins with this title; the reason follows after the escaped line break.
     */
    private static final String KICK = "kicked: Thorium Nexus client security\\n";

    /**
     * Delivers a mod list as if sent by the player's client, then flushes so the kick or reply is
     * recorded before the assertions.
     */
    private static void report(StandInHost host, String player, ModEntry... mods) {
        ServerPlayNetworking.receive(host.player(player), host.server(), new ClientModListC2SPayload(List.of(mods)));
        host.flush();
    }

    @Test
    void modClientStaysPlainClientIsKickedAfterTheHandshakeTime(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            // Alice's client answers the handshake with its mod list, while Carol joins as a plain
            // client.
            run(host, "join Alice op", "join Carol", "tick 299");
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("client sends: thoriumsmp:client_mod_list ")));
            assertEquals("joined (plain client)", host.sentTo("Carol").getLast());
            // Carol is still connected after 299 ticks and is kicked after two more, so the
            // deadline falls between them.
            run(host, "tick 2");
            assertEquals(KICK + "Install the matching Thorium Nexus client mod.", host.sentTo("Carol").getLast());
            assertTrue(host.sentTo("Alice").stream().noneMatch(line -> line.startsWith("kicked")));

            run(host, "Alice /admin flashback allow Carol", "Alice /admin flashback list");
            assertTrue(host.sentTo("Alice").getLast().startsWith("chat: Approved Flashback recorders: Carol ("), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
        // Read after stop, so the approval has to be in the saved file.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_mod_security.json")).contains("\"Carol\""));
    }

    @Test
    void reportsAreAuditedAndRecorderApprovalsKept(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        ModEntry fabric = new ModEntry("fabric-api", "Fabric API", "1.0.0");
        ModEntry flashback = new ModEntry("flashback", "Flashback", "0.30");
        try {
            run(host, "join Alice op", "join Bob", "join Carol", "join Dave", "join Erin", "join Finn");
            report(host, "Bob", fabric, new ModEntry("wurst", "Wurst Client", "7.0"));
            assertEquals(KICK + "Wurst is not allowed on Thorium Nexus.", host.sentTo("Bob").getLast());
            // Neither this id nor this name is one of the exact banned ids, yet the report is
            // still kicked as X Ray.
            report(host, "Carol", new ModEntry("my-xray-pack", "Cool X-Ray", "1"));
            assertEquals(KICK + "X Ray is not allowed on Thorium Nexus.", host.sentTo("Carol").getLast());
            report(host, "Dave");
            assertEquals(KICK + "The client mod report was empty.", host.sentTo("Dave").getLast());
            report(host, "Erin", fabric, flashback);
            assertEquals(KICK + "Flashback requires creator approval.", host.sentTo("Erin").getLast());

            // Revoking Gus fails because Gus holds no approval, and "not.a.name" is not accepted
            // as a player name or UUID.
            run(host, "Alice /admin flashback allow Finn", "Alice /admin flashback revoke Gus", "Alice /admin flashback allow not.a.name");
            assertEquals(List.of("chat: Flashback recording approved for Finn (" + host.player("Finn").getUUID() + ").",
                    "failure: Player not approved for Flashback.", "failure: Player not found. Use an exact name or UUID."),
                    host.sentTo("Alice").subList(host.sentTo("Alice").size() - 3, host.sentTo("Alice").size()));
            report(host, "Finn", fabric, flashback);
            // After an approved Flashback report, 400 ticks pass without a kick for Finn.
            run(host, "tick 400");
            assertEquals("joined (plain client)", host.sentTo("Finn").getLast());
        } finally {
            host.stop();
        }
        host = start(dir);
        try {
            run(host, "join Alice op", "Alice /admin flashback list", "Alice /admin flashback revoke finn", "Alice /admin flashback list");
            List<String> sent = host.sentTo("Alice");
            // After the restart Finn is listed under NameAndId.offlineId("Finn"), and the revoke
            // typed as "finn" still matches, so names compare without case.
            assertEquals(List.of("chat: Approved Flashback recorders: Finn (" + NameAndId.offlineId("Finn") + ")",
                    "chat: Flashback recording approval removed for finn.", "chat: No approved Flashback recorders."), sent.subList(sent.size() - 3, sent.size()));
            // With the check switched off, a plain client is no longer kicked.
            AdminState.get(host.server()).toggle(ServerFeature.CLIENT_MOD_SECURITY);
            run(host, "join Carol", "tick 400");
            assertEquals("joined (plain client)", host.sentTo("Carol").getLast());
        } finally {
            host.stop();
        }
    }
}
