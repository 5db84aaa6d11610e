/*
 * A Minecraft mob with GeckoLib animations that cannot be killed: it refills its health every
 * server tick and after every hit, and both death paths are turned into a timed withdrawal that
 * ends with the entity removing itself. customServerAiStep drives one mode per tick in a fixed
 * priority: broadcast, then retreat, then scan, and otherwise combat, ambient speech and scan
 * starts. Per-player UUID maps hold game-time deadlines for scan cooldowns, remembered hostility
 * and warnings. Countdown fields carry each mode. DATA_ACTION syncs the current mode to clients so
 * the animation controller can pick a loop. Every spoken line also passes through
 * showOverheadLine, which briefly replaces the custom name. An AdminState feature flag gates AI,
 * damage, interaction and melee.
 */
package com.jalsaza.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The five RawAnimation constants below feed the two controllers in registerControllers. The four
 * looping ones are chosen from the synced action value and movement. The single-play attack clip
 * is only started through triggerAnim.
 */
public final class NexusSentinelEntity extends PathfinderMob implements GeoEntity {
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.nexus_sentinel.idle");
    private static final RawAnimation SLIDE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.nexus_sentinel.slide");
    private static final RawAnimation SCAN_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.nexus_sentinel.scan");
    private static final RawAnimation RETREAT_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.nexus_sentinel.retreat");
    private static final RawAnimation ATTACK_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.nexus_sentinel.attack");

    /**
     * Used both as a bounding-box inflation for finding scan candidates and, squared (256), as the
     * distance at which a running scan is abandoned.
     */
    private static final int SCAN_RANGE = 16;
    private static final int SPEAK_RANGE = 32;
    /**
     * 82 ticks per scan. tickScan sends its message when scanTicks equals SCAN_TIME / 2 + 1 = 42,
     * which is the 41st tick of the scan.
     */
    private static final int SCAN_TIME = 20 * 4 + 2;
    /**
     * Added to the current game time when a scan starts, so one player cannot be picked by a
     * random scan again for 1800 ticks.
     */
    private static final int SCAN_COOLDOWN_TICKS = 20 * 90;
    /**
     * 9600 ticks that a player who hit the sentinel stays in hostilePlayers. Each new hit pushes
     * the deadline forward again.
     */
    private static final int HOSTILE_MEMORY_TICKS = 20 * 60 * 8;
    private static final int WARNING_COOLDOWN_TICKS = 20 * 25;
    private static final int ATTACK_COOLDOWN_TICKS = 35;
    private static final int PULSE_COOLDOWN_TICKS = 80;
    private static final int RETREAT_TIME = 20 * 8;
    private static final int BROADCAST_TIME = 20 * 27;
    private static final int BROADCAST_LINE_INTERVAL_TICKS = 20 * 3;
    /**
     * Ambient lines are spaced by a random delay of 1100 to 2600 ticks, both ends included (see
     * scheduleNextAmbientLine).
     */
    private static final int MIN_AMBIENT_LINE_DELAY = 20 * 55;
    private static final int MAX_AMBIENT_LINE_DELAY = 20 * 130;
    private static final int OVERHEAD_LINE_TICKS = 20 * 5;
    /**
     * Lines longer than this are cut to 69 characters plus "..." so the name tag stays exactly 72
     * characters.
     */
    private static final int OVERHEAD_LINE_MAX_LENGTH = 72;
    /**
     * Synced action state: 2 while retreating, 1 while scanning or broadcasting, 0 otherwise.
     * Retreat wins if several counters are set at once.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
            SynchedEntityData.defineId(NexusSentinelEntity.class, EntityDataSerializers.INT);

    private static final double PLAYER_BEAM_DAMAGE = 7.0;
    /**
     * Non-player targets take the heavier beam damage. Players get PLAYER_BEAM_DAMAGE instead (see
     * fireEnergyBeam).
     */
    private static final double MOB_BEAM_DAMAGE = 18.0;
    private static final double MELEE_DAMAGE = 12.0;
    private static final double RETREAT_SPEED = 1.85;
    /**
     * Added to a fixed 8 blocks in findSafeTeleport, so candidate points lie 8 to 26 blocks away
     * horizontally.
     */
    private static final double SAFE_TELEPORT_RADIUS = 18.0;

    /**
     * Used for scan messages when the roll in sendScanMessage is 0–54, about 55% of scans.
     */
    private static final String[] EARLY_SCAN_LINES = {
            "LIFEFORM DETECTED.",
            "IDENTITY UNREGISTERED.",
            "UNKNOWN WORLD CONFIRMED.",
            "BIOLOGICAL DATA RECORDED.",
            "COMBAT CAPABILITY: UNCONFIRMED.",
            "THREAT POTENTIAL IDENTIFIED.",
            "TRANSMITTING RESULTS.",
            "OBSERVATION HAS BEGUN.",
            "LOCAL TIMELINE IS UNSTABLE.",
            "NEXUS RESIDUE DETECTED.",
            "RESOURCE ACTIVITY ABOVE EXPECTED LEVELS.",
            "BASELINE POWER READING SAVED.",
            "PLAYER MOVEMENT PATTERNS LOGGED.",
            "DIMENSIONAL ACCESS POINTS BEING MAPPED.",
            "NO ROYAL AUTHORITY DETECTED.",
            "THIS WORLD IS STILL UNCLAIMED.",
            "KEEP STILL. ANALYSIS IS FASTER THAT WAY.",
            "SCAN COMPLETE. YOU MAY CONTINUE BREATHING."
    };

    /**
     * Used for scan rolls 55–81, about 27% of scans.
     */
    private static final String[] MIDDLE_SCAN_LINES = {
            "THE KING HAS RECEIVED YOUR DATA.",
            "YOUR WORLD HAS ATTRACTED HIS ATTENTION.",
            "YOUR DEFENCES ARE BEING MEASURED.",
            "YOUR STRENGTH HAS BEEN RECORDED.",
            "PREPARATIONS FOR ARRIVAL HAVE BEGUN.",
            "YOU HAVE BEEN MARKED FOR OBSERVATION.",
            "NEXUS SIGNAL STRENGTH IS RISING.",
            "YOUR ALLIANCES ARE BEING CATALOGUED.",
            "YOUR WEAPONS HAVE BEEN IDENTIFIED.",
            "YOUR FORTIFICATIONS ARE NOTED.",
            "THORIUM SIGNATURES ARE SPREADING.",
            "THE KING VALUES USEFUL WORLDS.",
            "THE KING DISCARDS WEAK ONES.",
            "LOCAL RESISTANCE PROBABILITY UPDATED.",
            "YOUR CONFIDENCE HAS BEEN RECORDED.",
            "IT WILL BE COMPARED AGAINST YOUR OUTCOME."
    };

    /**
     * Used for scan rolls 82–99, about 18% of scans.
     */
    private static final String[] FINAL_SCAN_LINES = {
            "THE OBSERVATION PERIOD HAS ENDED.",
            "YOUR WORLD HAS BEEN JUDGED.",
            "THE PATHWAY IS ALMOST COMPLETE.",
            "RESISTANCE WILL NOT PREVENT HIS ARRIVAL.",
            "PREPARE YOURSELVES.",
            "THE THORIUM KING IS COMING.",
            "NEXUS GATE ALIGNMENT CONFIRMED.",
            "ALL SIGNIFICANT PLAYERS HAVE BEEN INDEXED.",
            "NEXT TRANSMISSION: NO WARNING.",
            "SERVER ARCHIVED.",
            "THE KING WILL FIND WHAT YOU HIDE.",
            "DO NOT MISTAKE DELAY FOR MERCY.",
            "FINAL REPORT SEALED."
    };

    /**
     * Sent to the interacting player in the four of five right-clicks that do not start a scan.
     */
    private static final String[] INTERACTION_LINES = {
            "You are being observed.",
            "Your strength has been recorded.",
            "This world has already been located.",
            "The King knows you are here.",
            "You cannot prevent his arrival.",
            "Preparations are almost complete.",
            "Your world has been marked.",
            "The pathway grows stronger.",
            "You are not the one I was sent to find.",
            "Do not interfere with the transmission.",
            "Soon, you will understand.",
            "The Thorium King is coming.",
            "I was not built to comfort you.",
            "Your pulse is rising.",
            "You fear his name.",
            "The Nexus is quiet here. That will change.",
            "Do not touch the lens.",
            "Your inventory weight suggests preparation.",
            "Your base is louder than you think.",
            "Every portal leaves a scar.",
            "Every crater leaves a signal.",
            "Thorium responds to ambition.",
            "You will not like my answers.",
            "The King arrives when it is worth his time.",
            "Planning to fight? Gather resources.",
            "Running will not save you.",
            "Local threat level: entertaining.",
            "Your team structure has been noted.",
            "Stronger players have vanished.",
            "I am only the message.",
            "Messages are rarely sent alone.",
            "The silence will not last.",
            "Do not confuse survival with victory.",
            "That blade is not for ordinary hands.",
            "The ore below you remembers impact.",
            "The sky above you remembers the gate."
    };

    /**
     * Spoken to everyone nearby by tryAmbientLine when the sentinel has no target.
     */
    private static final String[] AMBIENT_LINES = {
            "Passive scan continuing.",
            "Local atmosphere: acceptable.",
            "Hostile mobs will not interfere.",
            "Standing idle is still suspicious.",
            "Assessing nearby lifeforms.",
            "Signal echo detected below the terrain.",
            "The Nexus current is faint, but present.",
            "This world has unusual survival instincts.",
            "Buildings fade. Data stays.",
            "Movement logged.",
            "Panic will not help.",
            "Royal channel remains closed.",
            "Awaiting stronger signal.",
            "Thorium levels too low for invasion.",
            "Unscheduled observation continues.",
            "Your footsteps are louder than your plans.",
            "Combat residue detected in the area.",
            "Your base is easy to find.",
            "This land has seen an impact.",
            "The next impact will be cleaner."
    };

    /**
     * Spoken only on the first player hit of an engagement, which is when combatTicks is still 0.
     */
    private static final String[] DEFENCE_LINES = {
            "HOSTILITY DETECTED.",
            "DEFENCE PROTOCOL ACTIVATED.",
            "THREAT RESPONSE AUTHORISED.",
            "YOUR ACTION HAS BEEN RECORDED.",
            "THE KING WILL REMEMBER THIS.",
            "VIOLENCE CONFIRMS PREDICTED BEHAVIOUR.",
            "COUNTERMEASURES ONLINE.",
            "YOU HAVE CHOSEN THE SHORT TEST.",
            "PAIN RESPONSE WILL BE MEASURED.",
            "AGGRESSION FILE OPENED.",
            "THE MACHINE DOES NOT BLEED.",
            "CONTINUE, IF YOU REQUIRE PROOF."
    };

    /**
     * Chosen for withdrawals caused by damage, long combat or being outnumbered. Death and kill
     * use fixed lines instead.
     */
    private static final String[] RETREAT_LINES = {
            "COMBAT DATA ACQUIRED.",
            "FURTHER ENGAGEMENT IS UNNECESSARY.",
            "TRANSMISSION ALREADY COMPLETE.",
            "YOUR ATTACK HAS BEEN RECORDED.",
            "YOU CANNOT DESTROY THIS UNIT.",
            "THE KING NOW KNOWS YOUR STRENGTH.",
            "WITHDRAWAL IS NOT DEFEAT.",
            "VALUABLE DAMAGE DATA SECURED.",
            "YOUR METHODS HAVE BEEN ARCHIVED.",
            "RETURNING RESULTS TO THE NEXUS.",
            "THIS UNIT IS EXPENDABLE.",
            "ENGAGEMENT TERMINATED BY ROYAL PRIORITY.",
            "YOU HAVE EARNED FURTHER OBSERVATION."
    };

    /**
     * Sent privately to remembered attackers by warnRememberedPlayers, at most once per
     * WARNING_COOLDOWN_TICKS each.
     */
    private static final String[] HOSTILE_MEMORY_LINES = {
            "PREVIOUS HOSTILITY IDENTIFIED.",
            "DO NOT REPEAT YOUR ERROR.",
            "YOUR DEFIANCE HAS ALREADY BEEN TRANSMITTED.",
            "THE KING REMEMBERS YOU.",
            "YOU ARE STILL LISTED AS VIOLENT.",
            "AGGRESSION HISTORY CONFIRMED.",
            "YOUR NAME REMAINS IN THE DAMAGE REPORT.",
            "REPEAT ATTACKS WILL IMPROVE MY DATA.",
            "THE KING PREFERS BRAVE ENEMIES. BRIEFLY.",
            "YOU FORGOT THE OUTCOME."
    };

    /**
     * Read strictly in order by tickBroadcast, so the order of this array is the order of the
     * transmission.
     */
    private static final String[] BROADCAST_LINES = {
            "TRANSMISSION RECEIVED.",
            "THE GATEWAY HAS BEEN LOCATED.",
            "THIS WORLD HAS BEEN JUDGED.",
            "THE OBSERVATION PERIOD IS OVER.",
            "NEXUS ANCHOR POINT CONFIRMED.",
            "ROYAL SIGNAL HAS ENTERED THE OVERWORLD.",
            "ALL ACTIVE PLAYERS ARE NOW WITHIN RANGE.",
            "THE FIRST IMPACT WAS ONLY A MARKER.",
            "THE SECOND WILL BE AN ANNOUNCEMENT.",
            "THE THORIUM KING IS COMING."
    };

    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Each of the three maps stores, per player UUID, a game-time deadline. cleanupMemory drops
     * entries whose deadline has passed every 200 ticks, so the maps only grow with distinct
     * recent players.
     */
    private final Map<UUID, Long> scanCooldowns = new HashMap<>();
    /**
     * Membership alone marks a player as hostile. It drives the pulse filter, the outnumbered
     * check and the memory warnings.
     */
    private final Map<UUID, Long> hostilePlayers = new HashMap<>();
    private final Map<UUID, Long> hostileWarnings = new HashMap<>();

    /**
     * Set only by startScan and cleared when the scan ends or is abandoned. tickScan checks it for
     * null before each use.
     */
    private ServerPlayer scanTarget;
    private int scanTicks;
    private int attackCooldown;
    private int pulseCooldown;
    private int retreatTicks;
    private int broadcastTicks;
    /**
     * 0 means not in combat. hurtServer sets it to 1 after a player hit, so only the first hit of
     * an engagement speaks a defence line. tickCombat then counts it up toward the 900-tick
     * withdrawal limit.
     */
    private int combatTicks;
    /**
     * Counts consecutive 20-tick samples in which navigation had a path but the body barely moved.
     * More than 4 triggers a teleport in normal ticks, and more than 2 during a retreat.
     */
    private int stuckTicks;
    private int overheadLineTicks;
    /**
     * 0 means no ambient line has been scheduled yet. The first tryAmbientLine call only schedules
     * one.
     */
    private long nextAmbientLineAt;
    /**
     * Damage accumulated across hits, with each hit counting at least 1. Reaching 90 forces a
     * withdrawal. It decays by 0.05 per tick while there is no target, so 90 points take 1800 idle
     * ticks to fade.
     */
    private double recordedDamage;
    private Vec3 lastPosition = Vec3.ZERO;
    /**
     * These three fields keep the real custom name while an overhead line replaces it.
     * hasSavedCustomName tells whether a saved value is pending, since the saved name itself may
     * be null.
     */
    private Component savedCustomName;
    private boolean savedCustomNameVisible;
    private boolean hasSavedCustomName;

    public NexusSentinelEntity(EntityType<? extends NexusSentinelEntity> entityType, Level level) {
        super(entityType, level);
        // No experience is dropped. getBaseExperienceReward also returns 0.
        this.xpReward = 0;
        // Persistence keeps the mob from despawning. This matches removeWhenFarAway always
        // returning false.
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every sentinel starts in action state 0, the idle/slide branch of the movement
        // controller.
        builder.define(DATA_ACTION, 0);
    }

    /**
     * The health value only sets the maximum that customServerAiStep and hurtServer keep
     * restoring. Full knockback resistance and the large safe fall distance mean impacts and falls
     * neither move nor hurt it much.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 280.0)
                .add(Attributes.ARMOR, 24.0)
                .add(Attributes.ARMOR_TOUGHNESS, 10.0)
                .add(Attributes.ATTACK_DAMAGE, MELEE_DAMAGE)
                .add(Attributes.ATTACK_KNOCKBACK, 1.4)
                .add(Attributes.MOVEMENT_SPEED, 0.36)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 1024.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    /**
     * Rejects every natural spawn check unconditionally. A sentinel can appear only by being
     * placed or summoned some other way.
     */
    public static boolean checkSentinelSpawnRules(EntityType<NexusSentinelEntity> entityType,
                                                  ServerLevelAccessor level,
                                                  EntitySpawnReason spawnType,
                                                  BlockPos pos,
                                                  RandomSource random) {
        return false;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Melee is the highest-priority movement goal after floating. Its hits pass through
        // doHurtTarget, which adds the attack animation and the knockback push.
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.35, true));
        this.goalSelector.addGoal(4, new RandomStrollGoal(this, 0.82, 70));
        this.goalSelector.addGoal(5, new LookAtPlayerGoal(this, Player.class, 18.0F));
        this.goalSelector.addGoal(6, new RandomLookAroundGoal(this));

        // Retaliates against whatever hurts it. Damage from other sentinels is listed as ignored,
        // so sentinels do not turn on each other.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this, NexusSentinelEntity.class));
        // Picks the nearest Enemy that is not another sentinel, checking on a random interval with
        // a 1-in-10 chance per tick. It requires line of sight but not a reachable path. Players
        // are never chosen here and become targets only by hurting it.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this,
                LivingEntity.class,
                10,
                true,
                false,
                (target, level) -> target instanceof Enemy && !(target instanceof NexusSentinelEntity)
        ));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        // With the feature switched off, the mob drops its target, stops moving and skips all of
        // its own logic below. This includes the health refill and the overhead-name countdown,
        // which both stay frozen until the feature is enabled again.
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.NEXUS_SENTINEL)) {
            this.setTarget(null);
            this.getNavigation().stop();
            return;
        }

        super.customServerAiStep(level);
        // Fire is cleared and health refilled every tick, so no damage-over-time or burst can
        // bring it down between hits.
        this.clearFire();
        this.setHealth(this.getMaxHealth());
        this.cleanupMemory();
        this.tickOverheadLine();
        // The action value is computed before this tick's mode handler runs, so it reflects the
        // counters as they stood at the start of the tick.
        this.entityData.set(DATA_ACTION, this.retreatTicks > 0 ? 2 : (this.scanTicks > 0 || this.broadcastTicks > 0) ? 1 : 0);

        // Stuck detection samples once per second. stuckTicks therefore counts seconds, not ticks.
        if (this.tickCount % 20 == 0) {
            this.trackStuckState();
        }

        // Modes are exclusive, in the order broadcast, retreat, scan. Each returns early, so
        // during any of them there is no combat, ambient speech, scan start or stuck teleport from
        // this method.
        if (this.broadcastTicks > 0) {
            this.tickBroadcast(level);
            return;
        }

        if (this.retreatTicks > 0) {
            this.tickRetreat(level);
            return;
        }

        if (this.scanTicks > 0) {
            this.tickScan(level);
            return;
        }

        this.warnRememberedPlayers(level);
        this.tickCombat(level);

        // tickCombat may have just cleared a dead target, so this check sees the updated state.
        // Ambient speech is attempted every 80 ticks.
        if (this.getTarget() == null && this.tickCount % 80 == 0) {
            this.tryAmbientLine(level);
        }

        // A scan attempt happens at most once per second with a 1-in-3 chance, so about every 60
        // ticks on average.
        if (this.getTarget() == null && this.tickCount % 20 == 0 && this.getRandom().nextInt(3) == 0) {
            this.tryStartScan(level);
        }

        // After more than 4 stalled samples (about 5 seconds) or while in a fluid, a teleport is
        // tried every 40 ticks until a safe spot is found.
        if ((this.isInLava() || this.isInWater() || this.stuckTicks > 4) && this.tickCount % 40 == 0) {
            this.emergencyTeleport(level);
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returning false while the feature is off makes the entity ignore the hit entirely, with
        // no effects and no memory.
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.NEXUS_SENTINEL)) {
            return false;
        }

        Entity attacker = source.getEntity();
        this.playDamageReaction(level);
        // Each hit counts at least 1 even if its amount is tiny. For example, seven hits of 13
        // reach 91 and trigger the withdrawal below.
        this.recordedDamage += Math.max(1.0F, amount);

        if (attacker instanceof Player player) {
            // The deadline is refreshed on every player hit. The attacker becomes the target, and
            // any running scan is cancelled so combat can run on the next tick.
            this.hostilePlayers.put(player.getUUID(), level.getGameTime() + HOSTILE_MEMORY_TICKS);
            this.setTarget(player);
            this.scanTicks = 0;
            if (this.combatTicks == 0) {
                this.sayNearby(level, randomLine(DEFENCE_LINES));
            }
            this.combatTicks = 1;
        } else if (attacker instanceof LivingEntity livingEntity && this.isHostileTarget(livingEntity)) {
            this.setTarget(livingEntity);
        }

        // Withdrawal starts on accumulated damage of 90 or on a single hit of 45 or more.
        // beginWithdrawal does nothing if a retreat is already running.
        if (this.recordedDamage >= 90.0D || amount >= 45.0F) {
            this.beginWithdrawal(level, randomLine(RETREAT_LINES));
        }

        // Health is restored after the hit is processed. Reporting true still lets the caller
        // treat the hit as landed.
        this.setHealth(this.getMaxHealth());
        return true;
    }

    @Override
    public void die(DamageSource source) {
        if (this.level() instanceof ServerLevel level) {
            this.beginWithdrawal(level, "THIS UNIT CANNOT BE DESTROYED.");
        }
    }

    @Override
    public void kill(ServerLevel level) {
        this.beginWithdrawal(level, "EMERGENCY WITHDRAWAL ACTIVATED.");
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    protected boolean shouldTakeDrowningDamage() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // While disabled, the interaction passes so other handling can take it.
        if (this.level() instanceof ServerLevel level
                && !AdminState.get(level.getServer()).isEnabled(ServerFeature.NEXUS_SENTINEL)) {
            return InteractionResult.PASS;
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            this.getNavigation().stop();
            this.lookAt(player, 40.0F, 40.0F);

            // One click in five flashes and starts a scan directly. This bypasses the per-player
            // scan cooldown check that tryStartScan applies, though startScan still refreshes that
            // cooldown.
            if (this.getRandom().nextInt(5) == 0) {
                this.playScannerFlash(serverLevel);
                if (player instanceof ServerPlayer serverPlayer) {
                    this.startScan(serverPlayer);
                }
            } else {
                this.sendStatusMessage(player, randomLine(INTERACTION_LINES));
                this.playBeep(serverLevel, 0.8F, 0.7F + this.getRandom().nextFloat() * 0.45F);
            }
        }

        // SUCCESS is returned on both sides. On the client nothing else happens, since all
        // behaviour above is server-only.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.NEXUS_SENTINEL)) {
            return false;
        }

        // Only a landed melee hit gets the attack animation, beep and extra knockback on top of
        // the base attack.
        boolean attacked = super.doHurtTarget(level, target);
        if (attacked) {
            this.triggerAnim("action", "attack");
            this.playBeep(level, 0.9F, 0.55F);
            if (target instanceof LivingEntity livingEntity) {
                this.pushAway(livingEntity, 0.65D);
            }
        }
        return attacked;
    }

    @Override
    public float getWalkTargetValue(BlockPos pos, LevelReader level) {
        BlockState state = level.getBlockState(pos);
        BlockState below = level.getBlockState(pos.below());
        // Positions with fluid at or just below the feet score -2, which steers random strolling
        // away from water and lava. Dry positions fall back to the base scoring.
        if (state.getFluidState().isEmpty() && below.getFluidState().isEmpty()) {
            return super.getWalkTargetValue(pos, level);
        }
        return -2.0F;
    }

    /**
     * Public entry point for starting the transmission. It overrides any scan or retreat in
     * progress and clears the target. Because broadcast has the highest priority in
     * customServerAiStep, nothing interrupts it until tickBroadcast hands over to a withdrawal.
     */
    public void beginBroadcast() {
        if (this.level() instanceof ServerLevel level) {
            this.broadcastTicks = BROADCAST_TIME;
            this.scanTicks = 0;
            this.retreatTicks = 0;
            this.setTarget(null);
            this.getNavigation().stop();
            this.playBeep(level, 1.6F, 0.35F);
            this.sayNearby(level, BROADCAST_LINES[0]);
        }
    }

    /**
     * Runs every non-mode tick. Cooldowns count down only here, so they pause while there is no
     * target or while another mode is active.
     */
    private void tickCombat(ServerLevel level) {
        LivingEntity target = this.getTarget();
        if (target == null || !target.isAlive()) {
            this.setTarget(null);
            this.combatTicks = 0;
            // Idle ticks slowly forgive recorded damage, at 1 point per 20 ticks, never going
            // below 0.
            this.recordedDamage = Math.max(0.0D, this.recordedDamage - 0.05D);
            return;
        }

        this.combatTicks++;
        this.getLookControl().setLookAt(target, 60.0F, 60.0F);

        if (this.attackCooldown > 0) {
            this.attackCooldown--;
        }
        if (this.pulseCooldown > 0) {
            this.pulseCooldown--;
        }

        double distanceSqr = this.distanceToSqr(target);
        // The pulse takes precedence at close range: distanceSqr under 10 is about 3.16 blocks.
        // Otherwise the beam fires within 25 blocks (625 squared) when the target is visible. Only
        // one of the two can fire in a tick.
        if (this.pulseCooldown == 0 && distanceSqr < 10.0D) {
            this.releasePulse(level);
            this.pulseCooldown = PULSE_COOLDOWN_TICKS;
        } else if (this.attackCooldown == 0 && distanceSqr < 625.0D && this.hasLineOfSight(target)) {
            this.fireEnergyBeam(level, target);
            this.attackCooldown = ATTACK_COOLDOWN_TICKS;
        }

        // Withdraws after 900 combat ticks (45 seconds), or when 3 or more remembered attackers
        // are within about 10 blocks.
        if (this.combatTicks > 20 * 45 || this.countHostilePlayersNearby(level) >= 3) {
            this.beginWithdrawal(level, randomLine(RETREAT_LINES));
        }
    }

    private void tryAmbientLine(ServerLevel level) {
        long now = level.getGameTime();
        // The first call only schedules, so a newly loaded sentinel stays quiet for at least 1100
        // ticks.
        if (this.nextAmbientLineAt == 0L) {
            this.scheduleNextAmbientLine(level);
            return;
        }
        if (now < this.nextAmbientLineAt) {
            return;
        }

        List<ServerPlayer> players = level.getEntitiesOfClass(
                ServerPlayer.class,
                this.getBoundingBox().inflate(12.0D),
                player -> !player.isSpectator() && player.isAlive()
        );

        // With nobody within 12 blocks, the line is retried after 500 ticks instead of waiting a
        // full random delay.
        if (players.isEmpty()) {
            this.nextAmbientLineAt = now + 20L * 25L;
            return;
        }

        // The chosen player only decides where the sentinel looks. The line itself goes to
        // everyone in speaking range.
        ServerPlayer player = players.get(this.getRandom().nextInt(players.size()));
        this.lookAt(player, 35.0F, 35.0F);
        this.sayNearby(level, randomLine(AMBIENT_LINES));
        this.playBeep(level, 0.45F, 0.95F + this.getRandom().nextFloat() * 0.25F);
        this.scheduleNextAmbientLine(level);
    }

    private void scheduleNextAmbientLine(ServerLevel level) {
        int spread = MAX_AMBIENT_LINE_DELAY - MIN_AMBIENT_LINE_DELAY;
        // nextInt(spread + 1) includes the upper bound. With spread 1500, the delay is 1100 +
        // 0…1500 ticks.
        this.nextAmbientLineAt = level.getGameTime() + MIN_AMBIENT_LINE_DELAY + this.getRandom().nextInt(spread + 1);
    }

    private void tryStartScan(ServerLevel level) {
        List<ServerPlayer> players = level.getEntitiesOfClass(
                ServerPlayer.class,
                this.getBoundingBox().inflate(SCAN_RANGE),
                player -> !player.isSpectator() && player.isAlive()
        );

        if (players.isEmpty()) {
            return;
        }

        // Only one random candidate is checked. If that player is still cooling down, the whole
        // attempt ends without trying the others.
        ServerPlayer player = players.get(this.getRandom().nextInt(players.size()));
        long availableAt = this.scanCooldowns.getOrDefault(player.getUUID(), 0L);
        if (level.getGameTime() < availableAt) {
            return;
        }

        this.startScan(player);
    }

    private void startScan(ServerPlayer player) {
        this.scanTarget = player;
        this.scanTicks = SCAN_TIME;
        this.getNavigation().stop();
        // The cooldown starts when the scan starts, not when it finishes or succeeds, so an
        // abandoned scan still uses it up.
        this.scanCooldowns.put(player.getUUID(), player.level().getGameTime() + SCAN_COOLDOWN_TICKS);
        if (player.level() instanceof ServerLevel level) {
            this.playBeep(level, 0.9F, 0.45F);
        }
    }

    private void tickScan(ServerLevel level) {
        // The scan is abandoned if the target is gone, dead or farther than 16 blocks (256
        // squared). Speech and the final flash are skipped in that case.
        if (this.scanTarget == null || !this.scanTarget.isAlive() || this.scanTarget.distanceToSqr(this) > SCAN_RANGE * SCAN_RANGE) {
            this.scanTicks = 0;
            this.scanTarget = null;
            return;
        }

        this.getNavigation().stop();
        this.getLookControl().setLookAt(this.scanTarget, 80.0F, 80.0F);
        // Elapsed time is 0 on the first tick and 81 on the last. drawScanBeam uses it to animate
        // the rising ring.
        this.drawScanBeam(level, this.scanTarget, SCAN_TIME - this.scanTicks);

        // At scanTicks 42, after 40 ticks have elapsed, the target gets one scan message and a
        // high beep.
        if (this.scanTicks == SCAN_TIME / 2 + 1) {
            this.sendScanMessage(this.scanTarget);
            this.playBeep(level, 1.0F, 1.6F);
        }

        this.scanTicks--;
        if (this.scanTicks <= 0) {
            this.playScannerFlash(level);
            this.scanTarget = null;
        }
    }

    /**
     * The beam deals indirect magic damage with the sentinel as both direct and causing entity.
     * Players take 7 and get a lighter push (0.65) than other targets (1.1).
     */
    private void fireEnergyBeam(ServerLevel level, LivingEntity target) {
        this.triggerAnim("action", "attack");
        this.drawBeam(level, target, ParticleTypes.ELECTRIC_SPARK, 18);
        this.drawBeam(level, target, ParticleTypes.END_ROD, 8);
        this.playBeep(level, 1.2F, 1.35F);

        float damage = target instanceof Player ? (float) PLAYER_BEAM_DAMAGE : (float) MOB_BEAM_DAMAGE;
        target.hurtServer(level, this.damageSources().indirectMagic(this, this), damage);
        this.pushAway(target, target instanceof Player ? 0.65D : 1.1D);
    }

    private void releasePulse(ServerLevel level) {
        this.triggerAnim("action", "attack");
        this.playBeep(level, 1.25F, 0.4F);
        level.sendParticles(ParticleTypes.SONIC_BOOM, this.getX(), this.getY() + 0.55D, this.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.35D, this.getZ(), 42, 2.0D, 0.35D, 2.0D, 0.08D);

        // The pulse hits everything in a 4-block-inflated box that isActiveCombatTarget accepts.
        // Players get 5 damage and other hostiles get the melee value, 12. Every hit target is
        // pushed at 1.25.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(4.0D), this::isActiveCombatTarget)) {
            float damage = target instanceof Player ? 5.0F : (float) MELEE_DAMAGE;
            target.hurtServer(level, this.damageSources().sonicBoom(this), damage);
            this.pushAway(target, 1.25D);
        }
    }

    private void beginWithdrawal(ServerLevel level, String message) {
        // Withdrawal cannot restart while one is running. Later calls, including their messages,
        // are dropped.
        if (this.retreatTicks > 0) {
            return;
        }

        this.retreatTicks = RETREAT_TIME;
        this.scanTicks = 0;
        this.broadcastTicks = 0;
        this.combatTicks = 0;
        // Damage and combat counters reset, and scans and broadcasts are cancelled, so the retreat
        // mode starts from a clean slate.
        this.recordedDamage = 0.0D;
        this.sayNearby(level, message);
        this.playBeep(level, 1.5F, 0.25F);
        this.playDamageReaction(level);
    }

    private void tickRetreat(ServerLevel level) {
        this.retreatTicks--;
        this.getNavigation().stop();

        LivingEntity target = this.getTarget();
        // The flight direction is away from the current target, or straight behind the sentinel's
        // facing when it has none. An overlapping target yields a near-zero vector, which is
        // replaced by a random heading.
        Vec3 away = target == null
                ? Vec3.directionFromRotation(0.0F, this.getYRot() + 180.0F)
                : this.position().subtract(target.position());

        if (away.lengthSqr() < 0.01D) {
            away = Vec3.directionFromRotation(0.0F, this.getRandom().nextFloat() * 360.0F);
        }

        Vec3 boost = away.normalize().scale(RETREAT_SPEED);
        // Velocity is overwritten every tick with a small upward part. Setting hurtMarked makes
        // the server send the new motion to clients.
        this.setDeltaMovement(boost.x, 0.14D, boost.z);
        this.hurtMarked = true;
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.35D, this.getZ(), 10, 0.4D, 0.25D, 0.4D, 0.05D);

        // A teleport is tried at the halfway point (80 ticks left), and on any tick spent in fluid
        // or after more than 2 stalled samples.
        if (this.retreatTicks == RETREAT_TIME / 2 || this.isInWater() || this.isInLava() || this.stuckTicks > 2) {
            this.emergencyTeleport(level);
        }

        // After 160 ticks the sentinel leaves for good via extract.
        if (this.retreatTicks <= 0) {
            this.extract(level);
        }
    }

    private void tickBroadcast(ServerLevel level) {
        this.broadcastTicks--;
        this.getNavigation().stop();
        this.setTarget(null);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.85D, this.getZ(), 10, 0.7D, 0.8D, 0.7D, 0.05D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.75D, this.getZ(), 5, 0.4D, 0.5D, 0.4D, 0.04D);

        // broadcastTicks was already decremented, so elapsed runs from 1 to 540. At 540 the last
        // line (index 9) is spoken on the same tick the withdrawal starts.
        int elapsed = BROADCAST_TIME - this.broadcastTicks;
        if (elapsed % BROADCAST_LINE_INTERVAL_TICKS == 0) {
            // The min clamp keeps the index inside the array even if BROADCAST_TIME and the
            // interval stop lining up with its length.
            int index = Math.min(BROADCAST_LINES.length - 1, elapsed / BROADCAST_LINE_INTERVAL_TICKS);
            this.sayNearby(level, BROADCAST_LINES[index]);
            this.playBeep(level, 1.5F, 0.55F + index * 0.1F);
        }

        if (this.broadcastTicks <= 0) {
            this.beginWithdrawal(level, "TRANSMISSION COMPLETE.");
        }
    }

    private void emergencyTeleport(ServerLevel level) {
        BlockPos destination = this.findSafeTeleport(level);
        // When no safe spot is found, nothing happens. The caller's conditions will try again on a
        // later tick.
        if (destination == null) {
            return;
        }

        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.8D, this.getZ(), 24, 0.2D, 0.2D, 0.2D, 0.05D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 0.5D, this.getZ(), 16, 0.4D, 0.4D, 0.4D, 0.02D);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 0.65F);
        // An empty relative-flag set makes the coordinates absolute. The +0.5 offsets centre the
        // body on the chosen block.
        this.teleportTo(level, destination.getX() + 0.5D, destination.getY(), destination.getZ() + 0.5D, Set.of(), this.getYRot(), this.getXRot(), true);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.5D, this.getZ(), 32, 0.5D, 0.5D, 0.5D, 0.08D);
        this.stuckTicks = 0;
    }

    private BlockPos findSafeTeleport(ServerLevel level) {
        RandomSource random = this.getRandom();
        BlockPos origin = this.blockPosition();

        // Up to 32 random points are tried, each 8–26 blocks away with a vertical offset of -3 to
        // +3. Each point's column is then scanned from 4 above to 6 below. At most 352 positions
        // are checked, and the highest safe spot in the first fitting column wins.
        for (int attempt = 0; attempt < 32; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 8.0D + random.nextDouble() * SAFE_TELEPORT_RADIUS;
            BlockPos candidate = origin.offset(
                    (int) Math.round(Math.cos(angle) * radius),
                    random.nextInt(7) - 3,
                    (int) Math.round(Math.sin(angle) * radius)
            );

            for (int dy = 4; dy >= -6; dy--) {
                BlockPos pos = candidate.offset(0, dy, 0);
                if (isSafeStandingSpot(level, pos)) {
                    return pos;
                }
            }
        }

        return null;
    }

    private boolean isSafeStandingSpot(ServerLevel level, BlockPos pos) {
        BlockState floor = level.getBlockState(pos.below());
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        // A spot counts as safe when the floor is non-air with no fluid, and both the feet and
        // head blocks are air with no fluid, giving two clear blocks to stand in.
        return !floor.isAir()
                && floor.getFluidState().isEmpty()
                && feet.isAir()
                && feet.getFluidState().isEmpty()
                && head.isAir()
                && head.getFluidState().isEmpty();
    }

    private void extract(ServerLevel level) {
        this.sayNearby(level, "DATA TRANSMISSION WILL CONTINUE.");
        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.8D, this.getZ(), 24, 0.2D, 0.2D, 0.2D, 0.05D);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, this.getX(), this.getY() + 0.6D, this.getZ(), 60, 0.8D, 0.8D, 0.8D, 0.16D);
        level.playSound(null, this.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 0.45F);
        // Removal is final. This is the only place where the entity removes itself.
        this.discard();
    }

    private void drawScanBeam(ServerLevel level, ServerPlayer player, int elapsedTicks) {
        this.drawBeam(level, player, ParticleTypes.END_ROD, 8);

        // The ring climbs the player's body over a 36-tick cycle. At elapsed 18, progress is 0.5
        // and the ring sits halfway up. The minimum of 1 block keeps very short targets from
        // getting a flat ring.
        double progress = (elapsedTicks % 36) / 36.0D;
        double y = player.getY() + 0.1D + progress * Math.max(1.0D, player.getBbHeight());
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), y, player.getZ(), 18, 0.55D, 0.02D, 0.55D, 0.02D);
        level.sendParticles(ParticleTypes.WITCH, player.getX(), y, player.getZ(), 8, 0.45D, 0.02D, 0.45D, 0.0D);
    }

    private void drawBeam(ServerLevel level, LivingEntity target, ParticleOptions particle, int points) {
        Vec3 start = this.position().add(0.0D, this.getBbHeight() * 0.72D, 0.0D);
        Vec3 end = target.position().add(0.0D, target.getBbHeight() * 0.55D, 0.0D);

        for (int i = 0; i < points; i++) {
            // Points are spread evenly from start to end with both ends included. With 8 points, t
            // goes 0, 1/7 … 1. A single point sits at the start.
            double t = points <= 1 ? 0.0D : i / (double) (points - 1);
            Vec3 point = start.lerp(end, t);
            level.sendParticles(particle, point.x, point.y, point.z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    private void sendScanMessage(ServerPlayer player) {
        String[] pool = EARLY_SCAN_LINES;
        // One roll out of 100 picks the pool: 82–99 final, 55–81 middle, 0–54 early.
        int roll = this.getRandom().nextInt(100);
        if (roll >= 82) {
            pool = FINAL_SCAN_LINES;
        } else if (roll >= 55) {
            pool = MIDDLE_SCAN_LINES;
        }

        String line = randomLine(pool);
        this.showOverheadLine(line);
        // The true flag sends the line to the action bar rather than to chat.
        player.sendSystemMessage(Component.literal(line).withStyle(ChatFormatting.AQUA), true);
    }

    private void warnRememberedPlayers(ServerLevel level) {
        // Warnings are checked every 40 ticks, and only while no target is set.
        if (this.tickCount % 40 != 0 || this.getTarget() != null) {
            return;
        }

        long now = level.getGameTime();
        // Remembered attackers within 14 blocks each get a private line, limited per player by
        // WARNING_COOLDOWN_TICKS.
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(14.0D), LivingEntity::isAlive)) {
            if (!this.hostilePlayers.containsKey(player.getUUID())) {
                continue;
            }

            long nextWarning = this.hostileWarnings.getOrDefault(player.getUUID(), 0L);
            if (now < nextWarning) {
                continue;
            }

            this.lookAt(player, 35.0F, 35.0F);
            this.sendStatusMessage(player, randomLine(HOSTILE_MEMORY_LINES));
            this.hostileWarnings.put(player.getUUID(), now + WARNING_COOLDOWN_TICKS);
        }
    }

    private void cleanupMemory() {
        // Pruning runs every 200 ticks. Entries whose deadline is before the current game time are
        // removed from all three maps.
        if (!(this.level() instanceof ServerLevel level) || this.tickCount % 200 != 0) {
            return;
        }

        long now = level.getGameTime();
        this.scanCooldowns.entrySet().removeIf(entry -> entry.getValue() < now);
        this.hostilePlayers.entrySet().removeIf(entry -> entry.getValue() < now);
        this.hostileWarnings.entrySet().removeIf(entry -> entry.getValue() < now);
    }

    private void trackStuckState() {
        double moved = this.position().distanceToSqr(this.lastPosition);
        // Counts a stall only while navigation still has a path and the mob moved less than 0.2
        // blocks (0.04 squared) since the last sample. Standing still with no path resets the
        // count.
        if (!this.getNavigation().isDone() && moved < 0.04D) {
            this.stuckTicks++;
        } else {
            this.stuckTicks = 0;
        }
        this.lastPosition = this.position();
    }

    private void playDamageReaction(ServerLevel level) {
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.6D, this.getZ(), 18, 0.35D, 0.35D, 0.35D, 0.08D);
        level.sendParticles(ParticleTypes.SMOKE, this.getX(), this.getY() + 0.5D, this.getZ(), 6, 0.25D, 0.25D, 0.25D, 0.02D);
        level.playSound(null, this.blockPosition(), SoundEvents.COPPER_GOLEM_HURT, SoundSource.HOSTILE, 0.8F, 0.8F);
    }

    private void playScannerFlash(ServerLevel level) {
        level.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 0.95D, this.getZ(), 18, 0.12D, 0.12D, 0.12D, 0.04D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.95D, this.getZ(), 12, 0.18D, 0.18D, 0.18D, 0.05D);
    }

    private void playBeep(ServerLevel level, float volume, float pitch) {
        // Each beep picks one of two sounds at random, with the caller's volume and pitch.
        SoundEvent sound = this.getRandom().nextBoolean()
                ? SoundEvents.BEACON_POWER_SELECT
                : SoundEvents.COPPER_BULB_TURN_ON;
        level.playSound(null, this.blockPosition(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    /**
     * Sends a private chat line to one player and shows it overhead. sayNearby instead sends to
     * every living player within 32 blocks.
     */
    private void sendStatusMessage(Player player, String line) {
        this.showOverheadLine(line);
        player.sendSystemMessage(Component.literal("[Nexus Sentinel] ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(line).withStyle(ChatFormatting.GRAY)));
    }

    private void sayNearby(ServerLevel level, String line) {
        this.showOverheadLine(line);
        Component message = Component.literal("[Nexus Sentinel] ").withStyle(ChatFormatting.DARK_AQUA)
                .append(Component.literal(line).withStyle(ChatFormatting.GRAY));
        for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class, this.getBoundingBox().inflate(SPEAK_RANGE), LivingEntity::isAlive)) {
            player.sendSystemMessage(message);
        }
    }

    private void showOverheadLine(String line) {
        // The real name is saved only once. Lines spoken while another is still showing just
        // replace the text and restart the 100-tick timer, so the saved name is never overwritten
        // by a previous line.
        if (!this.hasSavedCustomName) {
            this.savedCustomName = this.getCustomName();
            this.savedCustomNameVisible = this.isCustomNameVisible();
            this.hasSavedCustomName = true;
        }

        this.setCustomName(Component.literal(fitOverheadLine(line)).withStyle(ChatFormatting.AQUA));
        this.setCustomNameVisible(true);
        this.overheadLineTicks = OVERHEAD_LINE_TICKS;
    }

    private void tickOverheadLine() {
        if (this.overheadLineTicks <= 0) {
            return;
        }

        this.overheadLineTicks--;
        // When the countdown reaches 0, the saved name and its visibility are restored, and the
        // flag is cleared so the next line saves again.
        if (this.overheadLineTicks == 0 && this.hasSavedCustomName) {
            this.setCustomName(this.savedCustomName);
            this.setCustomNameVisible(this.savedCustomNameVisible);
            this.savedCustomName = null;
            this.hasSavedCustomName = false;
        }
    }

    private static String fitOverheadLine(String line) {
        if (line.length() <= OVERHEAD_LINE_MAX_LENGTH) {
            return line;
        }

        // An 80-character line becomes its first 69 characters plus "...".
        return line.substring(0, OVERHEAD_LINE_MAX_LENGTH - 3) + "...";
    }

    private void pushAway(LivingEntity target, double strength) {
        Vec3 away = target.position().subtract(this.position());
        if (away.lengthSqr() < 0.01D) {
            away = Vec3.directionFromRotation(0.0F, this.getRandom().nextFloat() * 360.0F);
        }
        Vec3 push = away.normalize().scale(strength);
        // The push is added to the target's current motion, horizontal by strength plus a fixed
        // 0.22 lift. hurtMarked forces the motion update to clients.
        target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.22D, push.z));
        target.hurtMarked = true;
    }

    private int countHostilePlayersNearby(ServerLevel level) {
        return level.getEntitiesOfClass(
                ServerPlayer.class,
                new AABB(this.blockPosition()).inflate(10.0D),
                player -> this.hostilePlayers.containsKey(player.getUUID()) && player.isAlive()
        ).size();
    }

    private boolean isActiveCombatTarget(LivingEntity entity) {
        if (entity == this || !entity.isAlive()) {
            return false;
        }
        // Players are valid pulse targets only if they are remembered attackers or the current
        // target. Other living entities must be hostile.
        if (entity instanceof Player player) {
            return this.hostilePlayers.containsKey(player.getUUID()) || entity == this.getTarget();
        }
        return this.isHostileTarget(entity);
    }

    private boolean isHostileTarget(LivingEntity entity) {
        return entity instanceof Enemy && !(entity instanceof NexusSentinelEntity);
    }

    private static String randomLine(String[] lines) {
        // Picks uniformly with Math.random rather than the entity's random source. The result is
        // always in 0 to length−1.
        return lines[(int) (Math.random() * lines.length)];
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The movement controller blends over 5 ticks. The synced action decides the loop: retreat
        // for 2, scan for 1, and otherwise slide while moving or idle.
        controllers.add(new AnimationController<>("movement", 5, state -> {
            int action = this.entityData.get(DATA_ACTION);
            if (action == 2) {
                return state.setAndContinue(RETREAT_ANIMATION);
            }
            if (action == 1) {
                return state.setAndContinue(SCAN_ANIMATION);
            }
            if (state.isMoving()) {
                return state.setAndContinue(SLIDE_ANIMATION);
            }
            return state.setAndContinue(IDLE_ANIMATION);
        }));

        // The action controller plays nothing by default. It only runs the "attack" clip when
        // triggerAnim("action", "attack") fires it from melee, beam or pulse.
        controllers.add(new AnimationController<>("action", state -> PlayState.STOP)
                .triggerableAnim("attack", ATTACK_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.animationCache;
    }
}
