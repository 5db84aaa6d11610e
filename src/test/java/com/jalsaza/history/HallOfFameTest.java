/*
 * Starts a world whose end fight save already holds two past results. It checks that the history
 * command sends those results, in save order, to a player with the mod's client and opens the Hall
 * of Fame screen for them. A player without the client is refused with a hint to install it. Once
 * the Hall of Fame feature is toggled off, the command is refused with a "disabled" message.
 */
package com.jalsaza.history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.MinecraftServer;
import standin.StandInHost;

class HallOfFameTest {
    @Test
    void historyOpensTheHallOfFameFromTheEndFightHistoryAndIsRefusedWhenOff(@TempDir Path dir) throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world);
        // The save has version 3, an inactive phase and two history entries; the payload must list
        // them in this same order.
        Files.writeString(world.resolve("thoriumsmp_end_fight.json"), """
                {"version": 3, "phase": "INACTIVE", "history": [
                  {"event": "End Fight", "winner": "Red", "date": "2026-05-01"},
                  {"event": "End Fight", "winner": "Blue", "date": "2025-11-02"}]}
                """);
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(world);
        try {
            // As the assertions below show, Alice, who joins first, gets the payload, while Bob is
            // told to install the client.
            host.join("Alice", false);
            host.join("Bob", false);
            host.act("Alice /history");
            List<String> sent = host.sentTo("Alice");
            assertTrue(sent.contains("payload: thoriumsmp:history HistoryS2CPayload[eventChampions=["
                    + "EventChampion[eventName=End Fight, winnerName=Red, date=2026-05-01], "
                    + "EventChampion[eventName=End Fight, winnerName=Blue, date=2025-11-02]]]"), sent::toString);
            assertTrue(sent.getLast().startsWith("screen: Hall of Fame"), sent::toString);
            // The screen's text shows each entry as the event, the champion and the date,
            // separated by bars.
            host.act("Alice text");
            assertTrue(host.sentTo("Alice").getLast().contains("End Fight | Champion: Red | 2026-05-01"));

            host.act("Bob /history");
            assertEquals("failure: Install the Thorium Nexus client mod.", host.sentTo("Bob").getLast());

            // The feature starts on, so this one toggle turns it off.
            AdminState.get(server).toggle(ServerFeature.HALL_OF_FAME);
            host.act("Alice /history");
            assertEquals("failure: The Hall of Fame is currently disabled.", host.sentTo("Alice").getLast());
        } finally {
            host.stop();
        }
    }
}
