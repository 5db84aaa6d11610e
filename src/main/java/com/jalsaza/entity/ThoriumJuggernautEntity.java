/*
 * Defines a slow, armoured melee monster animated through GeckoLib. createAttributes supplies its
 * base stats, registerGoals makes it chase and strike players, and doHurtTarget fires the one-shot
 * strike animation and sound on each landed hit. empowerForStronghold overwrites the max-health
 * and damage base values and sets a flag. The flag is saved with the entity, reapplied in
 * readAdditionalSaveData and raises the experience reward, so an empowered juggernaut keeps its
 * stronger stats across reloads.
 */
package com.jalsaza.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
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

/**
 * Thorium Juggernaut: a slow, heavily armoured melee brute found by ominous trial spawners, the
 * Stronghold rooms and the player spawner item. Stronghold juggernauts are empowered: higher fixed health and damage, set (not stacked) so repeating it on every load
 * changes nothing.
 */
public final class ThoriumJuggernautEntity extends Monster implements GeoEntity {
    /**
     * IDLE and WALK loop for as long as the movement controller keeps selecting them.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.thorium_juggernaut.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.thorium_juggernaut.walk");
    /**
     * Plays once per trigger; doHurtTarget fires it through the "action" controller under the key
     * "strike".
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.thorium_juggernaut.attack");
    /**
     * The base values feed createAttributes. The Stronghold values replace them rather than add to
     * them, so an empowered juggernaut has 360 maximum health, not 220 + 360.
     */
    private static final double BASE_HEALTH = 220.0;
    private static final double BASE_DAMAGE = 16.0;
    private static final double STRONGHOLD_HEALTH = 360.0;
    private static final double STRONGHOLD_DAMAGE = 22.0;

    /**
     * Per-instance GeckoLib animation state, handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set by empowerForStronghold and restored from the "StrongholdEmpowered" save key; it chooses
     * between 150 and 80 experience.
     */
    private boolean strongholdEmpowered;

    public ThoriumJuggernautEntity(EntityType<? extends ThoriumJuggernautEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Full knockback resistance (1.0) means hits do not push it back. A step height of 1.5 lets it
     * walk up one-block ledges without jumping.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, BASE_HEALTH)
                .add(Attributes.ATTACK_DAMAGE, BASE_DAMAGE)
                .add(Attributes.ARMOR, 16.0)
                .add(Attributes.ARMOR_TOUGHNESS, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.23)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 1.2)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    /**
     * Raises health and damage to the Stronghold values and heals to the new maximum the first
     * time; calling it again (the Stronghold does so on every load) changes nothing.
     */
    public void empowerForStronghold() {
        // Read before the flag is set so that only the first call heals. First call: first is true
        // and health is set to 360. A later call: first is false and the current health is left
        // alone.
        boolean first = !strongholdEmpowered;
        strongholdEmpowered = true;
        applyStrongholdAttributes();
        if (first) {
            // applyStrongholdAttributes runs first, so getMaxHealth already returns the new 360
            // maximum here.
            setHealth(getMaxHealth());
        }
    }

    /**
     * getAttribute returns null for an attribute the entity lacks, hence the checks. setBaseValue
     * overwrites, so repeated calls leave the same values.
     */
    private void applyStrongholdAttributes() {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(STRONGHOLD_HEALTH);
        }
        AttributeInstance damage = getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            damage.setBaseValue(STRONGHOLD_DAMAGE);
        }
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win. Floating in water outranks attacking, and looking around only runs
        // when neither is active.
        goalSelector.addGoal(1, new FloatGoal(this));
        // Speed multiplier 1.0; true keeps it pursuing the target after losing sight of it.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Retaliating against whatever hurt it outranks seeking the nearest player. The player
        // search requires line of sight (true).
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // The strike animation and sound play only when the parent attack reports a hit.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // The controller name and animation key must match those registered in
            // registerControllers.
            triggerAnim("action", "strike");
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.2F, 0.8F);
        }
        return hit;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Returning false keeps the juggernaut from travelling through portals.
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // Empowered juggernauts give 150 experience, others 80.
        return strongholdEmpowered ? 150 : 80;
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
        // This key must match the one readAdditionalSaveData reads.
        output.putBoolean("StrongholdEmpowered", strongholdEmpowered);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Saves without the key read as false. An empowered entity gets its Stronghold values back
        // without healing, so its saved health is kept.
        strongholdEmpowered = input.getBooleanOr("StrongholdEmpowered", false);
        if (strongholdEmpowered) {
            applyStrongholdAttributes();
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Switches between walk and idle with a 5-tick transition, depending on whether the entity
        // is moving.
        controllers.add(new AnimationController<>("movement", 5,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // This controller stops unless an animation is triggered, so the strike plays only when
        // doHurtTarget fires it.
        controllers.add(new AnimationController<>("action", state -> PlayState.STOP)
                .triggerableAnim("strike", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
