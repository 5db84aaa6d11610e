/*
 * Boots a server through StandInHost on a fresh world folder and checks that the mod's command
 * roots are registered. It then checks that an operator gets the End Fight status reply and the
 * admin panel payload while a non-operator gets no payload. Finally it checks that stopping the
 * host writes the team file and leaves the server stopped.
 */
package com.jalsaza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import com.mojang.brigadier.tree.CommandNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import standin.StandInHost;

class ThoriumSMPStartTest {
    @Test
    void startRegistersEveryCommandRootAndSavesOnStop(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // A TreeSet keeps the root names sorted, so the failure message lists them in a
            // readable order.
            Set<String> roots = new TreeSet<>();
            for (CommandNode<CommandSourceStack> node : server.getCommands().getDispatcher().getRoot().getChildren()) {
                roots.add(node.getName());
            }
            // containsAll lets the dispatcher carry other roots too, such as the game's own
            // commands; only these 21 names must be present.
            assertTrue(roots.containsAll(Set.of("admin", "thorium", "team", "teams", "tc", "trust", "untrust", "coins", "store",
                    "sell", "ladder", "history", "items", "nexusitems", "stadium", "stronghold", "nexusfinale", "enderchest",
                    "frostwarden", "frostblade", "thoriumblade")), roots::toString);

            host.join("Alice", true);
            host.act("Alice /thorium endfight status");
            assertTrue(host.sentTo("Alice").contains("chat: End Fight inactive. Tracked players: 0 players."), host.sentTo("Alice")::toString);
            host.act("Alice /admin");
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("payload: thoriumsmp:admin_panel")));

            host.join("Bob", false);
            host.act("Bob /admin");
            // Bob joined without operator rights, so /admin must produce no payload line at all
            // for him.
            assertTrue(host.sentTo("Bob").stream().noneMatch(line -> line.startsWith("payload:")));
        } finally {
            host.stop();
        }
        // These checks run after the finally block, so the team file must have been written by the
        // stop itself.
        assertTrue(Files.exists(dir.resolve("world/thoriumsmp_teams.json")));
        assertEquals(true, server.isStopped());
    }
}
