/*
 * Gives the King one invisible, non-colliding hitbox entity per model bone. Damage and hit checks
 * on a part are passed to the King it belongs to. attach stores the owner's entity id and a part
 * index in synced data and registers the part in a static per-level registry. includeInQuery reads
 * that registry to add live parts to entity searches, and onRemoval takes parts out of it. The owner
 * is looked up again from its id every time it is needed, so a part stops acting once its King is
 * gone, and tick discards it on the server.
 */
package com.jalsaza.finale.boss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

/**
 * Hitbox entity for one model bone of the King. Parts are tracked per level so entity queries can include them,
 * and damage dealt to a part is forwarded to the owning King.
 */
public final class KingBodyPart extends Entity {
    /**
     * Keyed by Level identity, and each set is identity-based. Every read and write holds the
     * map's own lock because queries may run outside the tick thread.
     */
    private static final Map<Level, Set<KingBodyPart>> TRACKED = new IdentityHashMap<>();

    /**
     * Synced id of the owning King. It is -1 until attach runs, so owner() returns null before
     * then.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(KingBodyPart.class,
            EntityDataSerializers.INT);
    /**
     * Index into KingPose.PARTS. bone() clamps it, so out-of-range values map to the first or last
     * part.
     */
    private static final EntityDataAccessor<Integer> PART = SynchedEntityData.defineId(KingBodyPart.class,
            EntityDataSerializers.INT);

    public KingBodyPart(EntityType<? extends KingBodyPart> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, -1);
        builder.define(PART, 0);
    }

    public void attach(ThoriumKingEntity king, int index) {
        entityData.set(OWNER, king.getId());
        entityData.set(PART, index);
        setPos(king.position());
        track();
    }

    private void track() {
        synchronized (TRACKED) {
            TRACKED.computeIfAbsent(level(), ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        }
    }

    /**
     * Returns found itself when no part qualifies. The list is copied only before the first
     * addition, so the caller's list is never changed.
     */
    public static List<Entity> includeInQuery(Level level, Entity requester, AABB area,
            Predicate<? super Entity> filter, List<Entity> found) {
        List<KingBodyPart> parts;
        synchronized (TRACKED) {
            Set<KingBodyPart> set = TRACKED.get(level);
            if (set == null) {
                return found;
            }
            // The parts are copied while the lock is held, so filter and bounding-box checks run
            // without holding it.
            parts = List.copyOf(set);
        }
        List<Entity> result = found;
        for (KingBodyPart part : parts) {
            // Leaves out the requester, removed parts, parts outside the area, parts rejected by
            // the filter and parts already in the list.
            if (part == requester || part.isRemoved() || !part.getBoundingBox().intersects(area)
                    || !filter.test(part) || result.contains(part)) {
                continue;
            }
            if (result == found) {
                result = new ArrayList<>(found);
            }
            result.add(part);
        }
        return result;
    }

    public ThoriumKingEntity owner() {
        // Returns null for a missing id, an entity that is not a King, or a removed King.
        return level().getEntity(entityData.get(OWNER)) instanceof ThoriumKingEntity king && !king.isRemoved()
                ? king
                : null;
    }

    public String bone() {
        return KingPose.PARTS.get(Math.clamp(entityData.get(PART), 0, KingPose.PARTS.size() - 1));
    }

    /** Moves this hitbox to the given bone bounds. */
    public void bounds(AABB box) {
        setPos(box.getCenter());
        setBoundingBox(box);
    }

    @Override
    public void tick() {
        ThoriumKingEntity king = owner();
        // An orphaned part lasts 20 ticks before the server discards it. The client never discards
        // it here.
        if (king == null) {
            if (!level().isClientSide() && tickCount > 20) {
                discard();
            }
            // tick does not call super, so tickCount is advanced by hand on both paths.
            tickCount++;
            return;
        }
        // Registering is repeated every tick. The identity set ignores duplicates, so this only
        // re-adds a part that is missing from its level's set.
        track();
        king.trackPart(this);
        tickCount++;
    }

    @Override
    public boolean isPickable() {
        ThoriumKingEntity king = owner();
        // Parts can be targeted only while their King is in its combat pose.
        return king != null && king.combatPose();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isPickable();
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    public boolean is(Entity entity) {
        // Counts the owner as equal to this part, so identity checks against the King also match
        // its hitboxes.
        return this == entity || owner() == entity;
    }

    /** Forwards damage to the owning King. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        ThoriumKingEntity king = owner();
        // Returns false and does nothing when there is no live owner.
        return king != null && king.hurtServer(level, source, amount);
    }

    @Override
    public void onRemoval(Entity.RemovalReason reason) {
        synchronized (TRACKED) {
            Set<KingBodyPart> set = TRACKED.get(level());
            if (set != null) {
                set.remove(this);
                // Drops the level's entry once its last part leaves, so levels with no parts do
                // not stay in the map.
                if (set.isEmpty()) {
                    TRACKED.remove(level());
                }
            }
        }
        super.onRemoval(reason);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
