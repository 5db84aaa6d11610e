/*
 * Drives the admin panel through StandInHost by clicks and direct payloads, and reads the panel
 * state back from the payload text the host records. The first two tests restart the host on the
 * same world folder. They check that admin state is saved and reloaded, and that an unparseable
 * admin file falls back to defaults with its text kept beside it. The third test calls the command
 * privacy checks directly for an operator and a plain player.
 */
package com.jalsaza.admin;

import static com.jalsaza.admin.AdminRuns.last;
import static com.jalsaza.admin.AdminRuns.run;
import static com.jalsaza.admin.AdminRuns.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.command.CommandPrivacy;
import com.jalsaza.network.ModNetworking;
import com.jalsaza.network.payload.AdminActionC2SPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

/** The admin panel and command privacy. */
class AdminPanelTest {
    /**
     * Prefix of the recorded line for an admin panel payload; the record text after it is compared
     * whole.
     */
    private static final String PANEL = "payload: thoriumsmp:admin_panel ";

    @Test
    void panelButtonsChangeAdminStateKeptAfterRestart(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            // Widgets: 0 Nether, 1 End, 2 World border, 4 "-", 6 "+"; disabling asks first (0 = confirm).
            run(host, "join Alice op", "join Bob", "Alice /worldborder set 4000", "Alice /admin",
                    "Alice click 0", "Alice click 0", "Alice click 1", "Alice click 2", "Alice click 0",
                    "Alice click 6", "Alice click 6", "Alice click 4", "Bob /admin");
            // The limit of 5 is the default of 4 plus two "+" clicks and one "-" click; the border
            // of 8000 comes from the border button after the 4000 set before the panel opened.
            assertEquals(PANEL + "AdminPanelS2CPayload[netherAccessEnabled=false, endAccessEnabled=true, endAccessPermanentlyUnlocked=false, "
                    + "worldBorderSize=8000, teamMemberLimit=5]", last(host, "Alice", PANEL));
            assertTrue(last(host, "Alice", "screen: ").contains("8000"), host.sentTo("Alice")::toString);
            // Bob's whole record is his join line and two failures: without operator rights the
            // admin command is unknown to him, so the parser marks the word.
            assertEquals(List.of("joined (plain client)", "failure: Unknown command", "failure: admin<--[HERE]"), host.sentTo("Bob"));
        } finally {
            host.stop();
        }
        // A second start on the same folder must load what the first run saved on stop.
        host = start(dir);
        try {
            run(host, "join Alice op", "Alice /admin");
            assertEquals(PANEL + "AdminPanelS2CPayload[netherAccessEnabled=false, endAccessEnabled=true, endAccessPermanentlyUnlocked=false, "
                    + "worldBorderSize=8000, teamMemberLimit=5]", last(host, "Alice", PANEL));
        } finally {
            host.stop();
        }
    }

    @Test
    void borderStepsLimitsEndUnlockRefusedActionsAndUnreadableFile(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob", "Alice /worldborder set 16000");
            AdminState state = AdminState.get(host.server());
            // From 16000 a single cycle reaches the 30000 step.
            state.cycleWorldBorder();
            assertEquals(30_000, state.worldBorderSize());
            state.cycleWorldBorder();
            // A further cycle still leaves the overworld border itself at 30000.
            assertEquals(30_000, host.server().overworld().getWorldBorder().getSize());
            // The limit is clamped: asking for +50 stops at 12, and asking for -50 stops at 1.
            assertEquals(12, state.adjustTeamMemberLimit(50));
            assertEquals(1, state.adjustTeamMemberLimit(-50));

            // Not an operator: the action is dropped without reply; a non-number limit is dropped too.
            ServerPlayer bob = host.player("Bob");
            // Delivered as coming from Bob, who is no operator, so the Nether stays enabled.
            ServerPlayNetworking.receive(bob, host.server(), new AdminActionC2SPayload(ModNetworking.TOGGLE_NETHER, ""));
            ClientPlayNetworking.send(new AdminActionC2SPayload("adjust_team_limit", "two"));
            host.flush();
            assertTrue(state.isNetherAccessEnabled());
            assertEquals(1, state.teamMemberLimit());
            // Neither refused action produced a fresh panel for Alice.
            assertTrue(host.sentTo("Alice").stream().noneMatch(line -> line.startsWith(PANEL)));

            // Once the End Fight unlocks the End, its toggle does nothing and the panel greys it out.
            state.unlockEndAccessPermanently();
            state.toggleEndAccess();
            assertTrue(state.isEndAccessEnabled());
            run(host, "Alice /admin");
            // The pattern requires widget 1, the End button, to be marked inactive between widgets
            // 1 and 2 of the screen dump.
            assertTrue(last(host, "Alice", "screen: ").matches(".*\\| 1:Button \"[^\"]*\" \\(inactive\\) \\| 2:.*"), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
        Path file = dir.resolve("world/thoriumsmp_admin.json");
        // Overwrites the saved admin file with text that cannot be parsed, before the next start.
        Files.writeString(file, "{ not json");
        host = start(dir);
        try {
            AdminState state = AdminState.get(host.server());
            // Defaults apply after the failed load (limit 4, End access off), while the unreadable
            // text survives in the .broken file.
            assertEquals(4, state.teamMemberLimit());
            assertFalse(state.isEndAccessEnabled());
            assertEquals("{ not json", Files.readString(dir.resolve("world/thoriumsmp_admin.json.broken")));
        } finally {
            host.stop();
        }
    }

    @Test
    void listIsPrivateForPlayersButNotOperators(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob");
            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            assertTrue(CommandPrivacy.blocksCommand(bob, "list"));
            // Blocking ignores letter case and the minecraft: namespace, and still holds when
            // arguments follow the name.
            assertTrue(CommandPrivacy.blocksCommand(bob, "Minecraft:LIST uuids"));
            assertFalse(CommandPrivacy.blocksCommand(bob, "coins"));
            // Alice is an operator, so even list with arguments passes.
            assertFalse(CommandPrivacy.blocksCommand(alice, "list uuids"));
            // A partial "/lis" yields null, while the full "/list " yields an empty suggestion
            // list for Bob and null for the operator Alice.
            assertNull(CommandPrivacy.filteredSuggestions(bob, "/lis"));
            assertTrue(CommandPrivacy.filteredSuggestions(bob, "/list ").getList().isEmpty());
            assertNull(CommandPrivacy.filteredSuggestions(alice, "/list "));
            CommandPrivacy.sendBlockedMessage(bob);
            host.flush();
            // flush delivers the message, so Bob's last recorded line carries it.
            assertTrue(host.sentTo("Bob").getLast().endsWith(": That command is private on this server."), host.sentTo("Bob")::toString);
        } finally {
            host.stop();
        }
    }
}
