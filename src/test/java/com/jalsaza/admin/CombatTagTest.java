/*
 * Exercises the combat tag through StandInHost and direct CombatTagManager calls. It covers
 * tagging by the frost blade, the status payload and action bar messages, and the team storage and
 * store locks. It also covers the confirm screen on Disconnect, the kill on combat logout and the
 * two-totem limit per fight. Time is moved with "tick" lines at 20 ticks a second, so 120 seconds
 * are 2400 ticks.
 */
package com.jalsaza.admin;

import static com.jalsaza.admin.AdminRuns.assertSent;
import static com.jalsaza.admin.AdminRuns.last;
import static com.jalsaza.admin.AdminRuns.run;
import static com.jalsaza.admin.AdminRuns.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.jalsaza.economy.ThoriumEconomyManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import standin.StandInHost;

/** The combat tag: tagging, status payload, storage and store locks, combat-logout kill, two totems per fight, the Disconnect guard. */
class CombatTagTest {
    @Test
    void frostBladeTagsBothAndATickEndsTheTag(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob");
            // The check is switched off so that Bob, a plain client, is not kicked during the long
            // tick runs below.
            AdminState.get(host.server()).toggle(ServerFeature.CLIENT_MOD_SECURITY);
            // The players stand two blocks apart, which puts Bob in reach of the frost blade used
            // through /frostblade.
            run(host, "Alice tp 0 100 0", "Bob tp 0 100 2", "Alice hold thoriumsmp:frost_blade", "Alice /frostblade");
            assertSent(host, "Alice", "payload: thoriumsmp:combat_status CombatStatusS2CPayload[tagged=true, remainingSeconds=120]");
            assertSent(host, "Bob", "actionbar: You are in combat!");
            ServerPlayer bob = host.player("Bob");
            assertTrue(CombatTagManager.isTagged(bob) && CombatTagManager.areCombatOpponents(host.player("Alice"), bob));
            // While tagged, the team storage lock is the 120 s tag plus 60 s, which is 180 s.
            assertEquals(180, CombatTagManager.teamStorageLockSeconds(bob));
            assertTrue(ThoriumEconomyManager.get(host.server()).storeLockSeconds(bob) >= 120);

            // While tagged, the game menu's Disconnect asks first.
            run(host, "Alice pause", "Alice click Disconnect");
            assertTrue(last(host, "Alice", "screen: ").startsWith("screen: You are in combat"), host.sentTo("Alice")::toString);
            // Click 1 on the confirm screen leaves Alice connected; 2399 ticks are one short of
            // the 2400 the tag lasts.
            run(host, "Alice click 1", "Alice close", "tick 2399");
            assertTrue(CombatTagManager.isTagged(bob));
            // The 2400th tick ends the tag, which sends both the action bar line and a status
            // payload with tagged=false.
            run(host, "tick");
            assertEquals("actionbar: You are no longer in combat.", host.sentTo("Alice").getLast());
            assertSent(host, "Alice", "payload: thoriumsmp:combat_status CombatStatusS2CPayload[tagged=false, remainingSeconds=0]");
            assertFalse(CombatTagManager.isTagged(bob));
            // Once the tag is over, only the 60 s after it remain on the storage lock.
            assertEquals(60, CombatTagManager.teamStorageLockSeconds(bob));
        } finally {
            host.stop();
        }
    }

    @Test
    void combatLogoutKillsOnlyWhenThePlayerLeavesAndTheSwitchIsOn(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob", "join Carol", "join Dave");
            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            ServerPlayer carol = host.player("Carol");
            ServerPlayer dave = host.player("Dave");
            CombatTagManager.tagPlayers(alice, bob);
            CombatTagManager.tagPlayers(alice, carol);
            // A tagged player who leaves with reason "Disconnected" is killed, while one dropped
            // with "Server closed" is not.
            CombatTagManager.handleDisconnect(bob, new DisconnectionDetails(Component.literal("Disconnected")));
            assertFalse(bob.isAlive());
            CombatTagManager.handleDisconnect(carol, new DisconnectionDetails(Component.literal("Server closed")));
            assertTrue(carol.isAlive());

            // The switch is on by default, so this toggle turns it off and Dave survives his
            // disconnect.
            AdminState.get(host.server()).toggle(ServerFeature.COMBAT_LOGOUT_KILL);
            CombatTagManager.tagPlayers(alice, dave);
            CombatTagManager.handleDisconnect(dave, new DisconnectionDetails(Component.literal("Disconnected")));
            assertTrue(dave.isAlive());

            // clear (death, stadium, finale) ends the tag at once; the storage lock is never shortened (120 s + 60 s from the tag).
            CombatTagManager.tagPlayers(alice, carol);
            CombatTagManager.clear(carol);
            assertFalse(CombatTagManager.isTagged(carol));
            // The lock set by the tag, 120 s plus 60 s, stays at 180 after clear.
            assertEquals(180, CombatTagManager.teamStorageLockSeconds(carol));
            CombatTagManager.tagPlayers(alice, alice);
            // Tagging a player against themself does not make them their own opponent.
            assertFalse(CombatTagManager.areCombatOpponents(alice, alice));

            // The shutdown hook (stopServer) ends every tag, and nobody dropped by the stopping server is killed.
            AdminState.get(host.server()).toggle(ServerFeature.COMBAT_LOGOUT_KILL);
            CombatTagManager.tagPlayers(alice, carol);
            CombatTagManager.serverStopping(host.server());
            assertFalse(CombatTagManager.isTagged(carol));
            // Even a tag made after serverStopping does not lead to a kill on disconnect.
            CombatTagManager.tagPlayers(alice, carol);
            CombatTagManager.handleDisconnect(carol, new DisconnectionDetails(Component.literal("Disconnected")));
            assertTrue(carol.isAlive());
        } finally {
            host.stop();
        }
    }

    @Test
    void twoTotemsPerFight(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob");
            ServerPlayer alice = host.player("Alice");
            ServerPlayer bob = host.player("Bob");
            DamageSource fall = bob.damageSources().fall();
            DamageSource hit = bob.damageSources().playerAttack(alice);
            // Outside any fight a totem against non-player damage is free and not counted.
            CombatTagManager.recordCombatTotemUse(bob, fall);
            // Non-player damage outside a fight neither uses a slot nor blocks the next totem.
            assertTrue(CombatTagManager.canUseCombatTotem(bob, fall));

            CombatTagManager.markTotemFight(alice, bob);
            assertTrue(CombatTagManager.canUseCombatTotem(bob, hit));
            CombatTagManager.recordCombatTotemUse(bob, hit);
            // Inside the fight a fall counts too, which makes this the second of two uses.
            CombatTagManager.recordCombatTotemUse(bob, fall);
            host.flush();
            assertEquals("actionbar: Totem 2/2 used. Next lethal hit kills you.", host.sentTo("Bob").getLast());
            // The refused check itself sends the limit message, which shows up after the next
            // flush.
            assertFalse(CombatTagManager.canUseCombatTotem(bob, fall));
            host.flush();
            assertEquals("actionbar: Totem limit reached: 2 per fight.", host.sentTo("Bob").getLast());
            // The count is kept per player, and Alice has used none.
            assertTrue(CombatTagManager.canUseCombatTotem(alice, hit));

            // The fight ends 120 s after its last hit; then totems are free again.
            run(host, "tick 2401");
            // The 2401 ticks pass the 2400 ticks, or 120 s, that follow the fight's last mark.
            assertTrue(CombatTagManager.canUseCombatTotem(bob, fall));
        } finally {
            host.stop();
        }
    }
}
