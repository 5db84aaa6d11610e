/*
 * A gravity-free entity with no physics that only carries an opening progress from 0 to 1. The
 * progress is synced to clients, and they read it smoothly between ticks by interpolating from the
 * previous tick's value. It cannot be damaged or collided with, and nothing about it is saved.
 */
package com.jalsaza.finale;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class CosmicPortalEntity extends Entity {
    private static final EntityDataAccessor<Float> OPEN = SynchedEntityData.defineId(CosmicPortalEntity.class, EntityDataSerializers.FLOAT);
    private float oldProgress;

    public CosmicPortalEntity(EntityType<? extends CosmicPortalEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(OPEN, 0.0f); }
    /**
     * Values outside the range are clamped, so 1.5 is stored as 1.0 and -0.2 as 0.0.
     */
    public void setProgress(float progress) { entityData.set(OPEN, Math.clamp(progress, 0.0f, 1.0f)); }
    /**
     * Example: with oldProgress 0.2, a synced value of 0.6 and partialTick 0.5, the result is 0.4.
     */
    public float getProgress(float partialTick) { return Mth.lerp(partialTick, oldProgress, entityData.get(OPEN)); }
    /**
     * Records the current synced value so the next frame's interpolation starts from it.
     */
    @Override public void tick() { oldProgress = entityData.get(OPEN); }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    @Override public boolean canBeCollidedWith(Entity entity) { return false; }
    /**
     * The progress is not saved, so a reloaded portal starts again from the 0.0 default.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}
}
