/*
 * A persistent boss mob with a blue boss bar, melee hits that apply slowness, and two timed
 * abilities driven from the server AI step: a telegraphed area frost pulse and a line-of-sight ice
 * lance. When bound to an arena anchor it is teleported back if it strays more than 64 blocks, and
 * it is discarded once FrostWardenManager no longer reports its UUID as active. On death the
 * manager's finish call decides whether a shard drops. The anchor is saved and reloaded with the
 * entity, and GeckoLib controllers play looping idle or walk animations plus a triggerable strike
 * animation.
 */
package com.jalsaza.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.jalsaza.frost.FrostWardenManager;
import com.jalsaza.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class FrostWardenEntity extends Monster implements GeoEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.frost_warden.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.frost_warden.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.frost_warden.attack");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Notched boss bar whose progress is refreshed each server AI step and whose viewers follow
     * startSeenByPlayer and stopSeenByPlayer.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            getUUID(),
            Component.literal("Frost Warden"),
            BossEvent.BossBarColor.BLUE,
            BossEvent.BossBarOverlay.NOTCHED_20
    );
    /**
     * Null means a free-roaming warden; non-null marks an encounter boss that is checked against
     * the manager and leashed to this position.
     */
    private BlockPos arenaAnchor;
    /**
     * Ticks until the next pulse windup; counts down only on steps where a live target exists, so
     * the first pulse comes 160 targeted ticks in.
     */
    private int pulseCooldown = 160;
    /**
     * Nonzero while a pulse is charging; counts from 20 down, and the pulse fires on the step it
     * reaches 0.
     */
    private int pulseWindup;
    /**
     * Ticks until the next lance attempt; like the pulse cooldown, it only counts while a live
     * target exists.
     */
    private int lanceCooldown = 60;

    public FrostWardenEntity(EntityType<? extends FrostWardenEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 600.0)
                .add(Attributes.ATTACK_DAMAGE, 24.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.5)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    public void bindEncounter(BlockPos anchor) {
        // Stores an immutable copy so later changes to a mutable position passed in cannot move
        // the anchor.
        this.arenaAnchor = anchor.immutable();
    }

    public boolean isEncounterBoss() {
        return arenaAnchor != null;
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.1, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Removes the warden without dying, so no death loot runs and finish is not called for an
        // encounter the manager has already closed.
        if (isEncounterBoss() && !FrostWardenManager.get(level.getServer()).isActive(getUUID())) {
            discard();
            return;
        }
        // Clamped so the bar stays within 0 to 1 even if health is above max.
        bossBar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));

        // 4096 is 64 squared, so the leash triggers beyond 64 blocks from the anchor's bottom
        // center; navigation is stopped so the old path is not resumed after the teleport.
        if (arenaAnchor != null && position().distanceToSqr(Vec3.atBottomCenterOf(arenaAnchor)) > 4096.0) {
            teleportTo(arenaAnchor.getX() + 0.5, arenaAnchor.getY(), arenaAnchor.getZ() + 0.5);
            getNavigation().stop();
        }

        // Both abilities need a live target; without one their counters do not advance.
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            return;
        }
        // Trace: windup set to 20 reaches 16, 12, 8 and 4 on later steps, giving four snowflake
        // bursts as a warning, and the pulse lands on the step it reaches 0. The cooldown does not
        // tick during windup.
        if (pulseWindup > 0) {
            if (--pulseWindup == 0) {
                frostPulse(level);
            } else if (pulseWindup % 4 == 0) {
                level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.2, getZ(), 24, 3.0, 0.1, 3.0, 0.015);
            }
        } else if (--pulseCooldown <= 0) {
            pulseWindup = 20;
            // Below half health the gap shrinks from 200 to 140 ticks; e.g. at 299 of 600 health,
            // 299 < 300 picks 140. Adding the 20-tick windup gives 160 or 220 ticks between
            // pulses.
            pulseCooldown = getHealth() < getMaxHealth() / 2.0F ? 140 : 200;
            triggerAnim("action", "strike");
            playSound(SoundEvents.GLASS_BREAK, 1.0F, 0.6F);
        }

        // The cooldown resets before the range check, so a failed check still waits another 60
        // ticks.
        if (--lanceCooldown <= 0) {
            lanceCooldown = 60;
            // Squared distances 36 and 1024 limit the lance to targets between 6 and 32 blocks
            // away, leaving closer ones to melee.
            if (distanceToSqr(target) > 36.0 && distanceToSqr(target) < 1024.0 && hasLineOfSight(target)) {
                Vec3 from = position().add(0.0, 2.5, 0.0);
                Vec3 to = target.getEyePosition();
                // Dividing by 19 makes i = 0 and i = 19 hit both endpoints, drawing the beam from
                // 2.5 blocks above the warden's feet to the target's eyes.
                for (int i = 0; i < 20; i++) {
                    Vec3 point = from.lerp(to, i / 19.0);
                    level.sendParticles(ParticleTypes.SNOWFLAKE, point.x, point.y, point.z, 1, 0.08, 0.08, 0.08, 0.0);
                }
                // Slowness is applied only when the damage actually lands.
                if (target.hurtServer(level, level.damageSources().mobAttack(this), 10.0F)) {
                    chill(target, 40);
                }
            }
        }
    }

    private void frostPulse(ServerLevel level) {
        level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 0.3, getZ(), 120, 4.0, 0.5, 4.0, 0.04);
        playSound(SoundEvents.POWDER_SNOW_BREAK, 2.0F, 0.65F);
        // The inflated box is a coarse prefilter; the squared distance test of 49 then keeps only
        // players within 7 blocks of the warden who are in view and not in creative or spectator
        // mode.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(7.0, 3.0, 7.0),
                candidate -> candidate.isAlive()
                        && !candidate.isCreative()
                        && !candidate.isSpectator()
                        && distanceToSqr(candidate) <= 49.0
                        && hasLineOfSight(candidate))) {
            if (player.hurtServer(level, level.damageSources().mobAttack(this), 16.0F)) {
                chill(player, 80);
                // Math.max never shortens a freeze the player already has, and raises shorter ones
                // to 180 ticks.
                player.setTicksFrozen(Math.max(player.getTicksFrozen(), 180));
            }
        }
    }

    private void chill(LivingEntity target, int duration) {
        // Amplifier 0 is Slowness I, with the warden recorded as the effect's source.
        target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, duration, 0), this);
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            triggerAnim("action", "strike");
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.2F, 0.7F);
            if (target instanceof LivingEntity living) {
                chill(living, 60);
            }
        }
        return hit;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // The shard drops only when the manager's finish returns true for this warden.
        if (FrostWardenManager.get(level.getServer()).finish(this)) {
            spawnAtLocation(level, ModItems.FROST_NEXUS_SHARD);
        }
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Also reports the death to the manager when super.die left the warden dead, covering
        // cases where dropCustomDeathLoot is not called.
        if (level() instanceof ServerLevel level && !isAlive()) {
            FrostWardenManager.get(level.getServer()).finish(this);
        }
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Only players tracking the entity see the bar, so it appears and disappears with their
        // view range.
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossBar.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canFreeze() {
        // Makes the warden immune to freezing from powder snow.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Blocks portal travel, so the boss cannot leave its dimension through a portal.
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 300;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.POLAR_BEAR_WARNING;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (arenaAnchor != null) {
            // Stored as a packed long; an unbound warden writes no key.
            output.putLong("FrostWardenAnchor", arenaAnchor.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing key yields null, so a warden saved while unbound reloads as free-roaming;
        // persistence is reapplied after loading.
        arenaAnchor = input.getLong("FrostWardenAnchor").map(BlockPos::of).orElse(null);
        setPersistenceRequired();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Switches between walk and idle loops based on movement, blending over 5 ticks.
        controllers.add(new AnimationController<>("movement", 5,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Returns STOP on its own, so this controller plays only when triggerAnim("action",
        // "strike") starts ATTACK.
        controllers.add(new AnimationController<>("action", state -> PlayState.STOP)
                .triggerableAnim("strike", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
