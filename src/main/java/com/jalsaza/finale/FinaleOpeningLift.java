/*
 * Moves each participant up to the portal during the ascension opening by setting their velocity
 * every tick along an eased path, then gives them a pending teleport to the planet. tick works per
 * player, hold freezes a lifting player, and release ends the lift with skyfall protection.
 * complete reports when every participant has arrived, recovered, gone offline or left the portal
 * dimension. The start point, start time and duration are saved in the participant entry so a
 * reload resumes the same path, and durationMs is also used by FinaleOpening to size the stage.
 */
package com.jalsaza.finale;

import java.util.ArrayList;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class FinaleOpeningLift {
    private final FinaleManager manager;
    private final MinecraftServer server;

    public FinaleOpeningLift(FinaleManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    /**
     * Skips non-participants and anyone who has already arrived or has a pending teleport, then
     * waits for playersReady.
     */
    public void tick(ServerPlayer player) {
        FinaleData data = manager.data();
        FinaleData.Participant entry = manager.entry(player);
        if (data.state != FinaleState.ASCENSION || entry == null
                || entry.portalArrived || entry.pendingTeleport != null) return;
        long portalAge = manager.openingPortalAgeMs();
        if (!manager.opening().playersReady()) return;
        // Admins in spectator or creative skip the lift and go straight to the planet point.
        if (manager.admin(player) && (player.isSpectator() || player.isCreative())) {
            entry.portalArrived = true;
            entry.pendingTeleport = manager.point("planet");
            release(player);
            return;
        }
        FinaleLocations.Point portal = manager.point("portal");
        // Outside the portal dimension, only players already in THORIUM and admins are marked
        // arrived; everyone else waits.
        if (!player.level().dimension().equals(portal.key())) {
            if (player.level().dimension().equals(FinaleLocations.THORIUM)) {
                entry.portalArrived = true;
                release(player);
            } else if (manager.admin(player)) {
                entry.portalArrived = true;
                release(player);
            }
            return;
        }
        // After the timeout, counted from openingPlayersAtMs, the player is marked recovered and
        // sent on anyway. The arrival slot is the entry's position in the participant key order.
        if (data.openingVersion >= 2
                && data.elapsedMs - data.openingPlayersAtMs
                >= FinaleConfig.integer("opening_lift_timeout_seconds", 180, 30, 300) * 1000L) {
            entry.openingRecovered = true;
            release(player);
            entry.pendingTeleport = manager.planetArrival(
                    new ArrayList<>(data.participants.keySet()).indexOf(entry.id));
            data.save(server);
            return;
        }
        // The start is recorded only once; a duration of zero or less forces it to be recomputed.
        if (!entry.openingLift) {
            if (entry.liftStart == null || entry.liftDurationMs <= 0L) {
                entry.liftStart = FinaleLocations.Point.at(player);
                entry.liftStartedMs = data.elapsedMs;
                entry.liftDurationMs = durationMs(entry.liftStart.position(),
                        portal.position(), data.participants.size());
                data.save(server);
            }
            entry.openingLift = true;
            // Stops a chorus fruit that is being eaten when the lift begins.
            if (player.getUseItem().is(Items.CHORUS_FRUIT)) player.stopUsingItem();
        }
        ((OpeningLiftAccess) player).finaleOpeningLift(true);
        player.stopRiding();
        player.resetFallDistance();
        Vec3 centre = portal.position();
        // Arrival: eyes no more than 0.1 below the portal centre and within 2.5 blocks
        // horizontally.
        if (player.getY() + player.getEyeHeight() >= centre.y - 0.1
                && player.position().subtract(centre).horizontalDistance() < 2.5) {
            entry.portalArrived = true;
            release(player);
            entry.pendingTeleport = manager.planetArrival(
                    new ArrayList<>(data.participants.keySet()).indexOf(entry.id));
            data.save(server);
            return;
        }
        // Version 2 times each lift from its own start, with at least 15 s; older data uses one 15
        // s lift starting when the portal finishes expanding.
        double duration = data.openingVersion >= 2 ? Math.max(15_000L, entry.liftDurationMs) : 15_000.0;
        double age = data.openingVersion >= 2 ? data.elapsedMs - entry.liftStartedMs
                : portalAge - FinaleOpening.EXPAND_MS;
        double t = Math.clamp(age / duration, 0.0, 1.0);
        // One tick of 50 ms ahead: a 20,000 ms duration advances t by 0.0025.
        double nextT = Math.min(1.0, t + 50.0 / duration);
        Vec3 start = entry.liftStart == null ? player.position() : entry.liftStart.position();
        Vec3 goal = centre.add(0.0, -0.2, 0.0);
        Vec3 target = start.lerp(goal, ease(t));
        // Step along the eased path and pull back towards it when the player drifts off.
        Vec3 desired = start.lerp(goal, ease(nextT)).subtract(target)
                .add(target.subtract(player.position()).scale(0.18));
        // Keeps 45% of the current motion, smoothing out sudden corrections.
        Vec3 velocity = player.getDeltaMovement().lerp(desired, 0.55);
        double horizontal = velocity.horizontalDistance();
        // Horizontal speed is capped at 0.35 with direction kept: (0.6, 0.2, 0.8) has horizontal
        // 1.0 and becomes (0.21, 0.2, 0.28). Vertical speed is clamped so the player always rises,
        // by 0.03 to 0.38.
        if (horizontal > 0.35) velocity = velocity.multiply(0.35 / horizontal, 1.0, 0.35 / horizontal);
        velocity = new Vec3(velocity.x, Math.clamp(velocity.y, 0.03, 0.38), velocity.z);
        player.setDeltaMovement(velocity);
        // Sent every tick so the client applies the server-set motion.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * The player must be a participant, since entry is dereferenced without a check.
     */
    public void hold(ServerPlayer player) {
        if (!manager.entry(player).openingLift) return;
        ((OpeningLiftAccess) player).finaleOpeningLift(true);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    /**
     * The flag is cleared even when no lift was running, but motion and protection change only if
     * one was.
     */
    public void release(ServerPlayer player) {
        FinaleData.Participant entry = manager.entry(player);
        if (entry == null) return;
        if (entry.openingLift || ((OpeningLiftAccess) player).finaleOpeningLift()) {
            ((OpeningLiftAccess) player).finaleOpeningLift(false);
            player.setDeltaMovement(Vec3.ZERO);
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
            manager.skyfallProtected(player, 160);
        }
        entry.openingLift = false;
    }

    /**
     * 1,950 ms per unit of the larger of vertical/7 and horizontal/6, plus 250 ms per started
     * group of 8 players, at least 15 s. Vertical 70 and horizontal 30 give 10 × 1,950 = 19,500,
     * plus 2 × 250 for 10 players, totalling 20,000.
     */
    public static long durationMs(Vec3 start, Vec3 portal, int players) {
        double vertical = Math.abs(portal.y - start.y);
        double horizontal = portal.subtract(start).horizontalDistance();
        return (long) Math.max(15_000.0,
                1_950.0 * Math.max(vertical / 7.0, horizontal / 6.0) + Math.ceil(players / 8.0) * 250.0);
    }

    /**
     * Older data also requires remainingMs to reach zero before the lift can complete.
     */
    public boolean complete() {
        FinaleData data = manager.data();
        if (!manager.opening().playersReady()
                || (data.openingVersion < 2 && data.remainingMs != 0L)) return false;
        return data.participants.values().stream().allMatch(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
            return entry.portalArrived || entry.openingRecovered || player == null
                    || !player.level().dimension().equals(manager.point("portal").key());
        });
    }

    // Smootherstep easing: zero velocity and acceleration at both ends.
    private static double ease(double t) {
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }
}
