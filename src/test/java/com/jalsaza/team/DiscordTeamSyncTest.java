/*
 * Runs a StandInHost against a StandInDiscord started on a free localhost port. configure writes
 * the bot token, channel, application and guild ids, and the API and gateway addresses into
 * config/thoriumsmp_discord.properties before each host start. Because Discord calls finish off
 * the server thread, await drains the server's queued tasks while it polls a condition. The tests
 * cover a team message that is posted and then edited in place, the gateway session answering a
 * /ladder interaction, ids saved across restarts, reposting after a 404, a bad token, and configs
 * with a key left out.
 */
package com.jalsaza.team;

import static com.jalsaza.team.TeamTestRuns.createOnScreen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import com.jalsaza.stats.StatsManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserWhiteListEntry;
import standin.StandInHost;
import standin.discord.StandInDiscord;

/** Team messages and the /ladder command against the stand-in Discord on a free localhost port. */
class DiscordTeamSyncTest {
    /**
     * The token the StandInDiscord accepts; badTokenIsRefusedAndLogged configures a different
     * string and gets 401 replies.
     */
    private static final String TOKEN = "test-bot-token";
    /**
     * APP appears in the /ladder registration path and CHANNEL in the message paths that the
     * assertions look for.
     */
    private static final String APP = "2100000000000000001";
    private static final String GUILD = "2100000000000000002";
    private static final String CHANNEL = "2100000000000000003";

    /**
     * Starts a new instance; each test stops every instance it creates in finally.
     */
    private static StandInDiscord discord() throws Exception {
        return new StandInDiscord(TOKEN, APP, GUILD, CHANNEL, null).start();
    }

    /** Writes config/thoriumsmp_discord.properties beside the world; a null value leaves its key out. */
    private static void configure(Path dir, StandInDiscord discord, boolean enabled, String token, String channel, String application) throws Exception {
        // The guild id, API base and gateway URL are always written; the enabled flag controls
        // whether anything is sent at all.
        Properties properties = new Properties();
        properties.setProperty("discord_team_sync_enabled", Boolean.toString(enabled));
        if (token != null) properties.setProperty("discord_bot_token", token);
        if (channel != null) properties.setProperty("discord_team_channel_id", channel);
        if (application != null) properties.setProperty("discord_application_id", application);
        properties.setProperty("discord_guild_id", GUILD);
        properties.setProperty("discord_api_base", discord.apiBase());
        properties.setProperty("discord_gateway_url", discord.gatewayUrl());
        Files.createDirectories(dir.resolve("config"));
        try (Writer writer = Files.newBufferedWriter(dir.resolve("config/thoriumsmp_discord.properties"))) {
            properties.store(writer, null);
        }
    }

    /** Runs the server's queued tasks (as its thread would between ticks) until the condition holds, for at most 10 s. */
    private static void await(StandInHost host, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test at the deadline instead of looping forever.
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for the stand-in Discord");
            // Runs results handed back to the server so the mod's state and files catch up; each
            // poll is 20 ms apart.
            host.server().runAllTasks();
            Thread.sleep(20);
        }
    }

    private static List<String> texts(StandInDiscord discord) {
        // Contents in the order the messages are held by the StandInDiscord, so a list compare
        // checks both text and count.
        return discord.messages().stream().map(StandInDiscord.Message::content).toList();
    }

    /** Whether the mod's saved message ids (world/thoriumsmp_discord_team_messages.json) contain this text. */
    private static boolean saved(Path dir, String text) {
        // A missing or unreadable file counts as not saved, so await keeps polling until it is
        // written.
        try {
            return Files.readString(dir.resolve("world/thoriumsmp_discord_team_messages.json")).contains(text);
        } catch (java.io.IOException exception) {
            return false;
        }
    }

    @Test
    void teamMessageIsPostedEditedAndMarkedDisbanded(@TempDir Path dir) throws Exception {
        StandInDiscord discord = discord();
        StandInHost host = new StandInHost(null);
        try {
            configure(dir, discord, true, TOKEN, CHANNEL, APP);
            MinecraftServer server = host.start(dir.resolve("world"));
            ServerPlayer alice = host.join("Alice", true);
            host.join("Bob", false);
            createOnScreen(host, "Red", 0);
            // The 4 in "(1/4)" is the default team member limit; the text ends with a newline
            // after the last member.
            await(host, () -> texts(discord).equals(List.of("Team: Red\n\nMembers: (1/4)\n1. Alice\n")));
            // The id is quoted in the check below so it cannot match inside a longer id.
            String id = discord.messages().getFirst().id();
            await(host, () -> saved(dir, "\"" + id + "\""));

            host.act("Alice /team rename Crimson");
            await(host, () -> texts(discord).equals(List.of("Team: Crimson\n\nMembers: (1/4)\n1. Alice\n")));
            // The invite goes through TeamManager directly; only the join uses a command.
            assertEquals("Invited Bob.", TeamManager.get(server).invitePlayer(alice, "Bob"));
            host.act("Bob /team join Crimson");
            await(host, () -> texts(discord).equals(List.of("Team: Crimson\n\nMembers: (2/4)\n1. Alice\n2. Bob\n")));

            // Members screen: kick Bob; then disband from the dashboard.
            host.act("Alice /team");
            // The members screen rows are Alice in slots 0 to 4 and Bob in 5 to 9, so slot 4 is
            // the kick on the row that holds Bob; slot 0 then confirms.
            host.act("Alice click 6");
            host.act("Alice click 4");
            host.act("Alice click 0");
            // Slot 9 on the dashboard disbands, and slot 0 confirms.
            host.act("Alice click 9");
            host.act("Alice click 0");
            // A disbanded team shows a Status line and a member count of 0, with no trailing
            // newline.
            await(host, () -> texts(discord).equals(List.of("Team: Crimson\n\nStatus: Disbanded\n\nMembers: (0/4)")));
            // Same id and the edited flag: the message is changed in place, not posted again.
            assertEquals(id, discord.messages().getFirst().id());
            assertTrue(discord.messages().getFirst().edited());
        } finally {
            host.stop();
            discord.stop();
        }
    }

    @Test
    void gatewaySessionAnswersLadderInteraction(@TempDir Path dir) throws Exception {
        StandInDiscord discord = discord();
        StandInHost host = new StandInHost(null);
        try {
            configure(dir, discord, true, TOKEN, CHANNEL, APP);
            MinecraftServer server = host.start(dir.resolve("world"));
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            // Both players are added to the whitelist before the reply is checked for both names.
            server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(alice.nameAndId()));
            server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(bob.nameAndId()));
            host.tick(40);
            // Giving Bob 12.5 points puts him above Alice at 0 in the ladder text.
            host.act("Alice /ladder points Bob set 12.5");
            await(host, discord::sessionReady);
            // A 201 reply means the /ladder command was registered for this application and guild.
            await(host, () -> discord.log().contains("POST /applications/" + APP + "/guilds/" + GUILD + "/commands 201"));

            // useCommand returns an interaction handle, and reply stays null until the mod answers
            // it.
            String interaction = discord.useCommand("ladder", "Carl");
            await(host, () -> discord.reply(interaction) != null);
            String reply = discord.reply(interaction);
            // The reply must be exactly the text StatsManager builds for Discord.
            assertEquals(StatsManager.get(server).discordLadderMessage(), reply);
            assertTrue(reply.startsWith("**Thorium SMP Ladder**\n1. Bob — 12.5 Pts — ") && reply.contains("\n2. Alice — 0 Pts — "), reply);
            // The answer is recorded as a message tied to the ladder interaction.
            assertEquals("ladder", discord.messages().getFirst().interaction());
        } finally {
            host.stop();
            discord.stop();
        }
    }

    @Test
    void disabledSendsNothingThenIdsSurviveRestartsAndLostMessagesArePostedAgain(@TempDir Path dir) throws Exception {
        StandInDiscord discord = discord();
        // Held outside the inner blocks so the outer finally can stop it.
        StandInDiscord emptied = null;
        try {
            configure(dir, discord, false, TOKEN, CHANNEL, APP);
            StandInHost host = new StandInHost(null);
            host.start(dir.resolve("world"));
            try {
                host.join("Alice", true);
                createOnScreen(host, "Red", 0);
                host.act("Alice /team rename Crimson");
                // Nothing is expected to happen, so there is no condition to await; the fixed 500
                // ms wait is followed by a check for an empty request log.
                Thread.sleep(500);
                assertEquals(List.of(), discord.log());
            } finally {
                host.stop();
            }
            // While sync is disabled the ids file is not written.
            assertFalse(Files.exists(dir.resolve("world/thoriumsmp_discord_team_messages.json")));

            // Enabled: the first start posts the existing team; a later start only edits the saved message.
            configure(dir, discord, true, TOKEN, CHANNEL, APP);
            host = new StandInHost(null);
            host.start(dir.resolve("world"));
            try {
                // No player joins here: the first enabled start posts the team that already
                // exists.
                await(host, () -> texts(discord).equals(List.of("Team: Crimson\n\nMembers: (1/4)\n1. Alice\n")));
            } finally {
                host.stop();
            }
            // The id is captured to prove that the next start edits this message rather than
            // posting a new one.
            String id = discord.messages().getFirst().id();
            host = new StandInHost(null);
            host.start(dir.resolve("world"));
            try {
                host.join("Alice", true);
                host.act("Alice /team rename Azure");
                await(host, () -> texts(discord).equals(List.of("Team: Azure\n\nMembers: (1/4)\n1. Alice\n")));
                assertEquals(id, discord.messages().getFirst().id());
            } finally {
                host.stop();
            }

            // A Discord channel without the saved message: the edit gets 404 and a new message is posted and saved.
            StandInDiscord fresh = emptied = discord();
            configure(dir, fresh, true, TOKEN, CHANNEL, APP);
            host = new StandInHost(null);
            host.start(dir.resolve("world"));
            try {
                host.join("Alice", true);
                host.act("Alice /team rename Amber");
                await(host, () -> texts(fresh).equals(List.of("Team: Amber\n\nMembers: (1/4)\n1. Alice\n")));
                String newId = fresh.messages().getFirst().id();
                // The 404 on PATCH with the old id is what triggers the new post.
                assertTrue(fresh.log().contains("PATCH /channels/" + CHANNEL + "/messages/" + id + " 404 Unknown Message"), fresh.log()::toString);
                await(host, () -> saved(dir, newId));
                // The old id has been replaced in the saved file, not kept beside the new one.
                assertFalse(saved(dir, id));
            } finally {
                host.stop();
            }
        } finally {
            discord.stop();
            if (emptied != null) emptied.stop();
        }
    }

    @Test
    void badTokenIsRefusedAndLogged(@TempDir Path dir) throws Exception {
        StandInDiscord discord = discord();
        StandInHost host = new StandInHost(null);
        // Stderr is teed: each byte goes into the buffer and to the original stream, auto-flushed
        // as UTF-8, and the original is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream logged = new ByteArrayOutputStream();
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                logged.write(b);
                err.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            configure(dir, discord, true, "wrong-token", CHANNEL, APP);
            host.start(dir.resolve("world"));
            host.join("Alice", true);
            createOnScreen(host, "Red", 0);
            // Both failures must appear: the REST post refused with 401 and the gateway closed
            // with 4004.
            await(host, () -> discord.log().contains("POST /channels/" + CHANNEL + "/messages 401 401: Unauthorized")
                    && discord.log().contains("gateway: closed the session with 4004 Authentication failed."));
            // The mod's own log line can come after the StandInDiscord log, so it is awaited
            // separately.
            await(host, () -> logged.toString(StandardCharsets.UTF_8).contains("Discord gateway closed with code 4004: Authentication failed."));
            String log = logged.toString(StandardCharsets.UTF_8);
            assertTrue(log.contains("Discord team sync create failed with HTTP 401."), log);
            assertTrue(log.contains("Discord /ladder command registration failed with HTTP 401."), log);
            // Nothing was posted, no session is ready, and useCommand throws because no command
            // could be used.
            assertEquals(List.of(), discord.messages());
            assertFalse(discord.sessionReady());
            assertThrows(IllegalStateException.class, () -> discord.useCommand("ladder", "Carl"));
            // The ids file is still written, but with an empty messages map.
            assertTrue(saved(dir, "\"messages\": {}"));
        } finally {
            System.setErr(err);
            host.stop();
            discord.stop();
        }
    }

    @Test
    void missingChannelOrApplicationLeavesTheirPartsOut(@TempDir Path dir) throws Exception {
        StandInDiscord discord = discord();
        try {
            // No channel: the bot comes online and registers /ladder, but posts no team message.
            configure(dir, discord, true, TOKEN, null, APP);
            StandInHost host = new StandInHost(null);
            host.start(dir.resolve("world"));
            try {
                host.join("Alice", true);
                createOnScreen(host, "Red", 0);
                await(host, discord::sessionReady);
                String interaction = discord.useCommand("ladder", "Carl");
                await(host, () -> discord.reply(interaction) != null);
                // With no channel configured, no message is posted to CHANNEL at all.
                assertTrue(discord.log().stream().noneMatch(line -> line.startsWith("POST /channels/" + CHANNEL + "/messages")), discord.log()::toString);
            } finally {
                host.stop();
            }

            // No application id: the team message is posted and the bot comes online, but /ladder is not registered.
            StandInDiscord other = discord();
            try {
                configure(dir, other, true, TOKEN, CHANNEL, null);
                host = new StandInHost(null);
                host.start(dir.resolve("world"));
                try {
                    host.join("Alice", true);
                    host.act("Alice /team rename Crimson");
                    // Both the post and the ready session are awaited in a single condition.
                    await(host, () -> texts(other).equals(List.of("Team: Crimson\n\nMembers: (1/4)\n1. Alice\n")) && other.sessionReady());
                    // Without an application id, no request touches any commands path.
                    assertTrue(other.log().stream().noneMatch(line -> line.contains("/commands")), other.log()::toString);
                    assertThrows(IllegalStateException.class, () -> other.useCommand("ladder", "Carl"));
                } finally {
                    host.stop();
                }
            } finally {
                other.stop();
            }
        } finally {
            discord.stop();
        }
    }
}
