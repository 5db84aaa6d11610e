/*
 * Defines a GeckoLib-animated boss monster with heavy attributes, melee goals and a server boss
 * bar. The bar's progress follows health on every server AI step, and players are added or removed
 * as they start or stop tracking the entity, so only nearby watchers see it. A landed melee hit
 * triggers the one-shot strike animation on the action controller and an iron golem attack sound.
 * Movement animation switches between walk and idle on its own controller. The entity never
 * despawns by distance and cannot use portals, so it stays where it spawned.
 */
package com.jalsaza.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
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

/**
 * Thorium Colossus, the Stronghold's final boss: a giant armoured golem with a boss bar.
 */
public final class ThoriumColossusEntity extends Monster implements GeoEntity {
    /**
     * Idle and walk loop forever; ATTACK plays once per trigger.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.thorium_colossus.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.thorium_colossus.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.thorium_colossus.attack");

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * The bar is keyed by this entity's UUID and drawn in ten notches.
     */
    private final ServerBossEvent bossBar = new ServerBossEvent(
            getUUID(),
            Component.literal("Thorium Colossus"),
            BossEvent.BossBarColor.GREEN,
            BossEvent.BossBarOverlay.NOTCHED_10
    );

    public ThoriumColossusEntity(EntityType<? extends ThoriumColossusEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Knockback resistance 1.0 ignores knockback entirely, and step height 2 lets it walk up
        // two-block rises without jumping.
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 700.0)
                .add(Attributes.ATTACK_DAMAGE, 26.0)
                .add(Attributes.ARMOR, 22.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ATTACK_KNOCKBACK, 2.0)
                .add(Attributes.STEP_HEIGHT, 2.0);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win; floating first keeps it swimming up in water before it chases
        // anything.
        goalSelector.addGoal(1, new FloatGoal(this));
        // Speed modifier 1.0, and true keeps chasing a target even after losing sight of it.
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 24.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Striking back at an attacker ranks above picking the nearest player, who must also be in
        // sight.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Health over max, e.g. 350 / 700 gives 0.5; the clamp keeps the bar in range if health
        // goes negative or above max.
        bossBar.setProgress(Math.clamp(getHealth() / getMaxHealth(), 0.0F, 1.0F));
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Animation and sound play only when the hit lands.
        boolean hit = super.doHurtTarget(level, target);
        if (hit) {
            // The controller name "action" and animation name "strike" must match those set in
            // registerControllers.
            triggerAnim("action", "strike");
            playSound(SoundEvents.IRON_GOLEM_ATTACK, 1.5F, 0.6F);
        }
        return hit;
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Shows the bar to each player as the entity comes into their tracking range.
        bossBar.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        // Hides it again when the player stops tracking, so far players never keep a stale bar.
        bossBar.removePlayer(player);
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Never despawns, whatever the distance to players.
        return false;
    }

    @Override
    public boolean canUsePortal(boolean allowPassengers) {
        // Blocks every portal, with or without passengers.
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        // 400 base experience on death.
        return 400;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_DAMAGE;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_DEATH;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Five-tick blend; walk while moving, idle otherwise.
        controllers.add(new AnimationController<>("movement", 5,
                state -> state.setAndContinue(state.isMoving() ? WALK : IDLE)));
        // Stays stopped until the strike is triggered by name.
        controllers.add(new AnimationController<>("action", state -> PlayState.STOP)
                .triggerableAnim("strike", ATTACK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }
}
