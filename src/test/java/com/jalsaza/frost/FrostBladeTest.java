/*
 * Tests the frost blade on a running host with joined players. Each `act` line is a player
 * command, and the assertions read the lines each player was sent or query FrostBladeManager
 * directly. The first test freezes a target by chat command and then by key press, and checks the
 * recharge after each. The second checks how the target is chosen, which targets are refused, and
 * when a frozen player is let go. Each test starts its own host in a temporary world and stops it
 * in finally, so no freeze or recharge carries from one test to the next.
 */
package com.jalsaza.frost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

class FrostBladeTest {
    /**
     * Returns the newest line sent to the named player; getLast throws if nothing was sent yet.
     */
    private static String last(StandInHost host, String name) {
        return host.sentTo(name).getLast();
    }

    @Test
    void freezeByCommandAndByKeyThenRecharge(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Bob", false); // the first to join runs the mod's client
            host.join("Alice", true);
            host.act("Bob tp 0 64 2");
            // Bob stands 2 blocks along +z from Alice, which is where her target search finds him.
            host.act("Alice tp 0 64 0");
            host.act("Alice hold thoriumsmp:frost_blade");
            host.act("Alice /frostblade freeze");
            // The payload's 24 ticks match the 1.2 s in the next assertion, at 20 ticks per
            // second.
            assertTrue(host.sentTo("Bob").contains("payload: thoriumsmp:frost_freeze FrostFreezeS2CPayload[ticks=24]"), host.sentTo("Bob")::toString);
            assertEquals("actionbar: Frozen for 1.2s.", last(host, "Bob"));
            assertTrue(FrostBladeManager.isFrozen(host.player("Bob")));
            // Used again at once, the freeze hits the recharge, and the refusal goes to Alice as
            // the user.
            host.act("Alice /frostblade freeze");
            assertEquals("actionbar: Frost Lock is recharging.", last(host, "Alice"));
            // 25 ticks outlast the 24-tick freeze, so the release payload with ticks=0 has gone
            // out and Bob is no longer frozen.
            host.tick(25);
            assertEquals("payload: thoriumsmp:frost_freeze FrostFreezeS2CPayload[ticks=0]", last(host, "Bob"));
            assertFalse(FrostBladeManager.isFrozen(host.player("Bob")));

            // Bob's key binding sends the action payload; Alice is a plain client, so she gets no freeze payload.
            host.act("Bob hold thoriumsmp:frost_blade");
            // At z -2, Bob has Alice 2 blocks along +z from him, the same offset as before with
            // the roles swapped.
            host.act("Bob tp 0 64 -2");
            host.act("Bob key key.keyboard.r");
            assertTrue(host.sentTo("Bob").contains("client sends: thoriumsmp:frost_blade_freeze FrostBladeActionC2SPayload[]"));
            assertEquals("actionbar: Frozen for 1.2s.", last(host, "Alice"));
            assertTrue(host.sentTo("Alice").stream().noneMatch(line -> line.startsWith("payload: thoriumsmp:frost_freeze")));
            // A second press at once is refused with the recharge message, and it is sent to Bob
            // as the user.
            host.act("Bob key key.keyboard.r");
            assertEquals("actionbar: Frost Lock is recharging.", last(host, "Bob"));
        } finally {
            host.stop();
        }
    }

    @Test
    void targetIsTheNearestInSightAndPvpRulesApply(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            // Alice joins first here and so is the player with the mod's client.
            ServerPlayer alice = host.join("Alice", true);
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            host.act("Alice tp 0 64 0");
            host.act("Carol tp 0 64 3");
            host.act("Bob tp 0 64 5");
            // activate returns 0 when no blade is held and 1 once a freeze lands, as the end of
            // this test checks.
            assertEquals(0, FrostBladeManager.activate(alice), "no blade in hand");
            host.act("Alice hold thoriumsmp:frost_blade");
            // Carol at 3 blocks and Bob at 5 are both along +z, so the nearest one, Carol, is
            // chosen.
            assertEquals(carol, FrostBladeManager.findTarget(alice));
            host.act("Carol tp 0 64 -3");
            // With Carol moved behind Alice, Bob is the only player left in sight.
            assertEquals(bob, FrostBladeManager.findTarget(alice));
            host.act("Alice hold stone");
            // The stone at 0 65 1 sits between Alice and Bob at about eye height.
            host.act("Alice place 0 65 1");
            host.act("Alice hold thoriumsmp:frost_blade");
            assertEquals(null, FrostBladeManager.findTarget(alice), "a wall hides Bob");
            // With nothing in sight, the command reports it on the action bar.
            host.act("Alice /frostblade");
            assertEquals("actionbar: No target in reach.", last(host, "Alice"));
            // Removing the stone puts Bob back in sight for the rule checks that follow.
            host.act("Alice break 0 65 1");

            // A creative-mode target is refused even though he is in sight.
            host.act("Bob gamemode creative");
            host.act("Alice /frostblade");
            assertEquals("actionbar: Cannot freeze that target.", last(host, "Alice"));
            host.act("Bob gamemode survival");
            // Starting the end fight brings the phase in which the freeze is refused; ending it
            // lifts that refusal.
            host.act("Alice /thorium endfight start");
            host.act("Alice /frostblade");
            assertEquals("actionbar: Cannot freeze that target.", last(host, "Alice"), "no PvP in the Dragon phase");
            host.act("Alice /thorium endfight end");
            // With Bob in survival and the fight ended, the freeze lands and leaves Bob frozen for
            // the checks below.
            assertEquals(1, FrostBladeManager.activate(alice));

            // A frozen player is held at the anchor, and let go once more than 6 blocks away.
            assertTrue(FrostBladeManager.blockPlayerMovement(bob));
            // This puts Bob 15 blocks from his anchor at 0 64 5, beyond the 6-block limit, so the
            // next call lets him go and clears the freeze.
            host.act("Bob tp 0 64 20");
            assertFalse(FrostBladeManager.blockPlayerMovement(bob));
            assertFalse(FrostBladeManager.isFrozen(bob));
        } finally {
            host.stop();
        }
    }
}
