/*
 * Pulls a capped group of nearby ordinary mobs into the portal during the ascension opening and
 * returns any that never arrive. The first tick() picks the candidates nearest the spawn point and
 * saves each one's position, rotation and physics flags in the finale data by UUID. Later ticks
 * steer every loaded FLYING mob toward the portal and discard it on arrival. loaded(), cleanup()
 * and shutdown() work from the same map, so a mob unloaded mid-flight is removed, taken over again
 * or restored when it returns.
 */
package com.jalsaza.finale;

import com.jalsaza.claim.AdminClaimManager;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.frost.FrostBladeManager;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Selects, controls and safely restores the finite group of ordinary mobs drawn into the portal.
 */
final class FinaleOpeningMobs {
    /**
     * Marks mobs that control() took over; restore() ignores any mob without it.
     */
    private static final String TAG = "thorium_opening_mob";
    private static final Set<String> ORDINARY = Set.of(
            "zombie", "husk", "drowned", "skeleton", "stray", "bogged", "spider", "cave_spider",
            "creeper", "slime", "silverfish", "endermite", "phantom");

    private final FinaleManager manager;
    private final MinecraftServer server;

    FinaleOpeningMobs(final FinaleManager manager, final MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    /**
     * True only in ASCENSION with openingVersion at least 2, after selection has happened and
     * before tick() closes the phase.
     */
    private boolean active() {
        final var data = this.manager.data();
        return data.state == FinaleState.ASCENSION && data.openingVersion >= 2
                && data.openingMobsStarted && !data.openingMobsDone;
    }

    /**
     * Accepts only plain vanilla mobs of the listed types: alive, unnamed, not persistent, with
     * default flags, and with no tags, team, rider, vehicle or leash. It also rejects frozen mobs
     * and any mob inside an admin or team claim that blocks mob griefing.
     */
    private boolean eligible(final Mob mob) {
        final Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        final ServerLevel level = this.server.overworld();
        return id.getNamespace().equals("minecraft") && ORDINARY.contains(id.getPath())
                && mob.isAlive() && !mob.hasCustomName() && !mob.isPersistenceRequired()
                && !mob.isInvulnerable() && !mob.isNoAi() && !mob.isNoGravity()
                && !mob.noPhysics && mob.entityTags().isEmpty() && mob.getTeam() == null
                && !mob.isPassenger() && !mob.isVehicle() && !mob.isLeashed()
                && !FrostBladeManager.isFrozen(mob)
                && !AdminClaimManager.get(this.server).blocksMobGriefing(level, mob.blockPosition(), mob)
                && !TeamClaimManager.get(this.server).blocksMobGriefing(level, mob.blockPosition(), mob);
    }

    void tick() {
        final var data = this.manager.data();
        final ServerLevel level = this.server.overworld();
        final Vec3 portal = this.manager.point("portal").position();
        if (!data.openingMobsStarted) {
            // The flag and start time are set before selecting, so no later tick or reload selects
            // a second group.
            data.openingMobsStarted = true;
            data.openingMobsAtMs = data.elapsedMs;
            // Radius defaults to 48 within 8..128 and limit to 24 within 0..64. The box searched
            // is a cube, so corner mobs beyond the radius still count.
            final double radius = FinaleConfig.integer("opening_mob_radius", 48, 8, 128);
            final int limit = FinaleConfig.integer("opening_mob_limit", 24, 0, 64);
            final Vec3 centre = this.manager.point("spawn").position();
            final List<Mob> candidates = level.getEntitiesOfClass(Mob.class,
                    new AABB(centre, centre).inflate(radius), this::eligible);
            // Nearest first, so the limit keeps the closest candidates.
            candidates.sort(Comparator.comparingDouble(mob -> mob.distanceToSqr(centre)));
            for (final Mob mob : candidates.stream().limit(limit).toList()) {
                final var state = new FinaleData.OpeningMob();
                state.origin = new FinaleLocations.Point(level.dimension().identifier().toString(),
                        mob.getX(), mob.getY(), mob.getZ(), mob.getYRot(), mob.getXRot());
                state.noAi = mob.isNoAi();
                state.noGravity = mob.isNoGravity();
                state.noPhysics = mob.noPhysics;
                state.invulnerable = mob.isInvulnerable();
                data.openingMobs.put(mob.getUUID(), state);
            }
            data.save(this.server);
        }

        boolean flying = false;
        for (final var entry : data.openingMobs.entrySet()) {
            // Unloaded mobs are skipped here and handled by loaded() when they come back.
            if (entry.getValue().status != FinaleData.OpeningMob.Status.FLYING
                    || !(level.getEntity(entry.getKey()) instanceof Mob mob)) {
                continue;
            }
            flying = true;
            control(mob);
            final Vec3 delta = portal.add(0.0, -0.3, 0.0).subtract(mob.position());
            // Arrival means within 3 blocks of a point 0.3 below the portal, or at or above portal
            // height and within 3 blocks horizontally.
            if (delta.length() < 3.0 || mob.getY() >= portal.y && delta.horizontalDistance() < 3.0) {
                entry.getValue().status = FinaleData.OpeningMob.Status.CONSUMED;
                // Saved before discard so a reload treats the mob as gone.
                data.save(this.server);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, mob.getX(), mob.getY(), mob.getZ(),
                        12, 0.5, 0.5, 0.5, 0.1D);
                mob.discard();
            } else {
                // Speed starts at 0.8 and grows by one per 1800 ms since selection. It is 1.8 at
                // 1800 ms and is capped at 3.2 from 4320 ms.
                final double speed = Math.min(3.2, 0.8 + (data.elapsedMs - data.openingMobsAtMs) / 1_800.0);
                // Each step is capped at the remaining distance and keeps 15% of the mob's current
                // motion. Velocity is then zeroed so vanilla movement adds no drift.
                final Vec3 motion = delta.normalize().scale(Math.min(speed, delta.length()))
                        .lerp(mob.getDeltaMovement(), 0.15);
                mob.move(MoverType.SELF, motion);
                mob.setDeltaMovement(Vec3.ZERO);
                mob.resetFallDistance();
                mob.hurtMarked = true;
            }
        }
        // The phase closes when nothing is flying after at least 1000 ms, or at 12000 ms
        // regardless; cleanup() then restores any stragglers.
        final long elapsed = data.elapsedMs - data.openingMobsAtMs;
        if ((!flying && elapsed >= 1_000) || elapsed >= 12_000) {
            cleanup();
            data.openingMobsDone = true;
            data.save(this.server);
        }
    }

    private void control(final Mob mob) {
        mob.addTag(TAG);
        mob.setNoAi(true);
        mob.getNavigation().stop();
        mob.setNoGravity(true);
        mob.noPhysics = true;
        mob.setInvulnerable(true);
        mob.resetFallDistance();
    }

    void loaded(final Mob mob) {
        final var state = this.manager.data().openingMobs.get(mob.getUUID());
        if (state == null) {
            return;
        }
        if (state.status == FinaleData.OpeningMob.Status.CONSUMED) {
            mob.discard();
        } else if (state.status == FinaleData.OpeningMob.Status.FLYING && this.active()) {
            this.control(mob);
            if (this.manager.data().paused) {
                mob.setDeltaMovement(Vec3.ZERO);
            }
        } else {
            // Opening is over or the mob is no longer flying; put it back where it was.
            state.status = FinaleData.OpeningMob.Status.RESTORE;
            this.restore(mob, state);
        }
    }

    /**
     * If the origin is blocked, searches rings of radius 1 to 4, at 0 to 3 blocks above the
     * origin, for a free spot over a solid block. With none found, the mob is marked consumed and
     * discarded.
     */
    private void restore(final Mob mob, final FinaleData.OpeningMob state) {
        if (!mob.entityTags().contains(TAG)) {
            return;
        }
        Vec3 destination = state.origin.position();
        if (!this.free(mob, destination)) {
            destination = null;
            // The null checks in each loop condition stop the whole search once a spot is found;
            // break leaves only the innermost loop.
            for (int radius = 1; radius <= 4 && destination == null; radius++) {
                for (int y = 0; y <= 3 && destination == null; y++) {
                    for (int x = -radius; x <= radius && destination == null; x++) {
                        for (int z = -radius; z <= radius; z++) {
                            final Vec3 candidate = state.origin.position().add(x, y, z);
                            // Search spots, unlike the origin, also need a block with collision
                            // directly below.
                            if (this.free(mob, candidate) && !mob.level().getBlockState(BlockPos.containing(candidate).below())
                                    .getCollisionShape(mob.level(), BlockPos.containing(candidate).below()).isEmpty()) {
                                destination = candidate;
                                break;
                            }
                        }
                    }
                }
            }
            if (destination == null) {
                state.status = FinaleData.OpeningMob.Status.CONSUMED;
                this.manager.data().save(this.server);
                mob.discard();
                return;
            }
        }
        mob.setPos(destination);
        mob.setYRot(state.origin.yaw());
        mob.setXRot(state.origin.pitch());
        mob.setNoAi(state.noAi);
        mob.setNoGravity(state.noGravity);
        mob.noPhysics = state.noPhysics;
        mob.setInvulnerable(state.invulnerable);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.resetFallDistance();
        // The tag is removed last, so a repeat restore on the same mob does nothing.
        mob.removeTag(TAG);
        mob.hurtMarked = true;
    }

    /**
     * Free means the chunk is loaded, the block holds no fluid, and the mob's box moved there
     * collides with nothing.
     */
    private boolean free(final Mob mob, final Vec3 position) {
        final BlockPos block = BlockPos.containing(position);
        return mob.level().hasChunkAt(block)
                && mob.level().getFluidState(block).isEmpty()
                && mob.level().noCollision(mob, mob.getBoundingBox().move(position.subtract(mob.position())));
    }

    void hold() {
        for (final var entry : this.manager.data().openingMobs.entrySet()) {
            if (entry.getValue().status == FinaleData.OpeningMob.Status.FLYING
                    && this.server.overworld().getEntity(entry.getKey()) instanceof Mob mob) {
                this.control(mob);
                mob.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /**
     * Marks every FLYING mob RESTORE; loaded ones are restored now, and unloaded ones are restored
     * by loaded() when their chunk returns.
     */
    void cleanup() {
        for (final var entry : this.manager.data().openingMobs.entrySet()) {
            if (entry.getValue().status == FinaleData.OpeningMob.Status.FLYING) {
                entry.getValue().status = FinaleData.OpeningMob.Status.RESTORE;
                if (this.server.overworld().getEntity(entry.getKey()) instanceof Mob mob) {
                    this.restore(mob, entry.getValue());
                }
            }
        }
    }

    /**
     * Restores loaded flying mobs but leaves their saved status FLYING, so on a later load
     * loaded() takes them over again if the opening is still active.
     */
    void shutdown() {
        for (final var entry : this.manager.data().openingMobs.entrySet()) {
            if (entry.getValue().status == FinaleData.OpeningMob.Status.FLYING
                    && this.server.overworld().getEntity(entry.getKey()) instanceof Mob mob) {
                this.restore(mob, entry.getValue());
            }
        }
    }
}
