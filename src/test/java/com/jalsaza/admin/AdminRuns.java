package com.jalsaza.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import standin.StandInHost;

/** Starts the launcher's host on a world in the test folder and runs action lines as typed on stdin. */
final class AdminRuns {
    private AdminRuns() {
    }

    static StandInHost start(Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        return host;
    }

    /** Runs each line; a line the host reports an error for fails the test. */
    static void run(StandInHost host, String... lines) {
        for (String line : lines) {
            int before = host.sentTo("host").size();
            host.act(line);
            List<String> after = host.sentTo("host");
            for (String hostLine : after.subList(before, after.size())) {
                assertTrue(!hostLine.startsWith("error in"), () -> line + ": " + after.subList(before, after.size()));
            }
        }
    }

    static void assertSent(StandInHost host, String player, String text) {
        List<String> sent = host.sentTo(player);
        assertTrue(sent.stream().anyMatch(line -> line.contains(text)), () -> player + " was not sent \"" + text + "\": " + sent);
    }

    /** The last line sent to the player that starts with the prefix. */
    static String last(StandInHost host, String player, String prefix) {
        List<String> sent = host.sentTo(player);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(prefix)) return sent.get(i);
        }
        throw new AssertionError(player + " was sent no \"" + prefix + "\": " + sent);
    }
}
