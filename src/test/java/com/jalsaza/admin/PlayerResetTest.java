/*
 * Drives the admin player reset through scripted host commands and checks its confirmation rules
 * and its results on disk and in game state. Each test starts a host on a temporary world and
 * reads what each player was sent. The host is stopped in a finally block, so a failed assertion
 * still shuts it down.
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
import java.util.List;
import java.util.stream.Stream;

import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.team.TeamManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import standin.StandInHost;

/** The player reset: request, confirm, backup, reset of every manager. */
class PlayerResetTest {
    @Test
    void resetBacksUpThenWipesAnOnlinePlayer(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        // Bob's offline UUID is built from his name; the confirm step below uses it, and the
        // backup names end with it.
        String bobId = NameAndId.offlineId("Bob").toString();
        try {
            run(host, "join Alice op", "join Bob");
            ServerPlayer bob = host.player("Bob");
            // Coins and a team give the reset something to wipe; both are checked again after Bob
            // rejoins.
            ThoriumEconomyManager.setCoins(bob, 40.0D);
            assertEquals("Created team Blues.", TeamManager.get(host.server()).createTeam(bob, "Blues", "blue"));
            // The first command only asks for confirmation: the prompt is Alice's newest message,
            // and the disconnect warning is sent before it.
            run(host, "Alice /admin resetplayer Bob");
            assertEquals("chat: [CONFIRM RESET Bob]", host.sentTo("Alice").getLast());
            assertTrue(host.sentTo("Alice").contains("chat: Online player will be disconnected first."));

            // Confirming by UUID matches the request that was made by name.
            run(host, "Alice /admin resetplayer " + bobId + " confirm");
            assertEquals("kicked: An admin is resetting your player data.", host.sentTo("Bob").getLast());
            // Bob is kicked as soon as the reset is confirmed, but the completion message arrives
            // only after a further tick, so the reset finishes after the disconnect.
            run(host, "tick");
            assertTrue(last(host, "Alice", "chat: Reset complete: Bob. Backup: thoriumsmp_player_reset_backups/").endsWith("_Bob_" + bobId + "."),
                    host.sentTo("Alice")::toString);

            Path backup;
            // Files.list holds a directory handle until the stream closes; only one reset ran, so
            // the first entry is its backup, and orElseThrow fails the test when the folder is
            // empty.
            try (Stream<Path> dirs = Files.list(dir.resolve("world/thoriumsmp_player_reset_backups"))) {
                backup = dirs.findFirst().orElseThrow();
            }
            String manifest = Files.readString(backup.resolve("reset.txt"));
            assertTrue(manifest.contains("Player: Bob") && manifest.contains("Administrator: Alice") && manifest.contains("Completed: "), manifest);
            // The player file is copied into the backup and removed from the live world, and the
            // economy file in the backup still lists Bob.
            assertTrue(Files.exists(backup.resolve("players/data/" + bobId + ".dat")));
            assertTrue(Files.readString(backup.resolve("thoriumsmp_economy.json")).contains(bobId));
            assertFalse(Files.exists(dir.resolve("world/players/data/" + bobId + ".dat")));

            // After rejoining, Bob starts at zero coins and no team is left to reward.
            run(host, "join Bob", "Bob /coins");
            assertEquals("chat: Thorium Coins: 0", host.sentTo("Bob").getLast());
            assertTrue(TeamManager.get(host.server()).rewardTargets().isEmpty());
        } finally {
            host.stop();
        }
    }

    @Test
    void unknownNamesMissingOrExpiredConfirmationsAreRefused(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            // Carol joins and leaves, so she is known but offline; a confirm with no earlier
            // request gets the expiry message.
            run(host, "join Alice op", "join Carol", "leave Carol", "Alice /admin resetplayer no.such.player", "Alice /admin resetplayer Zed",
                    "Alice /admin resetplayer Carol confirm");
            // Only the last three messages are compared; a malformed name and an unknown name get
            // the same lookup refusal.
            assertEquals(List.of("failure: Player not found or name is ambiguous. Use UUID.", "failure: Player not found or name is ambiguous. Use UUID.",
                    "failure: Confirmation expired. Run reset again."), host.sentTo("Alice").subList(host.sentTo("Alice").size() - 3, host.sentTo("Alice").size()));
            // A confirmation lasts 30 seconds and only for the player it was asked for.
            run(host, "Alice /admin resetplayer Carol", "Alice /admin resetplayer Dave confirm");
            // A confirm naming another player gets the expiry refusal, not a lookup one.
            assertEquals("failure: Confirmation expired. Run reset again.", host.sentTo("Alice").getLast());
            // 601 ticks is just over 30 seconds at 20 ticks per second, so the request has lapsed.
            run(host, "Alice /admin resetplayer Carol", "tick 601", "Alice /admin resetplayer Carol confirm");
            assertEquals("failure: Confirmation expired. Run reset again.", host.sentTo("Alice").getLast());
            // Carol is offline: the reset completes at once.
            run(host, "Alice /admin resetplayer Carol", "Alice /admin resetplayer carol confirm");
            assertTrue(host.sentTo("Alice").getLast().startsWith("chat: Reset complete: Carol."), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
    }
}
