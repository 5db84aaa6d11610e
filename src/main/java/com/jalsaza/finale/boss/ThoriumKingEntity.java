/*
 * Runs the finale boss as one large server-driven mob whose current move is a synced action
 * number, so clients can pick an animation and sample a skeletal pose from it. Each server tick,
 * tick() drains queued player damage through a refilling damage budget, and customServerAiStep()
 * reacts to the finale state, picks a target, leashes the boss to its anchor, and hands control to
 * KingAbilities before falling back to walking and melee. Hits are never applied in hurtServer();
 * they are queued per player and applied later by flushHits(). Separate KingBodyPart entities, one
 * per bone in KingPose.PARTS, follow the sampled pose as hitboxes. Health never reaches zero here,
 * so defeat always goes through FinaleManager.bossDefeated() and action 4.
 */
package com.jalsaza.finale.boss;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.FinaleState;
import com.jalsaza.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class ThoriumKingEntity extends Monster implements GeoEntity {
    /**
     * Synced action id: 0 is idle or walk, and 1 to 10 map to the one-shot animations in
     * registerControllers (4 is death, 5 is summon).
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.INT);
    /**
     * Game time when the current action began, used both for the action's elapsed time and for the
     * 4-tick blend.
     */
    private static final EntityDataAccessor<Long> ACTION_START = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.LONG);
    /**
     * FROM_ACTION, FROM_TIME and FROM_WALKING together snapshot the outgoing pose at the moment
     * action() switches.
     */
    private static final EntityDataAccessor<Integer> FROM_ACTION = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> FROM_TIME = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> WALKING = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> FROM_WALKING = SynchedEntityData.defineId(ThoriumKingEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds at most one part per bone: trackPart skips duplicates and ensureBodyParts skips bones
     * already covered.
     */
    private final List<KingBodyPart> bodyParts = new ArrayList<>();
    private static final RawAnimation IDLE = animation("idle", true), WALK = animation("walk", true), SKYFALL = animation("skyfall", false), SLAM = animation("slam", false), ATTACK = animation("attack", false), DEATH = animation("death", false), SUMMON = animation("summon", false), STOMP = animation("stomp", false), SWEEP = animation("sweep", false), RUPTURE = animation("rupture", false), RAGE = animation("rage_wave", false), PUNCH = animation("ground_punch", false);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final KingAbilities abilities = new KingAbilities(this);
    /**
     * Starts hidden; tick() shows it only while this entity is the recorded boss and the fight or
     * death state is active.
     */
    private final ServerBossEvent bar = new ServerBossEvent(getUUID(), Component.literal("THE THORIUM KING"), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Player UUID to the tickCount of that player's last accepted hit; stale entries are pruned
     * every 200 ticks in flushHits.
     */
    private final Map<UUID, Integer> lastHits = new HashMap<>();
    /**
     * Queued damage per player in real health units, already divided by damageScale; insertion
     * order keeps damage recording in hit order.
     */
    private final Map<ServerPlayer, Double> pendingHits = new LinkedHashMap<>();
    private DamageSource pendingSource;
    /**
     * Budget of health that may be removed, in health points; flushHits refills it and caps it at
     * ten ticks' worth.
     */
    private double damageCredit;
    private int creditTick;
    private boolean configured;
    /**
     * Ratio of intended encounter health to actual max health, never below 1; converts between
     * player damage and real health.
     */
    private double damageScale = 1.0;

    public ThoriumKingEntity(EntityType<? extends ThoriumKingEntity> type, Level level) {
        super(type, level); bar.setVisible(false); setPersistenceRequired(); setCustomName(Component.literal("THE THORIUM KING"));
    }
    private static RawAnimation animation(String name, boolean loop) { return loop ? RawAnimation.begin().thenLoop("animation.thorium_king." + name) : RawAnimation.begin().thenPlay("animation.thorium_king." + name); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(ACTION, 0); builder.define(ACTION_START, 0L); builder.define(FROM_ACTION, 0); builder.define(FROM_TIME, 0F); builder.define(WALKING, false); builder.define(FROM_WALKING, false); }
    /**
     * Action 4 always cancels abilities, drops queued hits and re-enables AI, even when already in
     * action 4; any other repeat is ignored so ACTION_START is not reset.
     */
    public void action(int action) {
        if (action == 4) { abilities.cancel(); pendingHits.clear(); setNoAi(false); }
        if (action == entityData.get(ACTION)) return;
        // Remember the outgoing pose so the client can blend into the new action
        entityData.set(FROM_ACTION, entityData.get(ACTION)); entityData.set(FROM_TIME, (float) poseTime(0f)); entityData.set(FROM_WALKING, entityData.get(WALKING));
        // ACTION_START is written before ACTION so the new action starts its clock at zero.
        entityData.set(ACTION_START, level().getGameTime()); entityData.set(ACTION, action);
    }
    /**
     * Idle uses absolute game time, scaled by 1 + 0.15 per phase, so its loop never restarts;
     * other actions use seconds since ACTION_START, floored at 0. Example: 30 ticks in with
     * partialTick 0.5 gives 1.525 s.
     */
    private double poseTime(float partialTick) { return entityData.get(ACTION) == 0 ? (level().getGameTime() + partialTick) * (1 + phase() * .15) / 20 : Math.max(0f, level().getGameTime() - entityData.get(ACTION_START) + partialTick) / 20f; }
    public Map<String, KingPose.Transform> pose(float partialTick) {
        var current = KingPose.sample(entityData.get(ACTION), poseTime(partialTick), entityData.get(WALKING));
        // Fades from the saved pose over 4 ticks, matching the controller's transition length; 2
        // ticks after a switch the blend is 0.5.
        double blend = Math.clamp((level().getGameTime() - entityData.get(ACTION_START) + partialTick) / 4.0, 0.0, 1.0);
        return blend >= 1 ? current : KingPose.blend(KingPose.sample(entityData.get(FROM_ACTION), entityData.get(FROM_TIME), entityData.get(FROM_WALKING)), current, blend);
    }
    /**
     * False during death (4) and summon (5), or once the entity is no longer alive.
     */
    public boolean combatPose() { return entityData.get(ACTION) != 4 && entityData.get(ACTION) != 5 && isAlive(); }
    public void trackPart(KingBodyPart part) { if (!bodyParts.contains(part)) bodyParts.add(part); }
    public void updateBodyParts(float partialTick) {
        if (bodyParts.isEmpty()) return;
        // Clients use interpolated position and body rotation so hitboxes move smoothly between
        // ticks; the server uses the raw values.
        var boxes = KingPose.bounds(pose(partialTick), level().isClientSide() ? getPosition(partialTick) : position(), level().isClientSide() ? Mth.rotLerp(partialTick, yBodyRotO, yBodyRot) : yBodyRot);
        bodyParts.removeIf(Entity::isRemoved);
        for (var part : bodyParts) part.bounds(boxes.get(part.bone()));
    }
    private void ensureBodyParts(ServerLevel level) {
        bodyParts.removeIf(Entity::isRemoved);
        // Spawns a part for any bone that has none, passing the bone's index in KingPose.PARTS; a
        // part is tracked only if spawning succeeded, so a failed bone is retried on the next
        // tick.
        for (int i = 0; i < KingPose.PARTS.size(); i++) { String bone = KingPose.PARTS.get(i); if (bodyParts.stream().anyMatch(p -> p.bone().equals(bone))) continue; KingBodyPart part = new KingBodyPart(ModEntities.KING_BODY_PART, level); part.attach(this, i); if (level.addFreshEntity(part)) bodyParts.add(part); }
        updateBodyParts(0f);
    }
    public KingAbilities abilities() { return abilities; }
    public double effectiveMaxHealth() { return getMaxHealth() * damageScale; }
    /**
     * Adds the scaling fraction per player above ten. Example with defaults: 14 players gives
     * 18000 × (1 + 4 × 0.08) = 23760; ten or fewer give 18000.
     */
    public static double encounterHealth(int registeredPlayers) { return FinaleConfig.value("boss_health", 18000.0) * (1 + Math.max(0, registeredPlayers - 10) * FinaleConfig.value("boss_player_scaling", .08)); }
    public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 18000).add(Attributes.ATTACK_DAMAGE, 22).add(Attributes.ARMOR, 24).add(Attributes.ARMOR_TOUGHNESS, 16).add(Attributes.MOVEMENT_SPEED, .24).add(Attributes.FOLLOW_RANGE, 96).add(Attributes.KNOCKBACK_RESISTANCE, 1).add(Attributes.STEP_HEIGHT, 3); }
    public void configure(FinaleManager manager, float recoveredHealth) {
        double health = encounterHealth(manager.data().participants.size());
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        // If the attribute caps the base value, getMaxHealth stays below health and damageScale
        // absorbs the difference; otherwise it is 1.
        damageScale = Math.max(1, health / getMaxHealth());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(KingDamage.raw(KingDamage.Attack.MELEE, 0));
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(FinaleConfig.value("boss_knockback_resistance", 1.0));
        // A positive recovered value restores saved health, capped at the new max; zero or less
        // starts at full health.
        setHealth(recoveredHealth > 0 ? Math.min(recoveredHealth, getMaxHealth()) : getMaxHealth());
        // Starting credit equals max/480, which is the full ten-tick cap when the damage budget is
        // the default 240 seconds.
        configured = true; damageCredit = getMaxHealth() / 480.0; creditTick = tickCount;
    }
    /**
     * No goals are registered; all movement and attack choices come from customServerAiStep.
     */
    @Override protected void registerGoals() { }
    @Override public void tick() {
        super.tick(); if (level().isClientSide()) updateBodyParts(0f);
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        // Counts as walking above 0.01 blocks per tick of horizontal motion (0.0001 squared).
        entityData.set(WALKING, getDeltaMovement().horizontalDistanceSqr() > .0001); ensureBodyParts(level);
        var data = FinaleManager.get(level.getServer()).data();
        // The condition guards only abilities.cancel(); flushHits runs on every server tick so
        // queued hits never carry over.
        if (isNoAi() || data.paused || data.state != FinaleState.BOSS_FIGHT) abilities.cancel(); flushHits(level, FinaleManager.get(level.getServer()));
        // Shows 0 during death because health is held at 1 rather than reaching 0.
        bar.setProgress(data.state == FinaleState.BOSS_DEATH ? 0 : Math.clamp(getHealth() / getMaxHealth(), 0, 1));
        bar.setVisible(getUUID().equals(data.boss) && (data.state == FinaleState.BOSS_FIGHT || data.state == FinaleState.BOSS_DEATH));
    }
    @Override protected void customServerAiStep(ServerLevel level) {
        var manager = FinaleManager.get(level.getServer());
        // Any king that is not the recorded boss removes itself, which prevents duplicates.
        if (!getUUID().equals(manager.data().boss)) { discard(); return; }
        // Configures on the first AI step using the saved boss health, so a reloaded fight resumes
        // at its old health.
        if (!configured) configure(manager, manager.data().bossHealth);
        if (manager.data().paused) { abilities.cancel(); getNavigation().stop(); setDeltaMovement(Vec3.ZERO); return; }
        if (manager.data().state == FinaleState.BOSS_DEATH) { action(4); getNavigation().stop(); setDeltaMovement(Vec3.ZERO); return; }
        if (manager.data().state == FinaleState.BOSS_SUMMONING) { action(5); getNavigation().stop(); return; }
        // Any state other than fight, death, summoning or paused removes the boss and clears its
        // bar.
        if (manager.data().state != FinaleState.BOSS_FIGHT) { bar.removeAllPlayers(); discard(); return; }
        // Speed grows 13% per phase; in phase 3 the default 0.24 becomes about 0.334.
        int phase = phase(); getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(FinaleConfig.value("boss_movement_speed", .24) * (1 + phase * 0.13));
        if (tickCount % 10 == 0) {
            // Target the top damage dealer, or the nearest combatant if nobody has dealt damage yet
            var players = manager.bossCombatants();
            ServerPlayer target = players.stream().max(Comparator.comparingDouble(p -> manager.data().bossDamage.getOrDefault(p.getUUID(), 0.0))).orElse(null);
            // max() returns a zero-damage player only when nobody has dealt damage, so that case
            // switches to the nearest combatant.
            if (target != null && manager.data().bossDamage.getOrDefault(target.getUUID(), 0.0) == 0) target = players.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            setTarget(target);
            var anchor = manager.point("boss");
            // Teleports home when more than 40 blocks (1600 squared) from the anchor or below Y
            // 150.
            if (position().distanceToSqr(anchor.position()) > 1600 || getY() < 150) { teleportTo(anchor.x(), anchor.y(), anchor.z()); getNavigation().stop(); }
            if (FinaleConfig.value("particle_intensity", 1.0) > 0)
                level.sendParticles(ParticleTypes.PORTAL, getX(), getY() + 6, getZ(), 8 + phase * 6, 2, 5, 2, .05);
        }
        // Abilities tick first; while one is busy, or a major ability has just started, the boss
        // does not walk or melee.
        abilities.tick(level, manager, phase); if (abilities.busy()) return;
        if (abilities.tryMajor(level, manager, phase)) return;
        LivingEntity target = getTarget();
        if (target instanceof ServerPlayer player && manager.isBossCombatant(player)) {
            getLookControl().setLookAt(target, 25, 25);
            // Repaths only every 15 ticks, with speed rising 10% per phase.
            if (tickCount % 15 == 0) getNavigation().moveTo(target, 1 + phase * 0.10);
            double range = FinaleConfig.value("boss_attack_range", 8.0);
            // Melee picks the nearest combatant in range with line of sight, which need not be the
            // current target.
            var nearby = manager.bossCombatants().stream().filter(p -> distanceToSqr(p) < range * range && hasLineOfSight(p)).min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (nearby != null) abilities.tryMelee(nearby, phase);
        } else getNavigation().stop();
    }
    /**
     * Thresholds on health ratio: above 0.7 is phase 0, above 0.4 is 1, above 0.15 is 2, otherwise
     * 3; for example, half health is phase 1.
     */
    public int phase() { float ratio = getHealth() / getMaxHealth(); return ratio > .7 ? 0 : ratio > .4 ? 1 : ratio > .15 ? 2 : 3; }
    /**
     * Returns true once a hit is queued, but health changes only in the next flushHits; rejected
     * hits return false.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        var manager = FinaleManager.get(level.getServer());
        if (!Float.isFinite(amount) || amount <= 0 || manager.data().paused || manager.data().state != FinaleState.BOSS_FIGHT) return false;
        if (!(source.getEntity() instanceof ServerPlayer player) || !manager.isBossCombatant(player)) return false;
        if (!configured) configure(manager, manager.data().bossHealth);
        // Per-player hit cooldown in ticks
        if (tickCount - lastHits.getOrDefault(player.getUUID(), -100) < 6) return false; lastHits.put(player.getUUID(), tickCount);
        // Raw damage is capped first, then reduced by armor and toughness, then by magic
        // absorption.
        amount = (float) Math.min(amount, FinaleConfig.value("boss_hit_cap", 180.0));
        amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(), (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        amount = getDamageAfterMagicAbsorb(source, amount);
        // Only the last source is kept, and it is used solely for the hurt broadcast.
        pendingHits.merge(player, amount / damageScale, Double::sum); pendingSource = source; return true;
    }
    // Applies queued hits, limited by a damage budget that refills over time
    private void flushHits(ServerLevel level, FinaleManager manager) {
        // Refill rate spreads max health over the budget duration. Example: 1024 max over 240 s
        // gives about 0.213 per tick, capped at about 2.13.
        double perTick = getMaxHealth() / (20 * FinaleConfig.value("boss_damage_budget_seconds", 240.0));
        // Refills by elapsed ticks since the last flush, so skipped ticks are credited too, but
        // never beyond ten ticks' worth.
        damageCredit = Math.min(perTick * 10, damageCredit + perTick * Math.max(0, tickCount - creditTick)); creditTick = tickCount;
        // Outside an active, unpaused fight, queued hits are dropped without spending credit.
        if (manager.data().state != FinaleState.BOSS_FIGHT || manager.data().paused) { pendingHits.clear(); return; }
        if (pendingHits.isEmpty()) return;
        double total = pendingHits.values().stream().mapToDouble(Double::doubleValue).sum();
        // Removes no more than current health, the queued total, or the available credit.
        double applied = Math.min(getHealth(), Math.min(total, damageCredit));
        if (applied > 0 && total > 0) {
            // Scales every share by the same fraction and back up by damageScale for the records.
            // Example: A 3 and B 1 with credit 2 gives ratio 0.5, so A 1.5 and B 0.5, each times
            // damageScale.
            double ratio = applied / total; pendingHits.forEach((p, a) -> manager.recordBossDamage(p, (float) (a * ratio * damageScale)));
            // Health floors at 1 so vanilla death never runs here; the hurt effect is broadcast
            // only on every fourth tick.
            float remaining = (float) (getHealth() - applied); damageCredit -= applied; setHealth(remaining <= 0 ? 1 : remaining); if (tickCount % 4 == 0 && pendingSource != null) level.broadcastDamageEvent(this, pendingSource);
            if (remaining <= 0) { manager.bossDefeated(); action(4); }
        }
        // Prunes hit times older than 200 ticks every 200 ticks so the map does not keep every
        // past attacker.
        pendingHits.clear(); if (tickCount % 200 == 0) lastHits.entrySet().removeIf(e -> tickCount - e.getValue() > 200);
    }
    /**
     * Does not call super: health is held at 1 and defeat goes through the manager and the death
     * action instead of vanilla death.
     */
    @Override public void die(DamageSource source) { if (level() instanceof ServerLevel level) { setHealth(1); FinaleManager.get(level.getServer()).bossDefeated(); action(4); } }
    @Override public void startSeenByPlayer(ServerPlayer player) { super.startSeenByPlayer(player); bar.addPlayer(player); }
    @Override public void stopSeenByPlayer(ServerPlayer player) { super.stopSeenByPlayer(player); bar.removePlayer(player); }
    @Override public void remove(RemovalReason reason) {
        // Discards every tracked part over a copy of the list, then clears the list, so no parts
        // outlive the boss.
        abilities.cancel(); pendingHits.clear(); lastHits.clear(); for (var part : List.copyOf(bodyParts)) part.discard(); bodyParts.clear();
        bar.setVisible(false); bar.removeAllPlayers(); super.remove(reason);
    }
    /**
     * The boss never despawns by distance and never uses portals.
     */
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canUsePortal(boolean allowPassengers) { return false; }
    /**
     * Saves the configured flag and damageScale so a reload does not rescale health.
     */
    @Override protected void addAdditionalSaveData(ValueOutput output) { super.addAdditionalSaveData(output); output.putBoolean("FinaleConfigured", configured); output.putDouble("FinaleDamageScale", damageScale); }
    /**
     * Re-enables AI on load, so a boss saved with AI off resumes acting.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { super.readAdditionalSaveData(input); configured = input.getBooleanOr("FinaleConfigured", false); damageScale = input.getDoubleOr("FinaleDamageScale", 1); setNoAi(false); }
    /**
     * The 4-tick transition matches the pose blend, and idle speed uses the same phase factor as
     * poseTime; unknown ids fall back to walk or idle.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { controllers.add(new AnimationController<>("body", 4, state -> { state.setControllerSpeed(entityData.get(ACTION) == 0 ? 1 + phase() * .15f : 1); return state.setAndContinue(switch (entityData.get(ACTION)) { case 1 -> SKYFALL; case 2 -> SLAM; case 3 -> ATTACK; case 4 -> DEATH; case 5 -> SUMMON; case 6 -> STOMP; case 7 -> SWEEP; case 8 -> RUPTURE; case 9 -> RAGE; case 10 -> PUNCH; default -> state.isMoving() ? WALK : IDLE; }); })); }
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
