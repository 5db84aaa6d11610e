/*
 * Drives the King boss's attack moves as tick-by-tick state machines: `start` records the chosen
 * move, its facing, origin and cooldown, then `tick` advances `age` each server tick and
 * dispatches to a per-move routine until the move's duration runs out. `tryMajor` and `tryMelee`
 * choose what to start, with `ready` gating each move by a per-move cooldown and `nextMajor`
 * spacing major moves apart. All routines share the frozen `yaw` and `origin`, `attackPhase`, and
 * a `hits` set so that a player is damaged at most once per move. The static helpers at the end
 * only emit particles, sounds and shake.
 */
package com.jalsaza.finale.boss;

import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.FinaleState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class KingAbilities {
    /**
     * Each constant carries the animation id passed to `king.action`, the total length in ticks,
     * the tick at which the move lands, and the default cooldown in ticks.
     */
    public enum Move {
        SKYFALL(1, 150, 130, 640), SLAM(2, 76, 30, 300), MELEE(3, 20, 10, 28),
        STOMP(6, 66, 30, 260), SWEEP(7, 54, 30, 240), RUPTURE(8, 98, 36, 380),
        RAGE(9, 94, 44, 560), PUNCH(10, 70, 36, 360);
        public final int action, duration, impact, cooldown;
        Move(int action, int duration, int impact, int cooldown) {
            this.action = action;
            this.duration = duration;
            this.impact = impact;
            this.cooldown = cooldown;
        }
    }

    /**
     * One player being raised by SKYFALL, with the position where the lift began and the height it
     * should reach.
     */
    private record Lift(ServerPlayer player, Vec3 start, double top) {}
    /**
     * End point of one RUPTURE line; every line starts at `origin`.
     */
    private record Lane(Vec3 end) {}

    private final ThoriumKingEntity king;
    /**
     * Tick count after which each move may start again; a move with no entry reads as 0, so it is
     * ready at once.
     */
    private final Map<Move, Integer> ready = new EnumMap<>(Move.class);
    /**
     * Players already damaged by the current move, so a player caught again on a later tick is
     * skipped.
     */
    private final Set<UUID> hits = new HashSet<>();
    private final List<Lift> lifted = new ArrayList<>();
    private final List<Lane> lanes = new ArrayList<>();
    private Move move;
    /**
     * `attackPhase` is captured when a move starts, so the move's damage and size do not change if
     * the phase changes mid-move. `nextMajor` starts at 100, so no major move can begin in the
     * first 100 ticks.
     */
    private int age, attackPhase, nextMajor = 100, rotation;
    private float yaw;
    private Vec3 origin, aim;

    public KingAbilities(ThoriumKingEntity king) { this.king = king; }
    public boolean busy() { return move != null; }
    public Move move() { return move; }
    public int age() { return age; }
    public boolean lifting(ServerPlayer player) {
        // The window of ticks 20 to 129 matches the span in which `lift` drives player velocity.
        return move == Move.SKYFALL && age >= 20 && age < 130 && lifted.stream().anyMatch(l -> l.player == player);
    }
    /**
     * Resets every move state and sets the animation back to 0, but leaves cooldowns and
     * `nextMajor` as they are.
     */
    public void cancel() {
        if (move != null) king.action(0);
        lifted.clear();
        lanes.clear();
        hits.clear();
        move = null;
        age = 0;
        king.getNavigation().stop();
    }

    public void startSkyfall() { start(Move.SKYFALL, null, king.phase()); }
    public void startSlam() { start(Move.SLAM, null, king.phase()); }

    /**
     * Returns false without changing anything while a move is running. Otherwise it faces the
     * target, then freezes that yaw and position so that the whole move plays out from one fixed
     * frame.
     */
    public boolean start(Move next, Vec3 target, int phase) {
        if (busy()) return false;
        move = next;
        age = 0;
        attackPhase = phase;
        hits.clear();
        lifted.clear();
        lanes.clear();
        if (target != null) KingGeometry.face(king, target);
        yaw = king.getYRot();
        origin = king.position();
        // Only PUNCH uses an offset aim point, the same 4.8 forward and 2.25 sideways offset that
        // `punchFloorReachable` probes. Every other move aims at the King's own spot.
        aim = KingGeometry.local(king, next == Move.PUNCH ? 2.25 : 0.0, next == Move.PUNCH ? 4.8 : 0.0);
        if (king.level() instanceof ServerLevel level) aim = KingGeometry.groundPoint(level, aim);
        String configKey = switch (next) {
            case SKYFALL -> "skyfall";
            case RAGE -> "rage_wave";
            case PUNCH -> "ground_punch";
            default -> next.name().toLowerCase(Locale.ROOT);
        };
        int recovery = FinaleConfig.integer(configKey + "_cooldown_ticks", next.cooldown, 20, 12000);
        // The configured cooldown shrinks by 6% per phase. For example, SLAM's 300 ticks at phase
        // 2 gives 300 / 1.12 = 267.9, truncated to 267 ticks.
        ready.put(next, king.tickCount + (int) (recovery / (1.0 + phase * 0.06)));
        king.action(next.action);
        king.getNavigation().stop();
        king.playSound(next == Move.SKYFALL || next == Move.RAGE ? SoundEvents.WARDEN_SONIC_CHARGE : SoundEvents.IRON_GOLEM_ATTACK, 2.5F, 0.5F);
        return true;
    }

    /**
     * Uses a ground punch first whenever a crowd point exists and its floor is level. Otherwise it
     * walks a fixed rotation of moves for the phase and takes the first one that is off cooldown.
     */
    public boolean tryMajor(ServerLevel level, FinaleManager manager, int phase) {
        if (busy() || king.tickCount < nextMajor) return false;
        List<ServerPlayer> players = manager.bossCombatants();
        Vec3 crowd = KingGeometry.crowd(king, players);
        if (crowd != null && available(Move.PUNCH) && punchFloorReachable(level, crowd)) return start(Move.PUNCH, crowd, phase);
        Move[] options = phase >= 2 ? new Move[]{Move.RUPTURE, Move.SWEEP, Move.RAGE, Move.SKYFALL, Move.STOMP, Move.SLAM}
            : new Move[]{Move.STOMP, Move.SLAM, Move.SWEEP, Move.SKYFALL, Move.RUPTURE};
        for (int i = 0; i < options.length; i++) {
            // The search starts at `rotation`, and `rotation` then moves one past the chosen move,
            // so successive major moves cycle through the list. If the phase changes, the list
            // length changes and the modulo keeps the index in range.
            Move choice = options[(rotation + i) % options.length];
            if (!available(choice) || players.isEmpty()) continue;
            // STOMP and SWEEP only reach about 12 blocks, so they are skipped unless some player
            // stands within 13 blocks horizontally.
            if ((choice == Move.STOMP || choice == Move.SWEEP)
                && players.stream().noneMatch(p -> KingGeometry.horizontal(p.position(), king.position()) < 13.0)) continue;
            rotation = (rotation + i + 1) % options.length;
            return start(choice, king.getTarget() == null ? players.getFirst().position() : king.getTarget().position(), phase);
        }
        return false;
    }

    /**
     * Checks that the floor under the punch point towards the crowd is level with the King.
     */
    private boolean punchFloorReachable(ServerLevel level, Vec3 crowd) {
        Vec3 forward = crowd.subtract(king.position()).multiply(1, 0, 1).normalize();
        // (-z, 0, x) is the forward vector turned a quarter turn, so the probe sits 4.8 blocks
        // ahead and 2.25 blocks to the side.
        Vec3 probe = king.position().add(forward.scale(4.8)).add(-forward.z * 2.25, 0, forward.x * 2.25);
        double floor = KingGeometry.ground(level, probe.x, probe.z, king.getY());
        return Double.isFinite(floor) && Math.abs(floor - king.getY()) <= 0.75;
    }

    private boolean available(Move choice) { return king.tickCount >= ready.getOrDefault(choice, 0); }
    public boolean tryMelee(ServerPlayer player, int phase) { return available(Move.MELEE) && start(Move.MELEE, player.position(), phase); }

    /**
     * Does nothing while idle. If the fight leaves BOSS_FIGHT or is paused mid-move, the move is
     * cancelled and nothing further runs.
     */
    public void tick(ServerLevel level, FinaleManager manager, int phase) {
        if (move == null) return;
        if (manager.data().state != FinaleState.BOSS_FIGHT || manager.data().paused) {
            cancel();
            return;
        }
        king.getNavigation().stop();
        // Horizontal motion is zeroed and the rotation is pinned to `yaw` every tick, so that hit
        // cones and wave centres stay tied to the frozen `origin`.
        king.setDeltaMovement(0, king.getDeltaMovement().y, 0);
        king.setYRot(yaw);
        king.setYBodyRot(yaw);
        king.setYHeadRot(yaw);
        // `tick` is the value before the increment, so the first call sees tick 0 and the impact
        // check matches the move's `impact` exactly once.
        int tick = age++;
        List<ServerPlayer> players = manager.bossCombatants();
        switch (move) {
            case SKYFALL -> lift(level, manager, players, tick);
            case SLAM, STOMP, RAGE, PUNCH -> wave(level, players, tick);
            case MELEE -> {
                // Only the first player found in range, in a forward cone with a dot product above
                // 0.3 and within 65% of the King's height vertically, is struck, because of the
                // `break`.
                if (tick == move.impact) for (ServerPlayer player : players) {
                    Vec3 delta = player.position().subtract(origin);
                    if (delta.horizontalDistance() <= FinaleConfig.value("boss_attack_range", 8) && delta.normalize().dot(KingGeometry.forward(yaw)) > 0.3
                        && Math.abs(delta.y) <= king.getBbHeight() * 0.65 && king.hasLineOfSight(player)) {
                        KingDamage.hit(king, player, KingDamage.Attack.MELEE, attackPhase);
                        break;
                    }
                }
            }
            case SWEEP -> sweep(level, players, tick);
            case RUPTURE -> rupture(level, players, tick);
        }
        if (age >= move.duration) {
            // This is read before `cancel()` clears `move`. A finished major move then sets the
            // gap to the next one to max(34, 54 - 6 × phase): 54 ticks at phase 0, 36 at phase 3,
            // and 34 from phase 4 on.
            boolean major = move != Move.MELEE;
            cancel();
            king.action(0);
            if (major) nextMajor = king.tickCount + Math.max(34, 54 - phase * 6);
        }
    }

    private void wave(ServerLevel level, List<ServerPlayer> players, int tick) {
        // PUNCH centres on its aim point. STOMP centres 1.2 blocks forward and 0.75 to the side of
        // the origin. SLAM and RAGE centre on the origin itself. Each non-PUNCH centre is snapped
        // to the ground.
        Vec3 centre = move == Move.PUNCH ? aim : KingGeometry.groundPoint(level, move == Move.STOMP
            ? origin.add(KingGeometry.forward(yaw).scale(1.2)).add(-Math.cos(Math.toRadians(yaw)) * 0.75, 0, -Math.sin(Math.toRadians(yaw)) * 0.75) : origin);
        double maximum = switch (move) {
            case PUNCH -> 12;
            case STOMP -> 12 + attackPhase * 2;
            case RAGE -> 30 + attackPhase * 2;
            default -> FinaleConfig.value("slam_radius", 28);
        };
        // Before impact, only warning rings are shown (plus portal particles for RAGE) and no
        // damage is dealt.
        if (tick < move.impact) {
            if (tick % 4 == 0) ring(level, centre.add(0, 0.15, 0), move == Move.PUNCH ? 3.2 : 3, 24);
            if (move == Move.RAGE && tick % 3 == 0) level.sendParticles(ParticleTypes.REVERSE_PORTAL, origin.x, origin.y + 6,
                origin.z, KingGeometry.particles(18 + attackPhase * 4), 3, 5, 3, 0.12);
            return;
        }
        if (tick == move.impact) {
            impact(level, centre, move == Move.PUNCH ? 140 : 90, move == Move.RAGE ? 2.4F : 1.5F);
            // A PUNCH direct hit adds the player to `hits`, which also spares that player from the
            // punch's later shock wave.
            if (move == Move.PUNCH) for (ServerPlayer player : players) {
                if (KingGeometry.horizontal(player.position(), centre) <= 3.2 + player.getBbWidth() / 2
                    && KingGeometry.feetIntersect(player, centre, 3.2) && hits.add(player.getUUID())
                    && KingDamage.hit(king, player, KingDamage.Attack.PUNCH, attackPhase))
                    KingGeometry.launch(player, centre, 2.8 + attackPhase * 0.15, 0.7);
            }
        }
        int duration = move == Move.PUNCH ? 20 : move == Move.STOMP ? 24 : 34;
        // The ring grows linearly from 0 to `maximum` over `duration` ticks after impact. For
        // example, SLAM with the default 28 and a duration of 34 has a radius of 14 at 17 ticks
        // past impact; after `impact + duration` the wave stops.
        double radius = Math.min(maximum, maximum * (tick - move.impact) / duration);
        if (tick > move.impact + duration) return;
        if (tick % 3 == 0) {
            ring(level, centre.add(0, 0.25, 0), radius, 40 + attackPhase * 4);
            dustRing(level, centre, radius, 16);
        }
        for (ServerPlayer player : players) {
            double distance = KingGeometry.horizontal(player.position(), centre);
            double floor = KingGeometry.ground(level, player.getX(), player.getZ(), centre.y);
            // A player is struck only while near the ground (feet no more than 0.7 above the
            // floor, box not below it) and within 1.3 blocks plus half their width of the ring's
            // edge. Jumping over the ring therefore avoids it.
            if (!Double.isFinite(floor) || player.getY() > floor + 0.7 || player.getBoundingBox().maxY < floor
                || Math.abs(distance - radius) > 1.3 + player.getBbWidth() / 2 || !hits.add(player.getUUID())) continue;
            KingDamage.Attack attack = switch (move) { case STOMP -> KingDamage.Attack.STOMP; case RAGE -> KingDamage.Attack.RAGE;
                case PUNCH -> KingDamage.Attack.PUNCH_WAVE; default -> KingDamage.Attack.SLAM; };
            // Because of operator precedence, RAGE launches at 2.1 and every other wave at 1.3 +
            // 0.1 × phase.
            if (KingDamage.hit(king, player, attack, attackPhase)) KingGeometry.launch(player, centre, move == Move.RAGE ? 2.1 : 1.3 + attackPhase * 0.1, 0.38);
        }
    }

    /**
     * After a 26-tick warning, the blade sweeps from -75° to +75° around the frozen yaw in 15°
     * steps on ticks 28 to 38.
     */
    private void sweep(ServerLevel level, List<ServerPlayer> players, int tick) {
        if (tick < 26) {
            if (tick % 4 == 0) ring(level, origin.add(0, 1, 0), 9, 20);
            return;
        }
        if (tick < 28 || tick > 38) return;
        double angle = -75 + (tick - 28) * 15;
        Vec3 direction = KingGeometry.forward(yaw + (float) angle);
        for (int distance = 3; distance <= 11; distance += 2) level.sendParticles(ParticleTypes.SWEEP_ATTACK,
            origin.x + direction.x * distance, origin.y + 2.5, origin.z + direction.z * distance, KingGeometry.particles(1), 0.2, 0.4, 0.2, 0);
        if (tick == 30) king.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 3, 0.45F);
        for (ServerPlayer player : players) {
            Vec3 delta = player.position().subtract(origin);
            double distance = delta.horizontalDistance();
            if (distance < 1 || distance > 11 + player.getBbWidth() / 2 || delta.y > 7.5
                || player.getBoundingBox().maxY < origin.y - 0.5) continue;
            Vec3 flat = delta.multiply(1, 0, 1).normalize();
            // A player must be in front of the King (dot product above 0.2) and within 20° of the
            // blade's current direction, so each player is caught only as the blade passes them.
            if (flat.dot(KingGeometry.forward(yaw)) <= 0.2 || flat.dot(direction) < Math.cos(Math.toRadians(20))
                || !king.hasLineOfSight(player) || !hits.add(player.getUUID())) continue;
            if (KingDamage.hit(king, player, KingDamage.Attack.SWEEP, attackPhase)) KingGeometry.launch(player, origin, 1.9, 0.25);
        }
    }

    private void rupture(ServerLevel level, List<ServerPlayer> players, int tick) {
        // On the first tick, lines are aimed at players from farthest to nearest, each 30 blocks
        // long. A line is skipped if its end lands within 8 blocks of an existing line's end, and
        // at most 2 + phase lines are made.
        if (tick == 0) for (ServerPlayer player : players.stream().sorted(Comparator.<ServerPlayer>comparingDouble(p -> p.distanceToSqr(king)).reversed()).toList()) {
            Vec3 end = player.position().subtract(origin).multiply(1, 0, 1).normalize().scale(30).add(origin);
            if (lanes.stream().noneMatch(l -> KingGeometry.horizontal(l.end, end) < 8)) lanes.add(new Lane(end));
            if (lanes.size() >= 2 + attackPhase) break;
        }
        if (tick < move.impact && tick % 6 == 0) for (Lane lane : lanes) for (int i = 1; i <= 10; i++) {
            Vec3 sample = KingGeometry.groundPoint(level, origin.lerp(lane.end, i / 10.0));
            level.sendParticles(ParticleTypes.WITCH, sample.x, sample.y + 0.15, sample.z, KingGeometry.particles(2), 0.6, 0.05, 0.6, 0);
        }
        int stage = tick - move.impact;
        // Phases 0–1 step every 5 ticks, phases 2–3 every 4, and phase 4 and up every 3.
        int cadence = Math.max(3, 5 - attackPhase / 2);
        // Ten steps per line after impact. Step k erupts at (k + 1) / 10 of the way along the
        // line, so the last step reaches the full 30 blocks.
        if (stage < 0 || stage % cadence != 0 || stage / cadence >= 10) return;
        for (Lane lane : lanes) {
            Vec3 point = KingGeometry.groundPoint(level, origin.lerp(lane.end, (stage / cadence + 1) / 10.0));
            debris(level, point, 18);
            level.sendParticles(ParticleTypes.POOF, point.x, point.y + 0.4, point.z, KingGeometry.particles(6), 1, 1, 1, 0.08);
            if (stage % (cadence * 3) == 0) level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.7F, 0.65F);
            for (ServerPlayer player : players) if (KingGeometry.horizontal(player.position(), point) <= 2.1
                && KingGeometry.feetIntersect(player, point, 2.0) && hits.add(player.getUUID())
                && KingDamage.hit(king, player, KingDamage.Attack.RUPTURE, attackPhase)) KingGeometry.launch(player, point, 1.1, 0.55);
        }
    }

    private void lift(ServerLevel level, FinaleManager manager, List<ServerPlayer> players, int tick) {
        // On tick 20, each grounded, non-flying player gets a lift target of 35 blocks above the
        // floor under them, plus 10/3 per phase. The target is capped below the world's top.
        if (tick == 20) for (ServerPlayer player : players) {
            if (player.isPassenger() || player.isFallFlying() || player.getAbilities().flying) continue;
            double floor = KingGeometry.ground(level, player.getX(), player.getZ(), origin.y);
            if (!Double.isFinite(floor)) continue;
            double requested = floor + 35 + attackPhase * (10.0 / 3.0);
            // Stop the lift one block below the first obstruction above the player.
            double top = Math.min(requested, level.getMaxY() - player.getBbHeight() - 2);
            double startY = player.getY();
            for (double candidate = startY + 1.0; candidate <= top; candidate += 1.0) {
                if (!level.noCollision(player, player.getBoundingBox().move(0, candidate - startY, 0))) {
                    top = candidate - 1.0;
                    break;
                }
            }
            // Players with less than 8 blocks of clear rise are not lifted at all.
            if (top - player.getY() >= 8) {
                manager.clearBossFallProtection(player);
                lifted.add(new Lift(player, player.position(), top));
            }
        }
        if (tick >= 20 && tick < 130) {
            Iterator<Lift> iterator = lifted.iterator();
            while (iterator.hasNext()) {
                Lift rising = iterator.next();
                ServerPlayer player = rising.player;
                // A lift is dropped if the player leaves the fight, mounts, flies, drifts more
                // than 7 blocks sideways from the start, or ends up more than 55 blocks from the
                // target height.
                if (!manager.isBossCombatant(player) || player.isPassenger() || player.isFallFlying() || player.getAbilities().flying
                    || KingGeometry.horizontal(player.position(), rising.start) > 7 || Math.abs(player.getY() - rising.top) > 55) {
                    iterator.remove();
                    continue;
                }
                // A cosine ease over 80 ticks: progress is 1/80 at tick 20 and reaches 1 at tick
                // 99, after which the player is held near `top` until tick 130.
                double progress = Math.clamp((tick - 19) / 80.0, 0.0, 1.0);
                double targetY = rising.start.y + (rising.top - rising.start.y) * (0.5 - 0.5 * Math.cos(progress * Math.PI));
                // The velocity closes the remaining gap to the eased height plus a small upward
                // bias, limited to between -0.05 and 0.95 per tick.
                double targetVelocity = Math.clamp(targetY - player.getY() + 0.08, -0.05, 0.95);
                // Release the player if the next upward step would collide.
                if (!level.noCollision(player, player.getBoundingBox().move(0, Math.max(0.1, targetVelocity + 0.1), 0))) {
                    iterator.remove();
                    continue;
                }
                player.setDeltaMovement(player.getDeltaMovement().x, targetVelocity, player.getDeltaMovement().z);
                // Marking the player makes the server send the changed velocity to their client.
                player.hurtMarked = true;
                if (tick % 5 == 0) {
                    double curve = tick * 0.3;
                    level.sendParticles(ParticleTypes.PORTAL, player.getX() + Math.cos(curve), player.getY() + 1,
                        player.getZ() + Math.sin(curve), KingGeometry.particles(5), 0.2, 0.6, 0.2, 0.03);
                }
            }
        }
        if (tick == 100) king.playSound(SoundEvents.BEACON_AMBIENT, 3, 0.55F);
        // At tick 130 (SKYFALL's impact) any upward velocity is cut to zero, so the lifted players
        // begin to fall.
        if (tick == 130) {
            king.playSound(SoundEvents.ENDERMAN_SCREAM, 4, 0.5F);
            for (Lift rising : lifted) {
                ServerPlayer player = rising.player;
                player.setDeltaMovement(player.getDeltaMovement().x, Math.min(0, player.getDeltaMovement().y), player.getDeltaMovement().z);
                player.hurtMarked = true;
            }
            lifted.clear();
        }
    }

    /**
     * Shared landing effect: block debris, a cloud, two sounds, and a screen shake scaled by
     * `shake`.
     */
    public static void impact(ServerLevel level, Vec3 point, int amount, float shake) {
        debris(level, point, amount);
        level.sendParticles(ParticleTypes.POOF, point.x, point.y + 0.5, point.z, KingGeometry.particles(amount / 2), 3, 0.7, 3, 0.13);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4, 0.45F);
        level.playSound(null, point.x, point.y, point.z, SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 4, 0.5F);
        KingGeometry.shake(level, point, shake, 45, 18);
    }

    public static void debris(ServerLevel level, Vec3 point, int amount) {
        // The debris texture comes from the block just below the point; air falls back to polished
        // blackstone so that particles always appear.
        BlockState state = level.getBlockState(BlockPos.containing(point.add(0, -0.1, 0)));
        if (state.isAir()) state = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), point.x, point.y + 0.25,
            point.z, KingGeometry.particles(amount), 2.5, 0.5, 2.5, 0.16);
    }

    public static void dustRing(ServerLevel level, Vec3 centre, double radius, int points) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            // Each point is snapped to the ground separately, so the dust follows uneven terrain
            // instead of a flat circle.
            Vec3 point = KingGeometry.groundPoint(level, centre.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius));
            level.sendParticles(ParticleTypes.POOF, point.x, point.y + 0.3, point.z, KingGeometry.particles(1),
                0.2, 0.15, 0.2, 0.01);
        }
    }

    public static void ring(ServerLevel level, Vec3 centre, double radius, int points) {
        // The requested point count passes through `KingGeometry.particles` first, then one
        // particle is placed at each evenly spaced angle.
        points = KingGeometry.particles(points);
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2 * i / points;
            level.sendParticles(ParticleTypes.WITCH, centre.x + Math.cos(angle) * radius, centre.y,
                centre.z + Math.sin(angle) * radius, 1, 0.08, 0.15, 0.08, 0.01);
        }
    }
}
