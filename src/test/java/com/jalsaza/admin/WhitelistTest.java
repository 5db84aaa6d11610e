/*
 * Exercises the admin whitelist screen and the whitelist service through a host. Each check reads
 * the panel payload Alice receives, the whitelist and ban files in the run folder, or the live
 * lists. The first test adds, removes and bans by clicking and typing into screen widgets, and
 * covers an invalid name, an unknown name and a repeat add. Names that are not online are answered
 * on a later tick, so awaitList keeps ticking until the expected feedback arrives. The second test
 * seeds entries and player files with set ages, runs the inactive cleanup, then calls the service
 * directly and sends a self-ban action.
 */
package com.jalsaza.admin;

import static com.jalsaza.admin.AdminRuns.last;
import static com.jalsaza.admin.AdminRuns.run;
import static com.jalsaza.admin.AdminRuns.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.time.Instant;

import com.jalsaza.network.payload.AdminActionC2SPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;
import standin.StandInHost;

/** The whitelist screen: add, remove, ban, remove inactive. */
class WhitelistTest {
    /**
     * This is the start of every whitelist panel payload line sent to Alice; the checks take the
     * newest such line and match its fields.
     */
    private static final String LIST = "payload: thoriumsmp:whitelist_panel WhitelistS2CPayload[";

    @Test
    void whitelistScreenAddsRemovesAndBans(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            // Whitelist screen widgets: 0 name box, 2 Add, then per player a name button (remove) and a Ban button.
            run(host, "join Alice op", "join Bob", "Alice /admin", "Alice click 3", "Alice type 0 Bob", "Alice click 2");
            // The added name is written to whitelist.json in the run folder straight away.
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=Added Bob to the whitelist.]"), host.sentTo("Alice")::toString);
            assertTrue(Files.readString(dir.resolve("whitelist.json")).contains("\"Bob\""));

            // After the removal the entry list is empty and removedCount is -1; the cleanup in the
            // next test sets it to 1.
            run(host, "Alice click Bob", "Alice click 0");
            assertTrue(last(host, "Alice", LIST).startsWith(LIST + "entries=[], removedCount=-1, feedback=Removed Bob from the whitelist."));
            assertFalse(Files.readString(dir.resolve("whitelist.json")).contains("\"Bob\""));

            // Bob is added back, then Alice clicks widget 4, which is his row's Ban button by the
            // layout above, and confirms with 0; Bob is online, so he is also kicked.
            run(host, "Alice type 0 Bob", "Alice click 2", "Alice click 4", "Alice click 0");
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=Banned Bob.]"));
            assertTrue(Files.readString(dir.resolve("banned-players.json")).contains("\"Bob\""));
            assertTrue(host.sentTo("Bob").getLast().startsWith("kicked: "));

            // A name with a space and a '!' is refused at once, with no lookup.
            run(host, "Alice type 0 bad name!", "Alice click 2");
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=Invalid player name.]"));
            // A name not online is looked up off the server thread; the answer comes on a later tick.
            run(host, "Alice type 0 Zed", "Alice click 2");
            awaitList(host, "Zed");
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=Could not find player Zed.]"), host.sentTo("Alice")::toString);
            // Once Zed has joined and left, the same lookup finds him and the add succeeds.
            run(host, "join Zed", "leave Zed", "Alice type 0 Zed", "Alice click 2");
            awaitList(host, "Added Zed");
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=Added Zed to the whitelist.]"), host.sentTo("Alice")::toString);
            // The lower-case repeat is caught as a duplicate, and the feedback echoes the name as
            // it was typed.
            run(host, "Alice type 0 zed", "Alice click 2");
            assertTrue(last(host, "Alice", LIST).endsWith("feedback=zed is already whitelisted.]"), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
    }

    @Test
    void banRefusalsAndInactiveCleanupByPlayerFileAge(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op");
            UserWhiteList whitelist = host.server().getPlayerList().getWhiteList();
            // The UUIDs are offline UUIDs built from the names, so the .dat files written below
            // match the whitelist entries.
            NameAndId old = new NameAndId(NameAndId.offlineId("Olaf"), "Olaf");
            NameAndId recent = new NameAndId(NameAndId.offlineId("Rita"), "Rita");
            NameAndId never = new NameAndId(NameAndId.offlineId("Nina"), "Nina");
            whitelist.add(new UserWhiteListEntry(old));
            whitelist.add(new UserWhiteListEntry(recent));
            whitelist.add(new UserWhiteListEntry(never));
            whitelist.add(new UserWhiteListEntry(host.player("Alice").nameAndId()));
            Path players = dir.resolve("world/players/data");
            Files.createDirectories(players);
            // Olaf's empty player file is dated 13 days back and Rita's 11 days back; Nina has no
            // file at all.
            Files.write(players.resolve(old.id() + ".dat"), new byte[0]);
            Files.setLastModifiedTime(players.resolve(old.id() + ".dat"), FileTime.from(Instant.now().minus(Duration.ofDays(13))));
            Files.write(players.resolve(recent.id() + ".dat"), new byte[0]);
            Files.setLastModifiedTime(players.resolve(recent.id() + ".dat"), FileTime.from(Instant.now().minus(Duration.ofDays(11))));

            // Cleanup (widget after the rows and paging) asks first; only the player unseen for over 12 days goes.
            run(host, "Alice /admin", "Alice click 3", "Alice click Clean up", "Alice click 0");
            // Only Olaf is past the 12-day line, so the count is 1; Nina has no file and is kept.
            assertTrue(last(host, "Alice", LIST).contains("removedCount=1, "));
            // The text view reports the same cleanup result as a sentence.
            run(host, "Alice text");
            assertTrue(last(host, "Alice", "text: ").contains("Removed 1 inactive whitelist entries."), host.sentTo("Alice")::toString);
            assertFalse(whitelist.isWhiteListed(old));
            assertTrue(whitelist.isWhiteListed(recent) && whitelist.isWhiteListed(never));

            // An unknown name fails; "rita" bans Rita whatever its case; a second ban returns
            // false; and Olaf, already removed by the cleanup, cannot be removed again.
            assertFalse(WhitelistService.banPlayer(host.server(), "Nobody", "Alice"));
            assertTrue(WhitelistService.banPlayer(host.server(), "rita", "Alice"));
            assertFalse(WhitelistService.banPlayer(host.server(), "Rita", "Alice"));
            assertFalse(WhitelistService.removePlayer(host.server(), "Olaf"));
            // The action goes out as a client payload and host.flush delivers it; Alice's own name
            // in lower case is still refused as a self-ban.
            ClientPlayNetworking.send(new AdminActionC2SPayload("ban_player", "alice"));
            host.flush();
            run(host, "Alice text");
            assertTrue(last(host, "Alice", "text: ").contains("You cannot ban yourself here."), host.sentTo("Alice")::toString);
            // Rita's ban is the only one, so the self-ban added nothing.
            assertEquals(1, host.server().getPlayerList().getBans().getEntries().size());
        } finally {
            host.stop();
        }
    }

    /**
     * Ticks up to 200 times, sleeping 5 ms before each tick, about one second plus tick time,
     * until the newest panel line contains text. On timeout it returns quietly and leaves the next
     * assertion to fail.
     */
    private static void awaitList(StandInHost host, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !last(host, "Alice", LIST).contains(text); i++) {
            Thread.sleep(5);
            run(host, "tick");
        }
    }
}
