package com.jalsaza.team;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import standin.StandInHost;

/** Shared launcher steps for the team tests: the dashboard's create and invite screens, and line checks. */
final class TeamTestRuns {
    private TeamTestRuns() {
    }

    /** Alice (the mod's client) opens /team, creates a team through the create screen and invites the given players. */
    static void createOnScreen(StandInHost host, String name, int colourClicks, String... invitees) {
        host.act("Alice /team");
        host.act("Alice click 0");
        host.act("Alice type 0 " + name);
        for (int i = 0; i < colourClicks; i++) {
            host.act("Alice click 1");
        }
        host.act("Alice click 2");
        for (String invitee : invitees) {
            host.act("Alice click 5");
            host.act("Alice type 0 " + invitee);
            host.act("Alice click 1");
        }
    }

    static void assertSent(StandInHost host, String player, String line) {
        List<String> sent = host.sentTo(player);
        assertTrue(sent.stream().anyMatch(l -> l.contains(line)), () -> player + " was not sent \"" + line + "\": " + sent);
    }

    static void assertNotSent(StandInHost host, String player, String line) {
        List<String> sent = host.sentTo(player);
        assertTrue(sent.stream().noneMatch(l -> l.contains(line)), () -> player + " was sent \"" + line + "\": " + sent);
    }
}
