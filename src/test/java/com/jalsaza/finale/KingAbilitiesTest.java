/*
 * Runs a boss fight to check the King's moves. After generation, start and two nextstage commands,
 * the King is placed at 39% health in front of three fighters and ticked until every move has been
 * seen. Each tick credits lost health and the first knockback to the current move, then heals the
 * fighters and zeroes their motion so the next hit is measured from full health. The test also
 * checks the camera shake, that pausing cancels a move, and that only a participant's hit on a
 * body part brings the King down.
 */
package com.jalsaza.finale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.client.KingCameraShake;
import com.jalsaza.finale.boss.KingAbilities.Move;
import com.jalsaza.finale.boss.KingBodyPart;
import com.jalsaza.finale.boss.ThoriumKingEntity;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.joml.Quaternionf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import standin.StandInHost;

class KingAbilitiesTest {
    /**
     * These are the three participants the moves must strike. Alice only watches.
     */
    private static final List<String> FIGHTERS = List.of("Bob", "Carol", "Dave");

    @BeforeAll
    static void fastGeneration() throws Exception {
        StandInHost.loadMods();
        Properties properties = new Properties();
        properties.setProperty("finale.generation_checks_per_tick", "20000");
        properties.setProperty("finale.generation_budget_ms", "15");
        properties.setProperty("finale.planet_radius", "90");
        FinaleConfig.load(properties);
    }

    @Test
    void kingAbilitiesStrikeOverTicksShakeTheModClientAndAPartHitEndsTheFight(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // Alice (operator, watching) runs the mod's client; the three fighters are plain clients.
            host.join("Alice", true);
            // Alice joins before the toggle and the fighters join after it. The later checks
            // expect the shake payload at Alice and the hurt-animation packet at Carol.
            AdminState.get(server).toggle(ServerFeature.CLIENT_MOD_SECURITY);
            for (String name : FIGHTERS) host.join(name, false);
            FinaleManager manager = FinaleManager.get(server);
            host.act("Alice /nexusfinale generate");
            for (int i = 0; i < 80 && !manager.data().generated; i++) host.tick(20);
            host.act("Alice /nexusfinale registerall");
            host.act("Alice /nexusfinale start");
            // Two nextstage commands lead from the opening to BOSS_FIGHT, with five ticks between
            // them for the summon.
            host.act("Alice /nexusfinale nextstage");
            host.tick(5);
            host.act("Alice /nexusfinale nextstage");
            assertEquals(FinaleState.BOSS_FIGHT, manager.data().state);
            ThoriumKingEntity king = (ThoriumKingEntity) server.getLevel(FinaleLocations.THORIUM).getEntity(manager.data().boss);
            // Entity searches around the King also find its hitbox parts, which live in their own registry.
            var level = server.getLevel(FinaleLocations.THORIUM);
            var area = king.getBoundingBox().inflate(8);
            // includeInQuery adds matching parts to the given list. With a predicate that accepts
            // everything a KingBodyPart appears, and with one that accepts nothing the result
            // stays empty.
            assertTrue(KingBodyPart.includeInQuery(level, null, area, entity -> true, List.of()).stream().anyMatch(entity -> entity instanceof KingBodyPart));
            assertTrue(KingBodyPart.includeInQuery(level, null, area, entity -> false, List.of()).isEmpty());

            // In the game the King walks off its dais to the fighters; the stand-in runs no pathing, so it is set on the
            // arena floor facing them. Below 40% health it fights in phase 2, where every move is in its rotation.
            king.teleportTo(0.5, 181, -20.5);
            // 0.39 of max health is just under the 40% line, so phase() reports 2.
            king.setHealth(king.getMaxHealth() * 0.39f);
            assertEquals(2, king.phase());
            host.act("Alice tp 0.5 181 -40 thoriumsmp:thorium");
            // The King stands at z -20.5. Bob, straight ahead at z -14, is 6.5 blocks away, while
            // Carol and Dave stand one block to either side at about 7.07 blocks. Only Bob is
            // expected to take the melee.
            host.act("Bob tp 0.5 181 -14 thoriumsmp:thorium");
            host.act("Carol tp 1.5 181 -13.5 thoriumsmp:thorium");
            host.act("Dave tp -0.5 181 -13.5 thoriumsmp:thorium");
            // The idle pose is taken before any move, so posed turns true once a move changes the
            // sampled pose.
            var idle = king.pose(0);

            Map<Move, Set<String>> struck = new EnumMap<>(Move.class);
            Map<Move, Vec3> knockback = new EnumMap<>(Move.class);
            Set<Move> seen = EnumSet.noneOf(Move.class);
            boolean lifted = false, shaken = false, posed = false;
            // Ticks for up to 1600 ticks while a move is running, no skyfall lift has been seen,
            // or some move other than SKYFALL has not yet struck anyone. SKYFALL is left out of
            // the struck check because lifted checks it.
            for (int t = 0; t < 1600 && (king.abilities().busy() || !lifted || !struck.keySet().containsAll(EnumSet.complementOf(EnumSet.of(Move.SKYFALL)))); t++) {
                host.tick(1);
                Move move = king.abilities().move();
                // Ticks with no current move add nothing.
                if (move == null) continue;
                seen.add(move);
                posed |= !king.pose(0).equals(idle);
                // The lift counts only while SKYFALL is the current move, Bob is under the
                // manager's king lift, and he is moving upward.
                lifted |= move == Move.SKYFALL && manager.kingLifting(host.player("Bob")) && host.player("Bob").getDeltaMovement().y > 0;
                // A fresh camera starts at the identity orientation, so any rotation after apply
                // comes from a shake held by KingCameraShake.
                CameraRenderState camera = new CameraRenderState();
                KingCameraShake.apply(camera);
                shaken |= !camera.orientation.equals(new Quaternionf(), 1e-6f);
                for (String name : FIGHTERS) {
                    ServerPlayer player = host.player(name);
                    // Health lost on this tick is credited to the move running now. Healing the
                    // fighter and zeroing his motion afterwards keeps this hit from being counted
                    // under the next move.
                    if (player.getHealth() < player.getMaxHealth()) {
                        if (move == Move.MELEE && name.equals("Bob")) {
                            host.act("Bob health");
                            // A bare player loses at most the attack's safety health: six hearts for the melee.
                            assertEquals("health: 8.0/20.0, motion (0.0, 0.0, 0.0)", host.sentTo("Bob").getLast());
                        }
                        struck.computeIfAbsent(move, m -> new TreeSet<>()).add(name);
                        // putIfAbsent keeps only the first knockback seen for each move, read
                        // before the motion is zeroed.
                        knockback.putIfAbsent(move, player.getDeltaMovement());
                        player.setHealth(player.getMaxHealth());
                        player.setDeltaMovement(Vec3.ZERO);
                    } else if (move == Move.SKYFALL) player.setDeltaMovement(Vec3.ZERO);
                }
            }
            assertEquals(EnumSet.allOf(Move.class), seen, struck::toString);
            assertTrue(lifted, "skyfall lifts the fighters");
            // Each of these moves must hit all three fighters and leave each with a horizontal
            // velocity above 1.
            for (Move move : List.of(Move.SLAM, Move.STOMP, Move.SWEEP, Move.RUPTURE, Move.RAGE, Move.PUNCH)) {
                assertEquals(Set.of("Bob", "Carol", "Dave"), struck.get(move), move::name);
                assertTrue(knockback.get(move).horizontalDistance() > 1, move::name);
            }
            // MELEE must reach only Bob.
            assertEquals(Set.of("Bob"), struck.get(Move.MELEE));
            assertTrue(posed, "the moves are posed from the animation file");
            // The impacts shake the mod's client camera; plain clients get the fallback hurt shake.
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("payload: thoriumsmp:king_shake KingShakeS2CPayload[strength=")));
            assertTrue(host.sentTo("Carol").contains("packet: ClientboundHurtAnimationPacket"));
            assertTrue(shaken);

            // Pausing mid-move cancels it.
            while (!king.abilities().busy()) host.tick(1);
            host.act("Alice /nexusfinale pause");
            host.tick(1);
            assertFalse(king.abilities().busy());
            host.act("Alice /nexusfinale resume");

            // Worn down to a sliver, the King falls to a fighter's hit on one of its body parts; the operator's hit is refused.
            king.setHealth(0.001f);
            // The operator's attack leaves the state at BOSS_FIGHT.
            host.act("Alice attack thoriumsmp:king_body_part");
            host.tick(1);
            assertEquals(FinaleState.BOSS_FIGHT, manager.data().state);
            host.act("Bob attack thoriumsmp:king_body_part");
            host.tick(1);
            // Bob's hit moves the event to BOSS_DEATH. The King is held at 1 health with its moves
            // stopped, and Bob's damage is recorded. The bar shows 0%, and the body parts can no
            // longer be picked.
            assertEquals(FinaleState.BOSS_DEATH, manager.data().state);
            assertEquals(1f, king.getHealth());
            assertFalse(king.abilities().busy());
            assertNotNull(manager.data().bossDamage.get(host.player("Bob").getUUID()));
            assertTrue(host.sentTo("Dave").contains("bossbar: THE THORIUM KING 0% purple"));
            assertFalse(server.getLevel(FinaleLocations.THORIUM).getEntities(king, king.getBoundingBox().inflate(40),
                    entity -> entity instanceof KingBodyPart).getFirst().isPickable());
        } finally {
            host.stop();
        }
    }
}
