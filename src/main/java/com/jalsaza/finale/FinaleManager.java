/*
 * Runs a multi-stage server event as a state machine over FinaleState, with all progress kept in a
 * persisted FinaleData that is saved after almost every change. One manager exists per server;
 * initialize registers Fabric hooks that send attacks, item and block use, block breaking, joins,
 * deaths and respawns through shared predicates such as participating, active, inventoryLocked and
 * pvpRule, which allow or cancel each action. Stage changes go through transition, which resets
 * the timers, persists and sets entryPending, and then enter, which does the per-stage setup
 * (queued teleports, boss summon, team disbanding) and reconciles every online participant. The
 * server-tick handler turns wall-clock nanoseconds into milliseconds, counts down the stage,
 * enforces arenas and advances stages once their conditions are met. Joins and respawns are queued
 * in pendingJoins and handled at the start of the next tick, so player reconciliation always runs
 * there.
 */
package com.jalsaza.finale;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.endfight.EndFightManager;
import com.jalsaza.finale.boss.KingAbilities;
import com.jalsaza.finale.boss.KingBodyPart;
import com.jalsaza.finale.boss.KingGeometry;
import com.jalsaza.finale.boss.ThoriumKingEntity;
import com.jalsaza.finale.build.FinaleGenerator;
import com.jalsaza.mixin.PlayerListAccessor;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModItems;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.team.TeamManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FinaleManager {
    /**
     * Volatile so ownsOpeningStorm can read it without taking the lock used by get; get and the
     * lifecycle hooks are the only writers.
     */
    private static volatile FinaleManager current;

    private final MinecraftServer server;
    private final FinaleData data;
    private FinaleGenerator generator;
    private final FinaleEffects effects;
    private final FinaleCombatActivity activity;
    private final FinaleOpeningLift openingLift;
    private final FinaleOpening opening;
    private final FinaleBossMusic music;
    private final FinaleScoring scoring;
    /**
     * Landing points already reported as obstructed, so each one is logged and sent to admins only
     * once; start clears it so a new run warns again.
     */
    private final Set<FinaleLocations.Point> warnedLandings = new HashSet<>();
	    /**
	     * One boss bar shared by all players, used as the restock countdown; it starts hidden and
	     * only refreshRestockBar changes its visibility, progress and audience.
	     */
	    private final ServerBossEvent restockBar = new ServerBossEvent(UUID.randomUUID(), Component.literal("Restock Timer"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    /**
     * Player UUID mapped to the server tick count up to which fall damage is cancelled in
     * blocksDamage; expired entries are purged every 20 ticks and the whole map is cleared when a
     * boss encounter ends.
     */
    private final Map<UUID, Integer> fallProtection = new HashMap<>();
    /**
     * Players queued by the join and respawn hooks; an entry is handled only when the player list
     * still maps that UUID to the same ServerPlayer object, otherwise it waits for a later tick or
     * is overwritten by a newer put.
     */
    private final Map<UUID, ServerPlayer> pendingJoins = new HashMap<>();
    /**
     * Time source for the stage clock; previousNano is the reading at the last tick and
     * nanoRemainder carries the sub-millisecond leftover, so no fraction of a millisecond is lost
     * across ticks.
     */
    private LongSupplier nanoClock = System::nanoTime;
    private long previousNano = nanoClock.getAsLong();
    private long nanoRemainder;
    /**
     * Consecutive BOSS_FIGHT ticks in which no king entity could be found; once it passes 100 the
     * king is summoned again and the count restarts.
     */
    private int missingBossTicks;
    /**
     * Set while the server is stopping so the disconnect hook does not mark participants as
     * disconnected or change their PvP eligibility during shutdown.
     */
    private boolean stopping;

    private FinaleManager(MinecraftServer server) {
        this.server = server;
        // Data is loaded before any helper is built because the generator reads it, and the
        // helpers that receive this manager may call back into it.
        this.data = FinaleData.load(server);
        this.generator = new FinaleGenerator(server, data);
        this.effects = new FinaleEffects(server);
        this.activity = new FinaleCombatActivity(this, server);
	        this.openingLift = new FinaleOpeningLift(this, server);
	        this.opening = new FinaleOpening(this, server);
	        this.music = new FinaleBossMusic(this, server);
	        this.scoring = new FinaleScoring(this, server);
	        restockBar.setVisible(false);
    }

    /**
     * Synchronized so two threads cannot each build a manager; a manager tied to a different
     * server object is replaced rather than reused, so state from an earlier server instance is
     * never served.
     */
    public static synchronized FinaleManager get(MinecraftServer server) {
        if (current == null || current.server != server) {
            current = new FinaleManager(server);
        }
        return current;
    }

    /**
     * Reads the current manager without creating one, so it returns false when no manager exists
     * yet or when the live one belongs to another server.
     */
    public static boolean ownsOpeningStorm(MinecraftServer server) {
        FinaleManager manager = current;
        return manager != null && manager.server == server && manager.data.openingStorm;
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Always builds a fresh manager on start, which reloads data from disk instead of
            // keeping any earlier instance.
            current = new FinaleManager(server);
            ServerLevel thorium = server.getLevel(FinaleLocations.THORIUM);
            // The border is changed only when the Thorium level has its own border object; if it
            // shared the overworld's, recentring it would also move the overworld border.
            if (thorium != null && thorium.getWorldBorder() != server.overworld().getWorldBorder()) {
                thorium.getWorldBorder().setCenter(0, 0);
                thorium.getWorldBorder().setSize(5.9999968E7);
            }
	            // Only records that exist (or legacy progress fields) are migrated; a fresh world waits for /nexusfinale generate.
	            if (!current.data.environments.isEmpty() || current.data.generated || current.data.generating
	                || current.data.generationJob > 0 || current.data.generationCursor > 0L) current.generator.startup();
	            current.opening.maintainWeather();
	            current.scoring.flush();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Stopping is flagged first so disconnects fired during shutdown leave participant
            // entries alone; each online participant is released from the opening lift and has its
            // PvP role recorded before the final save.
            FinaleManager manager = get(server);
            manager.stopping = true;
            manager.music.stop();
            manager.effects.clearPortal();
	            manager.opening.shutdown();
	            manager.online().forEach(player -> {
                manager.openingLift.release(player);
	                manager.rememberPvpRole(player);
            });
	            manager.restockBar.removeAllPlayers();
	            manager.data.save(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (current != null && current.server == server) {
                current = null;
            }
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The join callback may arrive off the server thread, so it only records the player
            // and runs on the server thread; the real join handling happens in the next tick.
            Runnable join = () -> get(server).pendingJoins.put(handler.player.getUUID(), handler.player);
            if (server.isSameThread()) {
                join.run();
            } else {
                server.execute(join);
            }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Disconnects during shutdown are ignored so shutdown does not write participant
            // changes.
            if (server.isStopped() || server.isShutdown()) {
                return;
            }
            Runnable disconnect = () -> {
                FinaleManager manager = get(server);
                FinaleData.Participant entry = manager.entry(handler.player);
                manager.pendingJoins.remove(handler.player.getUUID());
                if (entry != null && !manager.stopping) {
                    // Any non-zero disconnectedMs counts as disconnected in bossRoster and
                    // isBossCombatant, and the elimination stages add each tick's delta to it, so
                    // starting at 1 marks the player at once and starts the grace timer.
                    entry.disconnectedMs = 1;
                    // In official stages 4 to 7, survivors uses pvpEligible for offline players,
                    // so the player's mode at the moment of leaving decides whether they still
                    // count as a competitor while away.
                    if (manager.data.state.officialStage() >= 4 && manager.data.state.officialStage() <= 7) {
                        entry.pvpEligible = !handler.player.isSpectator() && !handler.player.isCreative();
	                    }
	                    manager.data.save(server);
		                if (manager.participating(handler.player)) {
		                    FinaleDeathAudit.lifecycle(handler.player, "disconnected", "boss_eliminated=" + entry.bossEliminated);
		                }
	                }
            };
            if (server.isSameThread()) {
                disconnect.run();
            } else {
                server.execute(disconnect);
            }
        });
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            // Any king that loads outside a boss encounter, or whose UUID is not the recorded
            // boss, is discarded, so at most the recorded boss stays in the world; kings return
            // early and are never passed to the opening.
            if (entity instanceof ThoriumKingEntity king) {
                FinaleManager manager = get(level.getServer());
                if (!manager.data.state.bossEncounter() || !king.getUUID().equals(manager.data.boss)) {
                    king.discard();
                }
	                return;
            }
	            FinaleManager openingManager = get(level.getServer());
	            openingManager.opening.entityLoaded(entity);
	            if (entity instanceof Projectile projectile) {
                FinaleManager manager = get(level.getServer());
                // Projectiles from inventory-locked players get a tag that stays on the entity;
                // from DOMAIN_RESTOCK onward any tagged projectile is discarded when it loads,
                // including one tagged a moment earlier in this same handler.
                if (projectile.getOwner() instanceof ServerPlayer owner && manager.inventoryLocked(owner)) {
                    projectile.addTag("thorium_finale_protected");
                }
                if (projectile.entityTags().contains("thorium_finale_protected")
                    && manager.data.state.ordinal() >= FinaleState.DOMAIN_RESTOCK.ordinal()) {
                    projectile.discard();
                }
            }
        });
	        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
	            // Only writes an audit entry for participants; the death itself is not changed
	            // here.
	            if (entity instanceof ServerPlayer player && get(player.level().getServer()).participating(player)) {
	                FinaleDeathAudit.lifecycle(player, "native_death_completed", source.getMsgId());
	            }
	        });
	        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> {
            // A respawn creates a new ServerPlayer object, so the player is queued for full join
            // handling again; an eliminated player has observerApplied cleared so spectator mode
            // is reapplied to the new object.
            FinaleManager manager = get(player.level().getServer());
	            FinaleData.Participant entry = manager.entry(player);
	            if (entry == null || !manager.participating(player)) {
	                return;
	            }
	            if (manager.eliminated(player)) {
	                entry.observerApplied = false;
	            }
	            manager.pendingJoins.put(player.getUUID(), player);
	            FinaleDeathAudit.lifecycle(player, "native_respawn_completed", "old_alive=" + alive);
	        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer sp) {
                FinaleManager manager = get(sp.level().getServer());
                // Admins always pass here, and anyone holding a block item passes unless it would
                // open a storage block (a container block entity or an ender chest) rather than
                // place the block; only such a use on storage can fail.
                if (manager.admin(sp)) {
                    return InteractionResult.PASS;
                }
	                boolean storage = level.getBlockEntity(hit.getBlockPos()) instanceof Container
	                    || level.getBlockState(hit.getBlockPos()).getBlock() instanceof EnderChestBlock;
	                if (sp.getItemInHand(hand).getItem() instanceof BlockItem && (!storage || sp.isSecondaryUseActive())) {
	                    return InteractionResult.PASS;
	                }
	                // Storage is denied to inventory-locked players, and to active players while
	                // blades are restricted.
	                if (storage && (manager.inventoryLocked(sp) || (manager.data.state.bladesRestricted() && manager.active(sp)))) {
	                    return InteractionResult.FAIL;
	                }
	                return InteractionResult.PASS;
	            }
            return InteractionResult.PASS;
        });
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) ->
            !(player instanceof ServerPlayer sp) || FinaleManager.get(sp.level().getServer()).mayBuild(sp));
        AttackEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (player instanceof ServerPlayer sp) {
                // Hits on a king body part are judged as hits on the king itself, so the king
                // exceptions below also cover its parts.
                if (target instanceof KingBodyPart part && part.owner() != null) {
                    target = part.owner();
                }
                FinaleManager manager = get(sp.level().getServer());
                if (manager.admin(sp)) {
                    return InteractionResult.PASS;
                }
                // A restricted blade held in either hand cancels the attack and triggers a weapon
                // scan for that player.
                if (manager.bladeBlocked(sp)) {
                    WeaponReplacement.scan(sp, manager.data);
                    return InteractionResult.FAIL;
                }
                // While paused every participant attack fails; an inventory-locked participant may
                // otherwise hit only the king or a player whom pvpRule answers with ALLOW.
                if (manager.participating(sp)
                        && (manager.data.paused
                        || (manager.inventoryLocked(sp)
                        && !(target instanceof ThoriumKingEntity)
                        && !(target instanceof ServerPlayer victim && manager.pvpRule(sp, victim) == PvpRule.ALLOW)))) {
                    return InteractionResult.FAIL;
                }
                if (target instanceof ServerPlayer victim && manager.pvpRule(sp, victim) == PvpRule.BLOCK) {
                    return InteractionResult.FAIL;
                }
                return InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (player instanceof ServerPlayer sp) {
                FinaleManager manager = get(sp.level().getServer());
                // During ASCENSION participants cannot use ender pearls, chorus fruit or firework
                // rockets; this check comes before the admin and block-item pass, but it excludes
                // admins itself.
                if (manager.data.state == FinaleState.ASCENSION && manager.participating(sp) && !manager.admin(sp)
                    && (sp.getItemInHand(hand).is(Items.ENDER_PEARL)
                    || sp.getItemInHand(hand).is(Items.CHORUS_FRUIT)
                    || sp.getItemInHand(hand).is(Items.FIREWORK_ROCKET))) {
                    return InteractionResult.FAIL;
                }
                if (manager.admin(sp) || sp.getItemInHand(hand).getItem() instanceof BlockItem) {
                    return InteractionResult.PASS;
                }
                if (manager.bladeBlocked(sp)) {
                    return InteractionResult.FAIL;
                }
                // While blades are restricted, active players cannot use items that carry
                // container or bundle contents.
                if (manager.data.state.bladesRestricted() && manager.active(sp)
                    && (sp.getItemInHand(hand).has(DataComponents.CONTAINER) || sp.getItemInHand(hand).has(DataComponents.BUNDLE_CONTENTS))) {
                    return InteractionResult.FAIL;
                }
                // From WINNER_CROWNED onward participants may use only consumable items.
                if (manager.participating(sp) && manager.data.state.ordinal() >= FinaleState.WINNER_CROWNED.ordinal()
                    && !sp.getItemInHand(hand).has(DataComponents.CONSUMABLE)) {
                    return InteractionResult.FAIL;
                }
                if (manager.inventoryLocked(sp) && sp.getItemInHand(hand).is(ModItems.NEXUS_BACKPACK)) {
                    return InteractionResult.FAIL;
                }
                // Inventory-locked players may use only consumables, buckets, pearls, the thorium
                // blade, bows, crossbows and shields, plus the frost blade during the opening PvP
                // window.
                if (manager.inventoryLocked(sp) && !sp.getItemInHand(hand).has(DataComponents.CONSUMABLE)
                    && !sp.getItemInHand(hand).is(Items.WATER_BUCKET)
                    && !sp.getItemInHand(hand).is(Items.BUCKET)
                    && !sp.getItemInHand(hand).is(Items.ENDER_PEARL)
                    && !(manager.openingPvp() && sp.getItemInHand(hand).is(ModItems.FROST_BLADE))
                    && !sp.getItemInHand(hand).is(ModItems.THORIUM_BLADE)
                    && !sp.getItemInHand(hand).is(Items.BOW)
                    && !sp.getItemInHand(hand).is(Items.CROSSBOW)
                    && !sp.getItemInHand(hand).is(Items.SHIELD)) {
                    return InteractionResult.FAIL;
                }
            }
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, target, hit) -> {
            if (!(player instanceof ServerPlayer sp)) {
                return InteractionResult.PASS;
            }
            // Every interaction with an entity fails while the inventory is locked, admins
            // excepted because inventoryLocked is false for them.
            return FinaleManager.get(sp.level().getServer()).inventoryLocked(sp) ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        FinaleCommands.initialize();
    }

    public FinaleData data() {
        return data;
    }

	    public FinaleScoring scoring() {
	        return scoring;
	    }

    public void warnLanding(FinaleLocations.Point point) {
        // Only unreadable or obstructed points are reported, and Set.add returns false for a point
        // already warned about, so repeats stay silent; the exact coordinates are kept, not moved.
        if (point != null && !FinaleAdminTravel.safe(server, point) && warnedLandings.add(point)) {
            String warning = "Configured finale arrival may be obstructed: " + point.dimension()
                + " " + point.x() + " " + point.y() + " " + point.z()
                + ". Exact coordinates retained; inspect the destination.";
            ThoriumSMP.LOGGER.warn(warning);
            adminNotice(warning);
        }
    }

    public FinaleLocations.Point point(String name) { return data.locations.get(name); }
    public boolean environmentReady(String name) { return generator.ready(name); }
    public String environmentStatus(String name) { return generator.status(name); }
    /**
     * Builds a multi-line report; the admin domain is not generated, so its line reports whether
     * the configured point passes the safe check.
     */
    public String generationStatus() {
        return "Thorium Planet: " + generator.status("planet")
            + "\nSpaceship: " + generator.status("ship")
            + "\nAdmin Domain: " + (point("domain") == null ? "Not set — /nexusfinale setup domain"
                : FinaleAdminTravel.safe(server, point("domain")) ? "Ready" : "Arrival unsafe — /nexusfinale setup domain")
            + "\nDuel Arena: " + generator.status("duel")
            + "\nDesert Backdrop: " + generator.status("backdrop");
    }
    public String generationReady(String name) {
        // Accepting builds is allowed only before the event; every build except the backdrop needs
        // an arrival point that passes the safe check before the generator accepts it.
        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING) {
            return "Generation status is locked during the event.";
        }
        if (!name.equals("backdrop") && !FinaleAdminTravel.safe(server, point(name))) {
            return "Repair or configure the arrival before accepting this build: /nexusfinale setup " + name;
        }
        return generator.accept(name);
    }
    public String adminTeleport(String name, ServerPlayer player) {
        return FinaleAdminTravel.teleport(this, server, name, player);
    }
    public String adminBack(ServerPlayer player) {
        return FinaleAdminTravel.back(this, server, player);
    }
    public boolean admin(ServerPlayer player) {
        // Either the command permission check or the extra-admin config entry grants admin status;
        // admins bypass most finale rules.
        return PermissionChecks.canUseAdminCommands(player) || FinaleConfig.extraAdmin(player.getUUID());
    }

    public FinaleData.Participant entry(ServerPlayer player) {
        return data.participants.get(player.getUUID());
    }

    public boolean participating(ServerPlayer player) {
        // A registered player counts as participating only once the state is past NOT_STARTED and
        // PREPARING.
        return entry(player) != null && data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING;
    }

    public boolean eliminated(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // Elimination applies only before SPACESHIP_TELEPORT: dead entries always, and
        // boss-eliminated entries only while a boss encounter is running; participating is checked
        // first, which also keeps entry non-null when it is read.
        return participating(player) && data.state.ordinal() < FinaleState.SPACESHIP_TELEPORT.ordinal()
            && (!entry.alive || data.state.bossEncounter() && entry.bossEliminated);
    }

    public boolean active(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // Active means registered, alive, score-eligible when a scoring run exists, not
        // eliminated, and physically alive in a non-spectator, non-creative mode.
        return participating(player) && entry.alive
            && (data.scoringRun == null || entry.scoreEligible)
            && !eliminated(player) && player.isAlive()
                && !player.isSpectator() && !player.isCreative();
    }

    public boolean inventoryLocked(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // Admins are never locked, whatever their entry says.
        return !admin(player) && entry != null && entry.protectedInventory;
    }

    public boolean bladeBlocked(ServerPlayer player) {
        // Only active players are blocked, and only while the stage restricts blades.
        return active(player) && data.state.bladesRestricted()
            && (player.getMainHandItem().is(ModItems.THORIUM_BLADE)
            || player.getOffhandItem().is(ModItems.THORIUM_BLADE));
    }

    public boolean mayBuild(ServerPlayer player) {
        return !player.isSpectator();
    }

    public boolean allowsEventBuild(ServerPlayer player, Level level, BlockPos pos) {
        // Participants may build anywhere in the Thorium dimension; elsewhere only near the
        // stage's location, within war_radius of the domain or ffa_radius otherwise (the spawn
        // radius during ASCENSION included).
        if (!participating(player) || player.isSpectator() || player.level() != level) {
            return false;
        }
        if (level.dimension().equals(FinaleLocations.THORIUM)) {
            return true;
        }
        String location = switch (data.state) {
            case ASCENSION -> "spawn";
            case DOMAIN_RESTOCK, HARDCORE_BATTLE, FINAL_RESTOCK, WEAPON_REPLACEMENT -> "domain";
            case FINAL_FFA -> "ffa";
            default -> null;
        };
        FinaleLocations.Point center = location == null ? null : point(location);
        // Example: domain at x 0, z 0 with the default 180 radius; a block at x 100, z 150 is
        // about 180.3 away, so the build is refused.
        double radius = "domain".equals(location) ? FinaleConfig.value("war_radius", 180.0)
            : FinaleConfig.value("ffa_radius", 90.0);
        return center != null && center.key().equals(level.dimension())
            && Math.hypot(pos.getX() - center.x(), pos.getZ() - center.z()) <= radius;
    }

    public boolean economyAllowed(ServerPlayer player) {
        // Admins and non-participants always have economy access; participants only during a
        // restock stage that is not paused or closing, and only while active.
        if (admin(player)) {
            return true;
        }
        if (!participating(player)) {
            return true;
        }
        return !data.paused && !data.restockClosing && data.state.restock() && active(player);
    }

    public double storeMultiplier(ServerPlayer player) {
        // Participants pay the configured multiplier, 3.0 by default, during restock stages;
        // everyone else pays 1.0.
        return participating(player) && data.state.restock()
            ? FinaleConfig.value("store_multiplier", 3.0) : 1.0D;
    }

    public boolean soloTeamLocked(UUID player) {
        // During SPACESHIP_TELEPORT teams stay locked only if they were disbanded earlier in the
        // run.
        return data.state.soloTeams()
            && (data.state != FinaleState.SPACESHIP_TELEPORT || data.teamsDisbanded)
            && data.participants.containsKey(player);
    }

    public void pvpActivity(ServerPlayer attacker, ServerPlayer victim) {
        activity.refresh(attacker, victim);
    }

	    public boolean commandAllowed(ServerPlayer player, String command) {
	        // Admins and non-participants may run any command.
	        if (admin(player) || !participating(player)) {
	            return true;
	        }
	        // Only the first word counts, trimmed at the start and lower-cased, so "  Store buy"
	        // gives "store", which is allowed only when the economy is open.
	        String root = command.stripLeading().split(" ", 2)[0].toLowerCase(Locale.ROOT);
	        if (root.equals("nexusfinale") || root.equals("ladder")) {
	            return true;
	        }
	        if (root.equals("msg") || root.equals("tell") || root.equals("w") || root.equals("frostblade")) {
	            return true;
	        }
            if (root.equals("team") || root.equals("teams")) {
                return true;
            }
	        return (root.equals("store") || root.equals("enderchest")) && economyAllowed(player);
	    }

    public enum PvpRule {
        NORMAL, ALLOW, BLOCK
    }

    public PvpRule pvpRule(ServerPlayer attacker, ServerPlayer victim) {
        // A pending reset on either side blocks PvP, even between non-participants.
        if (entry(attacker) != null && entry(attacker).resetPending
            || entry(victim) != null && entry(victim).resetPending) {
            return PvpRule.BLOCK;
        }
        boolean attackerParticipates = participating(attacker);
        boolean victimParticipates = participating(victim);
        if (!attackerParticipates && !victimParticipates) {
            return PvpRule.NORMAL;
        }
        // A fight between a participant and an outsider, or any fight while paused, entering a
        // stage or involving an inactive player, is blocked.
        if (!attackerParticipates || !victimParticipates || data.paused || data.entryPending || !active(attacker) || !active(victim)) {
            return PvpRule.BLOCK;
        }
        if (data.state == FinaleState.ASCENSION) {
            // In the opening, PvP is allowed only inside the short openingPvp window, with both
            // players in the overworld and the team manager not blocking friendly fire.
            return openingPvp() && attacker.level() == server.overworld() && victim.level() == server.overworld()
                && !TeamManager.get(server).blocksFriendlyFire(attacker, victim) ? PvpRule.ALLOW : PvpRule.BLOCK;
        }
        // With two or fewer survivors left, FFA damage is frozen until the duel stage takes over.
        if (data.state == FinaleState.FINAL_FFA && survivors().size() <= 2) {
            return PvpRule.BLOCK;
        }
        // Outside elimination stages, or when either player is outside the stage's combat area,
        // PvP is blocked.
        if (!data.state.elimination() || !insideCombatArea(attacker) || !insideCombatArea(victim)) {
            return PvpRule.BLOCK;
        }
        if (data.state == FinaleState.HARDCORE_BATTLE && TeamManager.get(server).blocksFriendlyFire(attacker, victim)) {
            return PvpRule.BLOCK;
        }
        if (bladeBlocked(attacker)) {
            return PvpRule.BLOCK;
        }
        return PvpRule.ALLOW;
    }

    public boolean blocksDamage(ServerPlayer victim, DamageSource source) {
        // The order decides the outcome: a pending reset blocks everything, forced kills reach
        // participants in fights, and fall protection applies to any player, participant or not.
        if (entry(victim) != null && entry(victim).resetPending) {
            return true;
        }
        // GENERIC_KILL is let through in boss and elimination stages so forced kills reach
        // handleFatalDeath.
        if (participating(victim) && source.is(DamageTypes.GENERIC_KILL)
            && (data.state == FinaleState.BOSS_FIGHT || data.state.elimination())) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FALL)
            && fallProtection.getOrDefault(victim.getUUID(), 0) > server.getTickCount()) {
            return true;
        }
        if (!participating(victim)) {
            return false;
        }
        if (data.paused || data.entryPending || entry(victim).pendingTeleport != null || victim.isSpectator()) {
            return true;
        }
        if (data.state == FinaleState.FINAL_FFA && survivors().size() <= 2) {
            return true;
        }
        // Player damage follows pvpRule exactly, so only BLOCK cancels it.
        if (source.getEntity() instanceof ServerPlayer attacker) {
            return pvpRule(attacker, victim) == PvpRule.BLOCK;
        }
        // Non-player damage is cancelled outside elimination stages, except that in BOSS_FIGHT
        // boss combatants take it.
        return !data.state.elimination()
            && (data.state != FinaleState.BOSS_FIGHT || !isBossCombatant(victim));
    }

    public boolean isBossCombatant(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // A combatant must be online and connected, have no queued teleport, be in Thorium within
        // 96 blocks vertically of the boss anchor, and be horizontally closer than
        // boss_arena_radius plus 12, which is 58 blocks with the default 46.
        return entry != null && entry.alive && (data.scoringRun == null || entry.scoreEligible) && !entry.bossEliminated
            && entry.disconnectedMs == 0L && entry.pendingTeleport == null
            && !player.isSpectator() && !player.isCreative() && player.isAlive()
            && player.level().dimension().equals(FinaleLocations.THORIUM)
            && Math.abs(player.getY() - point("boss").y()) < 96.0
            && KingGeometry.horizontal(player.position(), point("boss").position())
            < FinaleConfig.value("boss_arena_radius", 46.0) + 12.0;
    }

    public List<ServerPlayer> bossCombatants() {
        return online().stream().filter(this::isBossCombatant).toList();
    }

    public record BossRoster(int active, int eliminated, int disconnected, int observers, int waiting, int ineligible) {
        /**
         * Ineligible (dead) entries are left out, so a roster of 3 boss-eliminated and 2 dead
         * participants is wiped, while one waiting or disconnected fighter keeps it from wiping.
         */
        public boolean wiped() {
            return eliminated > 0 && active + disconnected + observers + waiting == 0;
        }
    }

    public BossRoster bossRoster() {
        int active = 0;
        int eliminated = 0;
        int disconnected = 0;
        int observers = 0;
        int waiting = 0;
        int ineligible = 0;
        // Each entry falls into exactly one bucket, tested in order: score-ineligible counts as
        // observer, dead as ineligible, boss-eliminated, then offline or disconnected, creative or
        // spectator, in the arena (active), or anything else (waiting).
        for (FinaleData.Participant entry : data.participants.values()) {
            if (data.scoringRun != null && !entry.scoreEligible) {
                observers++;
                continue;
            }
            if (!entry.alive) {
                ineligible++;
                continue;
            }
            if (entry.bossEliminated) {
                eliminated++;
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
            if (player == null || entry.disconnectedMs > 0L) {
                disconnected++;
            } else if (player.isSpectator() || player.isCreative()) {
                observers++;
            } else if (isBossCombatant(player)) {
                active++;
            } else {
                waiting++;
            }
        }
        return new BossRoster(active, eliminated, disconnected, observers, waiting, ineligible);
    }

    public void skyfallProtected(ServerPlayer player, int ticks) {
        // Stores an absolute expiry tick; for example, at tick 1000 with 160 ticks, fall damage is
        // blocked until tick 1160.
        fallProtection.put(player.getUUID(), server.getTickCount() + ticks);
    }

    public void clearBossFallProtection(ServerPlayer player) {
        fallProtection.remove(player.getUUID());
    }

    public boolean kingLifting(ServerPlayer player) {
        ThoriumKingEntity king = king();
        // Lifting needs a live king, an unpaused BOSS_FIGHT, and the king's abilities to report
        // that player as lifted.
        return king != null && !data.paused && data.state == FinaleState.BOSS_FIGHT
            && king.abilities().lifting(player);
    }

    public boolean openingLifting(ServerPlayer player) {
        return data.state == FinaleState.ASCENSION
            && entry(player) != null && entry(player).openingLift;
    }

    public long openingPortalAgeMs() {
        return opening.portalAge();
    }

    public FinaleOpening opening() {
        return opening;
    }

    public long openingElapsedNow() {
        // Adds the time since the last tick that has not yet been folded into elapsedMs, so checks
        // between ticks see current time; for example, 29,990 ms stored plus 15 ms pending gives
        // 30,005 ms, which opens the PvP window.
        return data.elapsedMs + (data.paused ? 0L
            : Math.max(0L, nanoClock.getAsLong() - previousNano + nanoRemainder) / 1_000_000L);
    }

    public boolean openingPvp() {
        long time = openingElapsedNow();
        // PvP opens for five seconds, from 30,000 up to but not including 35,000 ms of the
        // opening, and only for opening version 2 or later.
        return data.state == FinaleState.ASCENSION && data.openingVersion >= 2 && !data.paused
            && !data.entryPending && time >= 30000L
            && time < 35000L;
    }

    public boolean openingCombatScope(ServerPlayer player) {
        return data.state == FinaleState.ASCENSION && data.openingVersion >= 2 && entry(player) != null;
    }

    public void recordBossDamage(ServerPlayer player, float damage) {
        // Adds the damage to the player's running total, creating the entry on the first hit.
        data.bossDamage.merge(player.getUUID(), (double) damage, Double::sum);
    }

    public String damageStandings() {
        // Returns the top five damage dealers in descending order, named from the participant list
        // or shown by UUID when unregistered, joined with " | ".
        return data.bossDamage.entrySet().stream().sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
            .limit(5).map(entry -> (data.participants.containsKey(entry.getKey())
                ? data.participants.get(entry.getKey()).name : entry.getKey().toString()) + ": "
                + Math.round(entry.getValue())).reduce((a, b) -> a + " | " + b).orElse("No boss damage recorded.");
    }

    public void bossDefeated() {
        // Ignored outside BOSS_FIGHT, so repeated kill signals start the eight-second death stage
        // only once.
        if (data.state == FinaleState.BOSS_FIGHT) {
            transition(FinaleState.BOSS_DEATH, 8000);
        }
    }

    public List<FinaleData.Participant> survivors() {
        // Dead entries, and score-ineligible ones during a scoring run, never count.
        return data.participants.values().stream().filter(entry -> {
            if (!entry.alive || data.scoringRun != null && !entry.scoreEligible) {
                return false;
            }
            // In official stages 4 to 7 an offline player counts through the remembered
            // pvpEligible flag and an online one by not being spectator or creative; other stages
            // count every living entry.
            if (data.state.officialStage() >= 4 && data.state.officialStage() <= 7) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
                return player == null ? entry.pvpEligible : !player.isSpectator() && !player.isCreative();
            }
            return true;
        }).toList();
    }

    private List<ServerPlayer> online() {
        // Lists only online participants, in the participant map's order.
        return data.participants.keySet().stream().map(server.getPlayerList()::getPlayer).filter(Objects::nonNull).toList();
    }

    private void broadcast(String message) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(message), false);
    }

    private void announce(String message) {
        // Sends a title to each online participant; notice instead uses the overlay (action bar)
        // form of system messages.
        online().forEach(player -> FinaleEffects.title(player, message));
    }

    private void notice(String message) {
        online().forEach(player -> player.sendSystemMessage(Component.literal(message), true));
    }

    private void adminNotice(String message) {
        server.getPlayerList().getPlayers().stream().filter(this::admin)
            .forEach(player -> player.sendSystemMessage(Component.literal(message)));
    }

    private void queueAll(String location) {
        int index = 0;
        // Lays players out in rows of 8, 1.5 blocks apart across x and centred, with rows 1.8
        // blocks apart in z; for example, index 10 lands at x offset -2.25 and z offset 1.8.
        for (FinaleData.Participant entry : data.participants.values()) {
            FinaleLocations.Point destination = point(location).offset((index % 8 - 3.5) * 1.5, 0,
                (index / 8) * 1.8);
            // Official points are used exactly for everyone; otherwise a grid spot is used only if
            // it passes the safe check, else the centre point.
            entry.pendingTeleport = FinaleLocations.official(point(location))
                ? point(location) : safe(destination) ? destination : point(location);
            index++;
        }
    }

    FinaleLocations.Point planetArrival(int index) {
        FinaleLocations.Point base = point("planet");
        // Forward is the flat direction from the planet arrival to the boss anchor; if the two are
        // almost vertically aligned the direction falls back to -Z.
        Vec3 forward = point("boss").position().subtract(base.position()).multiply(1, 0, 1).normalize();
        if (forward.lengthSqr() < 0.01D) {
            forward = new Vec3(0, 0, -1);
        }
        // Rows of 8 step 1.2 blocks along forward and columns step 1.2 sideways; for example,
        // forward (0,0,-1) and index 9 give an offset of (3, 0, -1.2), used only if it passes the
        // safe check.
        Vec3 offset = forward.scale((index / 8) * 1.2)
            .add(forward.z * (index % 8 - 3.5) * 1.2, 0, -forward.x * (index % 8 - 3.5) * 1.2);
        FinaleLocations.Point candidate = base.offset(offset.x, 0, offset.z);
        return safe(candidate) ? candidate : base;
    }

    private void transition(FinaleState next, long duration) {
        // Entering the current state again is ignored, so repeated triggers do not reset the
        // timers.
        if (data.state == next) {
            return;
        }
        FinaleState previous = data.state;
        // Leaving a boss encounter drops the screen shake and all fall protection; leaving the
        // opening closes the portal and releases every lift.
        if (data.state.bossEncounter() && !next.bossEncounter()) {
            effects.clearKingShake();
            fallProtection.clear();
        }
        if (data.state == FinaleState.ASCENSION) {
            opening.finish();
            effects.clearPortal();
            online().forEach(openingLift::release);
        }
        data.state = next;
        // A duration of 0 means the timer has already run out, so stages that wait on remainingMs
        // reaching 0 advance on the next tick unless they also wait on other conditions.
        data.remainingMs = duration;
        data.stageDurationMs = duration;
        data.elapsedMs = 0L;
        activity.enter(previous, next);
        // The pending flag is saved before enter runs; if enter fails or the server stops first,
        // tick runs enter again once the event is unpaused.
        data.entryPending = true;
        data.save(server);
        enter();
    }

    private void enter() {
        switch (data.state) {
            case ASCENSION -> {
                // Clears any lingering titles and combat tags before the opening presentation
                // starts.
                online().forEach(player -> {
                    player.connection.send(new ClientboundClearTitlesPacket(true));
                    CombatTagManager.clear(player);
                });
	                opening.present();
            }
	            case DOMAIN_RESTOCK -> {
	                removeKing();
	                // Boss eliminations end with the boss: every living entry becomes a
	                // PvP-eligible fighter again, and players who had a stored game mode are set
	                // to return to survival.
	                for (FinaleData.Participant entry : data.participants.values()) if (entry.alive) {
	                    if (entry.bossEliminated && entry.returnGameMode != null) {
	                        entry.returnGameMode = "survival";
	                    }
	                    entry.bossEliminated = false;
	                    entry.pvpEligible = true;
	                }
	                // Queues everyone to the domain, then restores protected inventories and
	                // resets online players before announcing the restock.
	                queueAll("domain"); restoreOnline(); notice("Restock begins."); online().forEach(CombatTagManager::clear);
	            }
            case HARDCORE_BATTLE -> {
                if (data.scoringRun == null) {
                    scoring.startRun();
                }
                // Keeps the largest number of competitors seen, which advanceSurvivors uses to
                // decide whether a last survivor really won.
                data.competitiveRosterSize = Math.max(data.competitiveRosterSize, survivors().size());
                notice("The battle begins.");
                online().forEach(CombatTagManager::clear);
            }
            // Sends the dead to the domain, reopens restock purchases, closes open menus and
            // disbands teams once.
            case FINAL_RESTOCK -> { queueSpectators(point("domain")); data.restockClosing = false; online().forEach(p -> { p.closeContainer(); CombatTagManager.clear(p); }); prepareSoloTeams(); notice("Teams disbanded."); }
            case FINAL_FFA -> {
	                List<FinaleData.Participant> alive = survivors();
                // Gives each survivor its own evenly spaced spot on the FFA ring; safeFfa throws
                // if no spot is found, which pauses the event through tick's handler.
                for (int i = 0; i < alive.size(); i++) alive.get(i).pendingTeleport = safeFfa(i, alive.size());
                queueSpectators(point("ffa")); notice("FFA begins.");
            }
            case PLANET_ARRIVAL -> {
                int index = 0;
                // Players who already came through the portal and are in Thorium stay where they
                // are; the index still advances for every entry, so each player keeps the same
                // arrival slot.
                for (FinaleData.Participant entry : data.participants.values()) {
                    ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
                    if (!entry.portalArrived || player == null || !player.level().dimension().equals(FinaleLocations.THORIUM)) {
                        entry.pendingTeleport = planetArrival(index);
                    }
                    index++;
                }
            }
            case BOSS_SUMMONING -> {
	                summonEntity();
	                online().forEach(player -> {
	                    FinaleEffects.sound(player, SoundEvents.ENDER_DRAGON_GROWL, 2.0F, 0.55F);
                    FinaleEffects.shake(player);
                });
            }
	            // The king may not be loaded; a missing king is skipped here and the boss-fight
	            // tick resummons it later.
	            case BOSS_FIGHT -> { if (king() != null) king().action(0); }
            // The impact flag is cleared so the death effects can play from the start.
            case BOSS_DEATH -> { data.kingDeathImpactDone = false; if (king() != null) king().action(4); }
            case FINAL_TWO -> {
                // Finalists are taken in survivor order; the first goes 13 blocks west of the duel
                // point and the second 13 blocks east.
                data.finalists = new ArrayList<>(survivors().stream().map(entry -> entry.id).toList());
                for (int i = 0; i < data.finalists.size(); i++) {
                    data.participants.get(data.finalists.get(i)).pendingTeleport = point("duel").offset(i == 0 ? -13 : 13, 0, 0);
                }
                for (FinaleData.Participant entry : data.participants.values()) if (!entry.alive) entry.pendingTeleport = point("duel").offset(0, 6, 30);
                notice("Final 1v1."); online().forEach(CombatTagManager::clear);
            }
            case FINAL_DUEL -> notice("Fight!");
            case WINNER_CROWNED -> {
                // Living players go to the duel centre and the dead to 6 blocks up and 30 blocks
                // back, where they watch the crowning.
                for (FinaleData.Participant entry : data.participants.values()) entry.pendingTeleport = point("duel").offset(0, entry.alive ? 0 : 6, entry.alive ? 0 : 30);
                if (data.winner != null) { announce(data.winnerName + " IS THE THORIUM KING!"); broadcast(data.winnerName + " IS THE THORIUM KING!"); effects.fireworks(point("duel")); }
            }
            case SPACESHIP_TELEPORT -> {
                removeKing();
                // Everyone is queued to the ship grid first, then the winner is redirected to the
                // throne and online admins to the admin stage.
                restoreOnline(); effects.cleanup(data); queueAll("ship");
                for (FinaleData.Participant entry : data.participants.values()) {
                    if (entry.id.equals(data.winner)) entry.pendingTeleport = point("throne");
	                    else { ServerPlayer player = server.getPlayerList().getPlayer(entry.id); if (player != null && admin(player)) entry.pendingTeleport = point("adminstage"); }
                }
            }
            case COMPLETED -> { removeKing(); effects.cleanup(data); notice("Welcome aboard."); }
            default -> {}
        }
        // After stage setup the pending flag is cleared and saved, then each online participant is
        // reconciled so queued teleports and mode changes apply at once.
        data.entryPending = false;
        data.save(server);
        for (ServerPlayer player : online()) reconcile(player);
	        refreshRestockBar();
	        opening.maintainWeather();
        music.update();
    }

	    private void refreshRestockBar() {
	        // Progress is remaining time over stage time, clamped to 0..1; for example, 30,000 of
	        // 120,000 ms shows 0.25, and the divisor of at least 1 covers a zero duration.
	        boolean visible = data.state.restock() && !data.entryPending;
	        restockBar.setVisible(visible);
	        restockBar.setProgress(visible
	            ? (float) Math.clamp((double) data.remainingMs / Math.max(1L, data.stageDurationMs), 0.0D, 1.0D)
	            : 0.0F);
	        // Iterates over a copy because players are removed from the bar while looping; anyone
	        // no longer alive, in survival or online is dropped.
	        for (ServerPlayer player : List.copyOf(restockBar.getPlayers())) {
	            if (!visible || entry(player) == null || !entry(player).alive
                || player.isSpectator() || player.isCreative() || !online().contains(player)) {
                restockBar.removePlayer(player);
            }
        }
        if (!visible) {
            return;
        }
        for (ServerPlayer player : online()) {
            if (entry(player).alive && !player.isSpectator() && !player.isCreative()) {
                restockBar.addPlayer(player);
            }
        }
    }

    private void prepareSoloTeams() {
        // Runs only once per run; the flag is persisted so a restart does not disband teams again.
        if (data.teamsDisbanded) {
            return;
        }
        TeamManager.get(server).disbandFinaleParticipants(data.participants.keySet());
        data.teamsDisbanded = true;
        data.save(server);
    }

    public String register(ServerPlayer player) {
        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING) {
            return "Registration is closed.";
        }
        // putIfAbsent keeps an existing entry, so registering twice does not reset a player's
        // record.
        data.participants.putIfAbsent(player.getUUID(), new FinaleData.Participant(player.getUUID(), player.getName().getString()));
        data.save(server);
        return "Registered " + player.getName().getString();
    }

    public String start() {
        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING) return "The event has already started.";
        // Defaults are filled before validation so derived locations exist to be checked.
        data.defaults();
        String validation = validate();
        if (!validation.equals("Ready.")) {
            return validation;
        }
        // With nobody registered, every online non-spectator, non-admin player is registered
        // automatically.
        if (data.participants.isEmpty()) server.getPlayerList().getPlayers().forEach(player -> { if (!player.isSpectator() && !admin(player)) register(player); });
        if (data.participants.isEmpty()) return "Register at least one participant first.";
        // Start is refused unless every registered player is online and alive.
        for (FinaleData.Participant entry : data.participants.values()) if (server.getPlayerList().getPlayer(entry.id) == null || !server.getPlayerList().getPlayer(entry.id).isAlive()) return "All registered players must be online and alive: " + entry.name;
        for (ServerPlayer player : online()) {
            // A pending reset must be finished first, or start is refused.
            if (entry(player).resetPending && !finishReset(player)) {
                return "Reset recovery is pending for " + entry(player).name + ". Check the configured spawn landing.";
            }
        }
        for (ServerPlayer player : online()) {
            // Admins in creative or spectator are exempt; everyone else must be in the portal's
            // dimension with eye level below the portal.
            if (admin(player) && (player.isCreative() || player.isSpectator())) {
                continue;
            }
            if (!player.level().dimension().equals(point("portal").key())) {
                return "Move " + player.getName().getString() + " to the Overworld opening area first.";
            }
            if (player.getY() + player.getEyeHeight() >= point("portal").y()) {
                return player.getName().getString() + " is above the portal. Check the gather point or portal location.";
            }
        }
        // Each online participant's inventory is captured and locked before the opening begins;
        // menus are closed first for non-admins.
        for (ServerPlayer player : online()) {
            if (!admin(player)) {
                player.closeContainer();
            }
            FinaleData.Participant entry = entry(player);
            entry.snapshot = InventoryProtection.capture(player);
            entry.protectedInventory = true;
            entry.preserveLiveInventory = true;
        }
        data.teamsDisbanded = false;
        data.competitiveRosterSize = 0;
        // Opening and lift progress from any earlier run is cleared so the new opening starts from
        // nothing.
        for (FinaleData.Participant entry : data.participants.values()) {
            entry.portalArrived = false;
	            entry.openingRecovered = false;
	            entry.openingCleaned = false;
	            entry.liftStart = null;
	            entry.liftDurationMs = 0L;
	            entry.liftStartedMs = 0L;
	            entry.pendingTeleport = null;
	        }
	        opening.reset();
	        effects.clearPortal();
	        data.openingLeadInMs = FinaleOpening.LEAD_IN_MS;
        data.openingRevealed = false;
        data.save(server);
	        data.paused = false;
            data.pauseReason = FinaleData.PauseReason.NONE;
	        scoring.startRun();
        warnedLandings.clear();
        // The opening lasts up to 99 seconds; the clock is reset after the transition so the time
        // spent in start is not counted in the first tick.
        transition(FinaleState.ASCENSION, 99000L);
        previousNano = nanoClock.getAsLong();
        nanoRemainder = 0L;
        return "Finale started.";
    }

    public String summonBoss() {
        if (data.state != FinaleState.PLANET_ARRIVAL) return "Summoning is available after planet arrival.";
        // Summoning needs at least one player who meets isBossCombatant.
        if (bossCombatants().isEmpty()) return "Players must enter the boss arena before summoning.";
        transition(FinaleState.BOSS_SUMMONING, 6000); return "Summoning the Thorium King.";
    }

    private ThoriumKingEntity king() {
        ServerLevel level = server.getLevel(FinaleLocations.THORIUM);
        // The king is found only by the recorded UUID in the Thorium level; an unloaded king reads
        // as null.
        return level != null && data.boss != null && level.getEntity(data.boss) instanceof ThoriumKingEntity king ? king : null;
    }

    private void summonEntity() {
        // Does nothing if the king already exists, so repeated calls never create a second boss.
        if (king() != null) {
            return;
        }
        ServerLevel level = server.getLevel(FinaleLocations.THORIUM);
        if (level == null) {
            throw new IllegalStateException("Thorium dimension missing");
        }
        FinaleLocations.Point point = point("boss");
        // Loads the boss chunk first; shifting the block coordinates right by 4 gives the chunk
        // coordinates.
        level.getChunk((int) point.x() >> 4, (int) point.z() >> 4);
        ThoriumKingEntity king = new ThoriumKingEntity(ModEntities.THORIUM_KING, level);
        king.setPos(point.position());
        // The UUID is recorded and saved before the entity is added, so the ENTITY_LOAD hook sees
        // the recorded boss and does not discard it.
        data.boss = king.getUUID();
        king.configure(this, data.bossHealth);
        data.save(server);
        if (!level.addFreshEntity(king)) {
            throw new IllegalStateException("Could not add Thorium King");
        }
    }

    /**
     * The recorded UUID is cleared even when no king is loaded.
     */
    private void removeKing() { ThoriumKingEntity king = king(); if (king != null) king.discard(); data.boss = null; }

    private void restoreOnline() {
        for (ServerPlayer player : online()) {
            restoreProtected(player);
            resetPlayer(player);
        }
    }

    private void restoreProtected(ServerPlayer player) {
        // Admins have no snapshot restored; only their flags are cleared.
        if (admin(player)) {
            entry(player).protectedInventory = false;
            entry(player).restored = true;
        } else {
            InventoryProtection.restore(server, player, entry(player));
        }
    }

    private void resetPlayer(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
	        // Admins are changed only when they were put in observer mode as spectators with a
	        // remembered mode; otherwise their flags are cleared and their health and state stay
	        // as they are.
	        if (admin(player)) {
	            if (entry == null || !entry.observerApplied || !player.isSpectator() || entry.returnGameMode == null) {
                if (entry != null) {
                    entry.observerApplied = false;
                    entry.returnGameMode = null;
                }
                return;
            }
	            player.setGameMode(GameType.byName(entry.returnGameMode, GameType.SURVIVAL));
	        } else {
	            player.setGameMode(GameType.SURVIVAL);
	        }
	        // Non-admins, and admins leaving observer mode, get full health, food, no fire, no
	        // motion and no combat tag.
	        player.setInvulnerable(false);
        player.setNoGravity(false);
        player.resetFallDistance();
        player.clearFire();
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5);
        player.setDeltaMovement(Vec3.ZERO);
        player.invulnerableTime = 0;
        CombatTagManager.clear(player);
        if (entry != null) {
            entry.observerApplied = false;
            entry.returnGameMode = null;
        }
    }

	    public String restorePlayer(ServerPlayer player) {
	        FinaleData.Participant entry = entry(player);
	        // Only works while a protected inventory is pending; during an unpaused boss encounter
	        // it is refused.
	        if (entry != null && entry.protectedInventory) {
                if (data.state.bossEncounter() && !data.paused) {
                    return "Pause the boss encounter before restoring a player.";
                }
	            // After the restore the player is treated as boss-eliminated and put into observer
	            // mode, not returned to the fight.
	            InventoryProtection.restore(server, player, entry);
	            entry.bossEliminated = true;
	            entry.observerApplied = false;
	            applyObserver(player, entry);
	            data.save(server);
	            return "Protected inventory restored to " + entry.name + ".";
	        }
	        return "No pending protected inventory for that player.";
	    }

    /** Outcome of an administrative control action. */
    public record ControlResult(boolean success, String message) {}

	    public String pause(boolean value) {
        // Shortcut that records the actor as the server API.
        return pauseControl(value, "server API").message();
    }

    public ControlResult pauseControl(boolean value, String actor) {
        // Before pausing, one tick is run so time accrued since the last tick is counted;
        // BOSS_DEATH is skipped because its timer advances by a fixed step per tick.
        if (value && !data.paused && data.state != FinaleState.BOSS_DEATH) {
            tick();
        }
        BossRoster roster = bossRoster();
        // Resuming a boss fight needs at least one active fighter; if the roster is wiped and the
        // event is running, it is paused with the BOSS_WIPE reason.
        if (!value && data.state == FinaleState.BOSS_FIGHT && roster.active() == 0) {
            String reason = roster.wiped()
                ? "all registered boss fighters are eliminated. Use /nexusfinale recoverboss <player> while paused, then resume."
                : "no boss fighter is ready. Reconnect or return an eligible fighter to Survival/Adventure in the arena, then resume.";
            if (roster.wiped() && !data.paused) {
                data.paused = true;
                data.pauseReason = FinaleData.PauseReason.BOSS_WIPE;
                data.save(server);
            }
            ThoriumSMP.LOGGER.warn(
                "Finale resume denied: actor={} stage={} pause_reason={} reason={} roster={}",
                actor, data.state, data.pauseReason, reason, roster);
            return new ControlResult(false, "Cannot resume: " + reason);
        }
        // An elimination stage with no survivors cannot resume, since PvP deaths cannot be
        // revived.
        if (!value && data.state.elimination() && survivors().isEmpty()) {
            ThoriumSMP.LOGGER.warn(
                "Finale resume denied: actor={} stage={} no surviving competitors; recovery cannot revive PvP eliminations",
                actor, data.state);
            return new ControlResult(false,
                "Cannot resume: no surviving competitors. Use /nexusfinale end to conclude safely.");
        }
        // Pausing while paused or resuming while running succeeds without changes.
        if (value && data.paused) {
            return new ControlResult(true, "Finale is already paused (" + data.pauseReason + ").");
        }
        if (!value && !data.paused) {
            return new ControlResult(true, "Finale is already running.");
        }
	        data.paused = value;
            data.pauseReason = value
                ? FinaleData.PauseReason.MANUAL : FinaleData.PauseReason.NONE;
	        // The clock is reset on both pause and resume so paused wall time is never added to
	        // the stage.
	        previousNano = nanoClock.getAsLong();
	        nanoRemainder = 0L;
	        // Lifts are held in place while the opening is paused.
	        if (value && data.state == FinaleState.ASCENSION) {
	            online().forEach(openingLift::hold);
	        }
	        data.save(server);
        music.update();
        ThoriumSMP.LOGGER.info("Finale {}: actor={} stage={} reason={} roster={}",
            value ? "paused" : "resumed", actor, data.state, data.pauseReason, roster);
        return new ControlResult(true, value
            ? "Finale paused; participants protected."
            : "Finale resumed.");
    }

    public ControlResult recoverBoss(ServerPlayer player, String actor) {
        FinaleData.Participant entry = entry(player);
        // Only a paused BOSS_FIGHT allows recovery, and only for living entries that the boss
        // eliminated.
        if (data.state != FinaleState.BOSS_FIGHT || !data.paused) {
            return new ControlResult(false, "Boss recovery is available only while the boss fight is paused.");
        }
        if (entry == null || !entry.alive || !entry.bossEliminated) {
            return new ControlResult(false, "That player has no boss elimination to recover. PvP eliminations cannot be revived.");
        }
        if (!player.isAlive()) {
            return new ControlResult(false, "That player must finish respawning before boss recovery.");
        }
        FinaleLocations.Point destination = bossRecoveryPoint();
        if (destination == null) {
            return new ControlResult(false, "No safe boss-arena recovery position is available. Repair the arena floor first.");
        }
        // The player is moved first; a failed teleport leaves the entry unchanged.
        if (!destination.teleport(server, player)) {
            return new ControlResult(false, "The boss dimension is unavailable.");
        }
	        player.setGameMode(GameType.SURVIVAL);
	        player.setInvulnerable(false);
	        player.setNoGravity(false);
	        player.invulnerableTime = 0;
	        player.stopUsingItem();
	        player.removeAllEffects();
	        player.clearFire();
        player.setHealth(player.getMaxHealth());
        player.setAbsorptionAmount(0.0F);
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(5.0F);
        player.setDeltaMovement(Vec3.ZERO);
        CombatTagManager.clear(player);
        // Eight seconds (160 ticks) of fall protection after landing, then the player record is
        // saved at once so the restored mode persists.
        skyfallProtected(player, 160);
        ((PlayerListAccessor) server.getPlayerList()).thoriumsmp$savePlayer(player);
        // Clearing these fields puts the player back among the active fighters for bossRoster;
        // inventory, deaths and boss health are left as they are.
        entry.bossEliminated = false;
        entry.observerApplied = false;
        entry.returnGameMode = null;
        entry.pendingTeleport = null;
        entry.disconnectedMs = 0L;
        data.save(server);
        ThoriumSMP.LOGGER.info(
            "Finale boss recovery: actor={} player={} uuid={} deaths={} boss={} boss_health={} inventory=live_unchanged roster={}",
            actor, entry.name, entry.id, entry.deaths, data.boss, king() == null ? data.bossHealth : king().getHealth(), bossRoster());
        return new ControlResult(true, "Recovered " + entry.name
            + " for the boss fight. Inventory, death history and boss health retained. Finale remains paused; use /nexusfinale resume.");
    }

    private FinaleLocations.Point bossRecoveryPoint() {
        FinaleLocations.Point anchor = point("boss");
        if (anchor == null) {
            return null;
        }
        // Tries rings at 12, 16, 20 and 24 blocks, 8 directions 45° apart, with heights from 4
        // above to 8 below; for example, radius 12 at 45° gives offset (8, dy, 8) after flooring.
        for (int radius : new int[] {12, 16, 20, 24}) {
            for (int i = 0; i < 8; i++) {
                for (int dy = 4; dy >= -8; dy--) {
                    double angle = Math.PI * i / 4.0D;
                    FinaleLocations.Point candidate = anchor.offset(
                        Math.floor(Math.cos(angle) * radius), dy, Math.floor(Math.sin(angle) * radius));
                    if (safe(candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return null;
    }

	    public String end() {
	        // Music, opening, portal and lifts are always shut down, even when the end request is
	        // then refused.
	        music.stop();
	        opening.finish();
	        effects.clearPortal();
	        online().forEach(openingLift::release);
	        if (data.state == FinaleState.COMPLETED || data.state == FinaleState.SPACESHIP_TELEPORT) {
	            return "The finale has already concluded or is arriving at the ship.";
	        }
        // Before the event only setup stops; existing construction is kept.
        if (data.state == FinaleState.NOT_STARTED || data.state == FinaleState.PREPARING) {
            data.generating = false;
            data.paused = false;
            data.pauseReason = FinaleData.PauseReason.NONE;
            data.save(server);
            return "Setup stopped. Existing construction is retained.";
        }
        // If builds were never generated there is no ship to go to, so inventories are restored
        // and the state goes back to NOT_STARTED.
        if (!data.generated) {
            restoreOnline();
            data.state = FinaleState.NOT_STARTED;
            data.paused = false;
            data.pauseReason = FinaleData.PauseReason.NONE;
            data.save(server);
            return "Stopped safely. Protected inventories restored.";
        }
	        data.paused = false;
            data.pauseReason = FinaleData.PauseReason.NONE;
	        // Normal ending: unpause and move everyone to the ship; offline players are teleported
	        // when they rejoin through join.
	        transition(FinaleState.SPACESHIP_TELEPORT, 1000);
	        return "Concluding at the spaceship. Offline players will arrive on reconnect.";
	    }

	    public ControlResult reset() {
	        scoring.flush();
        // Players are sent back only if the event had started; old location data (version below 2)
        // uses the fixed event spawn instead of the configured one.
        boolean returnPlayers = data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING;
	        FinaleLocations.Point resetSpawn = data.eventLocationsVersion < 2 ? FinaleData.EVENT_SPAWN : point("spawn");
	        FinaleLocations.Point destination = returnPlayers && !data.participants.isEmpty()
	            ? FinaleAdminTravel.destination(server, resetSpawn) : null;
	        // Refuses before changing anything if players need a landing and none is found.
	        if (returnPlayers && !data.participants.isEmpty() && destination == null) {
	            return new ControlResult(false,
	                "Reset needs a safe spawn landing. Repair it or use /nexusfinale setup spawn, then reset again.");
	        }
	        data.save(server);
        try {
            Path path = FinaleData.path(server);
            // Copies the saved data to a uniquely named backup first; if the copy fails an
            // exception is thrown and the reset does not continue.
            Files.copy(path, path.resolveSibling("thorium-finale-before-reset-" + UUID.randomUUID() + ".json"));
        } catch (IOException exception) {
            throw new IllegalStateException("Could not back up finale before reset", exception);
        }
	        data.paused = true;
	        music.stop();
	        opening.finish();
	        effects.cleanup(data);
	        removeKing();
	        // Every entry is marked resetPending; online players are finished below and offline
	        // ones through join or the per-tick retry.
	        for (FinaleData.Participant entry : data.participants.values()) {
	            entry.resetPending = true;
	            if (returnPlayers) {
	                entry.resetReturn = destination;
	            }
	            entry.pendingTeleport = null;
	            entry.alive = true; entry.bossEliminated = false; entry.deaths = 0; entry.pvpEligible = true;
                entry.scoreEligible = false; entry.finalPlacement = 0; entry.eliminationOrder = 0L; entry.disconnectedMs = 0;
	            entry.portalArrived = false; entry.openingRecovered = false;
	            entry.liftStart = null; entry.liftDurationMs = 0; entry.liftStartedMs = 0;
	        }
	        scoring.reset();
	        activity.enter(data.state, FinaleState.NOT_STARTED);
	        // The state is cleared back to NOT_STARTED, keeping registrations, locations and
	        // builds.
	        data.state = FinaleState.NOT_STARTED; data.paused = false; data.pauseReason = FinaleData.PauseReason.NONE;
	        data.defaults();
	        data.teamsDisbanded = false; data.restockClosing = false; data.entryPending = false;
        data.stageDurationMs = 0L; data.elapsedMs = 0L;
	        data.remainingMs = 0; data.competitiveRosterSize = 0; data.winner = null; data.winnerName = "";
        data.finalists.clear(); data.bossHealth = 0; data.bossDamage.clear(); data.kingDeathImpactDone = false;
	        data.replacements.clear();
		        data.announcedMinutes.clear();
		        data.openingVersion = 0; data.openingRun = null;
		        data.openingLeadInMs = 0L; data.openingMobsDone = false; data.openingMobsStarted = false;
		        data.openingStormStarted = false; data.openingFailureDone = false; data.openingRevealed = false;
		        data.openingMobsAtMs = 0L; data.openingFailureUntilMs = 0L; data.openingPlayersAtMs = -1L;
		        missingBossTicks = 0; previousNano = nanoClock.getAsLong(); nanoRemainder = 0L;
		        restockBar.removeAllPlayers();
		        restockBar.setVisible(false);
	        data.save(server);
        for (ServerPlayer player : online()) {
            finishReset(player);
        }
        data.save(server);
        return new ControlResult(true,
            "Finale reset. Registrations, locations and builds kept. "
                + "Offline players recover on rejoin. Use /nexusfinale start when ready.");
    }

    private boolean finishReset(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // Returns true when nothing is pending; false when the player is dead or cannot be
        // teleported, which leaves the flag set so tick retries.
        if (entry == null || !entry.resetPending) {
            return true;
        }
        if (!player.isAlive()) {
            return false;
        }
        // Admins watching in creative or spectator, outside observer mode and not in a lift, are
        // not moved.
        boolean observer = admin(player) && !entry.observerApplied && !entry.openingLift
            && (player.isCreative() || player.isSpectator());
	        if (entry.resetReturn != null && !observer) {
	            FinaleLocations.Point destination = FinaleAdminTravel.destination(server, entry.resetReturn);
	            if (destination == null || !destination.teleport(server, player)) {
	                return false;
	            }
	        }
	        // Releases the lift, restores the inventory, resets the player and clears opening
	        // effects and titles before the flags are cleared.
	        openingLift.release(player);
	        restoreProtected(player);
	        resetPlayer(player);
	        opening.restore(player);
		        player.connection.send(new ClientboundClearTitlesPacket(true));
		        entry.resetReturn = null;
	        entry.openingLift = false;
	        entry.openingCleaned = false;
	        entry.snapshot = null;
	        entry.preserveLiveInventory = false;
	        entry.restored = false;
	        ((PlayerListAccessor) server.getPlayerList()).thoriumsmp$savePlayer(player);
	        entry.resetPending = false;
	        data.save(server);
	        return true;
	    }

    public String generate() {
        if (data.generated) {
            return "Environments are already generated. " + generator.progress();
        }
        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING) {
            return "Generation is locked during the event.";
        }
        // A fresh start of generation when no environments are recorded, otherwise pending work
        // continues; either way the state moves to PREPARING.
        if (data.environments.isEmpty()) {
            generator.startup();
        } else {
            generator.continuePending();
        }
        data.state = FinaleState.PREPARING; data.save(server); return generator.progress();
    }

    public String buildOrigin(String name, ServerPlayer player) {
        // Origins are locked once any generation state exists.
        if (data.generated || !data.environments.isEmpty() || data.generating
            || data.generationJob > 0 || data.generationCursor > 0L) {
            return "Build origins are locked once construction begins.";
        }
        if (!player.level().dimension().equals(FinaleLocations.THORIUM)) {
            return "Set build origins from inside the Thorium dimension.";
        }
        int x = player.blockPosition().getX();
        // The origin is the block under the player's feet.
        int y = player.blockPosition().getY() - 1;
        int z = player.blockPosition().getZ();
        // Each origin must be 400 or more blocks from the other two; for example, a planet at x
        // 100 with the duel at x 300 (same z) is 200 away and is refused.
        if (!name.equals("planet") && Math.hypot(x - data.planetX, z - data.planetZ) < 400
            || !name.equals("duel") && Math.hypot(x - data.duelX, z - data.duelZ) < 400
            || !name.equals("ship") && Math.hypot(x - data.shipX, z - data.shipZ) < 400) {
            return "Keep generated environments at least 400 blocks apart.";
        }
        if (name.equals("planet")) {
            data.planetX = x; data.planetZ = z;
            data.locations.remove("planet"); data.locations.remove("boss");
        } else if (name.equals("duel")) {
            // Heights are clamped, -40..300 for the duel and 40..180 for the ship.
            data.duelX = x; data.duelY = Math.clamp(y, -40, 300); data.duelZ = z;
            data.locations.remove("duel");
        } else if (name.equals("ship")) {
            data.shipX = x; data.shipY = Math.clamp(y, 40, 180); data.shipZ = z;
            for (String key : List.of("ship", "throne", "adminstage")) {
                data.locations.remove(key);
            }
        } else {
            return "Choose planet, duel or ship.";
        }
        // Points derived from the old origin were removed above so defaults rebuild them; a new
        // generator is built from the updated data.
        data.defaults(); generator = new FinaleGenerator(server, data); data.save(server);
        return "Saved " + name + " build origin. Keep the three environments at least 400 blocks apart.";
    }

    public String validate() {
        // Checks run in order and the first failure message is returned; "Ready." is the only
        // success value, and start compares against it.
        if (EndFightManager.get(server).isActive()) {
            return "Conclude the existing End Fight before starting the finale.";
        }
        if (server.getLevel(FinaleLocations.THORIUM) == null) {
            return "Thorium dimension missing; restart with the mod's dimension resources.";
        }
        if (!data.generated) {
            return "Environments are not ready. /nexusfinale generationstatus\n" + generator.progress();
        }
        for (String location : List.of("spawn", "portal", "domain", "ffa", "planet",
                "boss", "duel", "ship", "adminstage", "throne")) {
            FinaleLocations.Point point = point(location);
            if (point == null) {
                return "Missing location: /nexusfinale setup " + location;
            }
            ServerLevel level = server.getLevel(point.key());
            if (level == null) {
                return "Location dimension unavailable: " + location;
            }
            if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(point.position()))) {
                return "Location is outside its dimension's world border: " + location;
            }
            // Official points are kept exactly and only warned about; others must pass the safe
            // check, except the portal and boss points, which are checked below.
            if (FinaleLocations.official(point)) {
                warnLanding(point);
            } else if (!location.equals("portal") && !location.equals("boss") && !safe(point)) {
                return "Unsafe arrival floor/headroom: " + location;
            }
        }
        // The portal must share the spawn's dimension, be at least 15 blocks higher and be within
        // 16 horizontal blocks.
        if (!point("portal").dimension().equals(point("spawn").dimension())
            || point("portal").y() < point("spawn").y() + 15
            || Math.hypot(point("portal").x() - point("spawn").x(), point("portal").z() - point("spawn").z()) > 16) {
            return "Portal must be 15+ blocks above spawn and within 16 horizontal blocks.";
        }
        if (!point("spawn").key().equals(Level.OVERWORLD)) {
            return "Configure the opening spawn and portal in the Overworld.";
        }
        if (!point("domain").key().equals(Level.OVERWORLD)) {
            return "Admin's Domain must be in the existing Overworld.";
        }
        for (String location : List.of("planet", "boss", "duel", "ship", "adminstage", "throne")) {
            if (!point(location).key().equals(FinaleLocations.THORIUM)) {
                return location + " must be in Thorium.";
            }
        }
        // The planet arrival must be inside the planet radius and the boss anchor within 40 blocks
        // of the planet origin.
        if (Math.hypot(point("planet").x() - data.planetX, point("planet").z() - data.planetZ) > data.planetRadius
            || Math.hypot(point("boss").x() - data.planetX, point("boss").z() - data.planetZ) > 40) {
            return "Planet arrival and boss anchor must be inside the generated planet/arena.";
        }
        if (Math.hypot(point("duel").x() - data.duelX, point("duel").z() - data.duelZ) > 8) {
            return "Place the duel origin near the middle of its generated platform.";
        }
        if (!safe(point("duel").offset(-13, 0, 0)) || !safe(point("duel").offset(13, 0, 0))) {
            return "Finalist arrival blocked. Check both duel positions, 13 blocks either side of /nexusfinale setup duel.";
        }
        FinaleLocations.Point bossPoint = point("boss");
        ServerLevel bossLevel = server.getLevel(bossPoint.key());
        // The boss needs a floor that passes the safe check and a 4.8 by 4.8 by 12 block box above
        // it free of collisions.
        if (!safe(bossPoint) || bossLevel.getBlockCollisions(null,
                new AABB(bossPoint.x() - 2.4D, bossPoint.y(), bossPoint.z() - 2.4D,
                    bossPoint.x() + 2.4D, bossPoint.y() + 12.0D, bossPoint.z() + 2.4D)).iterator().hasNext()) {
            return "Boss spawn floor or headroom is blocked. Adjust /nexusfinale setup boss; existing blocks are retained.";
        }
        for (String location : List.of("ship", "adminstage", "throne")) {
            // Ship points must be within 20 blocks in x and 60 in z of the ship origin, and 1 to
            // 18 blocks above it.
            if (Math.abs(point(location).x() - data.shipX) > 20
                || Math.abs(point(location).z() - data.shipZ) > 60
                || point(location).y() < data.shipY + 1
                || point(location).y() > data.shipY + 18) {
                return "Place " + location + " inside the generated cruiser.";
            }
        }
        if (ModItems.THORIUM_BLADE == ModItems.FROST_BLADE) {
            return "Blade registry validation failed.";
        }
        if (!FinaleConfig.replaceBlades()) {
            return "Enable finale.replace_blades before running the final FFA.";
        }
        for (ServerPlayer player : online()) {
            // Players in a stadium match block the start.
            if (StadiumManager.blocksEconomy(player)) {
                return "Finish the stadium match involving " + player.getName().getString() + " first.";
            }
        }
        return "Ready.";
    }

    private boolean safe(FinaleLocations.Point point) {
        ServerLevel level = server.getLevel(point.key());
        if (level == null) return false;
        BlockPos pos = BlockPos.containing(point.position());
        // Requires a full collision block below, and no collision at the feet or head block.
        return level.getBlockState(pos.below()).isCollisionShapeFullBlock(level, pos.below())
            && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
            && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    private FinaleLocations.Point safeFfa(int index, int count) {
        FinaleLocations.Point center = point("ffa");
        // Spots are spread evenly around a circle; the radius is ffa_radius times 0.6 clamped to
        // 4..40, so the default 90 gives 40.
        double angle = Math.PI * 2 * index / Math.max(1, count);
        if (FinaleLocations.official(center)) {
            double radius = Math.max(4, Math.min(40, FinaleConfig.value("ffa_radius", 90.0) * 0.6D));
            FinaleLocations.Point exact = center.offset(
                Math.floor(Math.cos(angle) * radius), 0, Math.floor(Math.sin(angle) * radius));
            warnLanding(exact);
            return exact;
        }
        // For non-official centres, each attempt shrinks the radius by one (40, 39, …) and scans
        // heights from 8 above to 8 below.
        for (int attempt = 0; attempt < 20; attempt++) {
            double radius = Math.max(4, Math.min(40, FinaleConfig.value("ffa_radius", 90.0) * 0.6D) - attempt);
            for (int dy = 8; dy >= -8; dy--) {
                FinaleLocations.Point candidate = center.offset(
                    Math.floor(Math.cos(angle) * radius), dy, Math.floor(Math.sin(angle) * radius));
                if (safe(candidate)) {
                    return candidate;
                }
            }
        }
        // The exception reaches tick's handler, which pauses the event.
        throw new IllegalStateException("No safe separated FFA position for " + index
            + "; configure a clear arena before resuming");
    }

	    public String setup(String location, ServerPlayer player) {
	        // During a live event, locations can be corrected only while paused.
	        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING
	            && !data.paused) return "Pause the event before correcting a live location.";
	        if (!List.of("spawn", "portal", "domain", "ffa", "planet", "boss", "duel", "ship", "adminstage", "throne").contains(location)) return "Unknown location.";
	        if (List.of("planet", "boss", "duel", "ship", "adminstage", "throne").contains(location)
	            && !player.level().dimension().equals(FinaleLocations.THORIUM)) return "This location must be in Thorium.";
	        FinaleLocations.Point saved = FinaleLocations.Point.at(player);
			        // Setting the spawn also moves the FFA point when it is unset or was equal to
			        // the old spawn, and places the portal 30 blocks above.
			        if (location.equals("spawn")) {
			            FinaleLocations.Point oldSpawn = point("spawn");
			            if (point("ffa") == null || point("ffa").equals(oldSpawn)) {
			                data.locations.put("ffa", saved);
			            }
		            data.locations.put("portal", saved.offset(0, 30, 0));
		        }
		        data.locations.put(location, saved); data.save(server); return "Saved " + location + ".";
	        }

	    public String setup(ServerPlayer player) {
	        // Quick setup saves the spawn and portal from the player's position and starts
	        // generation if needed.
	        if (!player.level().dimension().equals(Level.OVERWORLD)) {
	            return "Stand at the Overworld spawn, then use /nexusfinale setup.";
	        }
	        if (data.state != FinaleState.NOT_STARTED && data.state != FinaleState.PREPARING) {
	            return "Quick setup is available before the event starts.";
	        }
	        setup("spawn", player);
	        data.defaults();
	        if (!data.generated && !data.generating) {
	            generate();
	        }
	        data.save(server);
	        return point("domain") == null
	            ? "Spawn and portal saved; builds preparing.\nStand in Admin's Domain: /nexusfinale setup domain"
	            : "Spawn and portal saved. Use /nexusfinale validate, then start.";
	        }

		    private void finishRestock() {
	        // Computes every FFA spot first without keeping the results, so a missing spot throws
	        // before the restock closes.
	        List<FinaleData.Participant> remaining = survivors();
	        for (int i = 0; i < remaining.size(); i++) {
	            safeFfa(i, remaining.size());
	        }
	        data.restockClosing = true;
	        data.save(server);
	        for (ServerPlayer player : online()) {
	            player.closeContainer();
	            if (active(player)) {
	                WeaponReplacement.scan(player, data);
	            }
	        }
	        data.save(server);
	        // The FFA has no timer; with two or fewer survivors it moves on at once.
	        transition(FinaleState.FINAL_FFA, 0);
	        if (survivors().size() <= 2) {
	            advanceSurvivors();
	        }
	    }

	    public String status() {
        // The stage prefix appears only for states with a positive official stage number, and the
        // boss roster only during boss encounters.
        return (data.state.officialStage() > 0 ? "Stage " + data.state.officialStage() + " — " : "")
            + data.state + (data.paused ? " (PAUSED: " + data.pauseReason + ")" : "") + "; "
            + survivors().size() + "/" + data.participants.size() + " alive; " + data.remainingMs / 1000
            + " seconds. " + (data.state.bossEncounter() ? bossRoster() + ". " : "") + generator.progress();
    }

    public String nextStage() {
	        // Manual advance: most stages move straight on; PLANET_ARRIVAL goes through
	        // summonBoss's checks, FINAL_FFA refuses while more than two remain, and
	        // WINNER_CROWNED ends the event.
	        return switch (data.state) { case ASCENSION -> { transition(FinaleState.PLANET_ARRIVAL, 0); yield "Planet arrival."; } case DOMAIN_RESTOCK -> { transition(FinaleState.HARDCORE_BATTLE, FinaleConfig.seconds("war", 3300) * 1000L); yield "The battle begins."; } case HARDCORE_BATTLE -> { transition(FinaleState.FINAL_RESTOCK, FinaleConfig.seconds("restock", 120) * 1000L); yield "Restock started."; } case FINAL_RESTOCK -> { finishRestock(); yield "Restock finished; blades replaced and FFA started."; } case FINAL_FFA -> { if (survivors().size() > 2) { yield "More than two competitors remain; no automatic eliminations performed."; } advanceSurvivors(); yield status(); } case PLANET_ARRIVAL -> summonBoss(); case BOSS_SUMMONING -> { transition(FinaleState.BOSS_FIGHT, 0); yield "Boss active."; } case BOSS_FIGHT -> { bossDefeated(); yield "Boss death cinematic."; } case BOSS_DEATH -> { transition(FinaleState.DOMAIN_RESTOCK, FinaleConfig.seconds("restock", 120) * 1000L); yield "Restock begins."; } case FINAL_TWO -> { transition(FinaleState.FINAL_DUEL, 0); yield "Duel started."; } case WINNER_CROWNED -> end(); default -> "No safe manual transition from " + data.state; };
    }

    private void join(ServerPlayer player) {
        // Music state is forgotten so a rejoining player receives the current track again.
        music.forget(player.getUUID());
        FinaleData.Participant entry = entry(player);
        if (entry == null) return;
        // A reset that cannot finish stops join handling until tick retries it.
        if (entry.resetPending && !finishReset(player)) {
            return;
        }
        if (entry.openingLift && data.state != FinaleState.ASCENSION) {
            openingLift.release(player);
        }
        entry.name = player.getName().getString();
        entry.disconnectedMs = 0;
        if (eliminated(player)) {
            entry.observerApplied = false;
        }
        // Players who missed the opening cleanup get their opening effects cleared once the run
        // passes PLANET_ARRIVAL.
        if (data.openingVersion >= 2 && data.state.ordinal() >= FinaleState.PLANET_ARRIVAL.ordinal()
            && !entry.openingCleaned) {
            opening.restore(player);
        }
        if (participating(player) && data.state.bossEncounter()) {
            // 200 ticks of fall protection for anyone rejoining during a boss encounter.
            skyfallProtected(player, 200);
        }
        // Eliminated players are sent to the current stage's viewing point; after completion,
        // players go to the throne, admin stage or ship.
        if (eliminated(player)) { FinaleLocations.Point destination = spectatorDestination(); if (destination != null) entry.pendingTeleport = destination; }
        if (data.state == FinaleState.COMPLETED) entry.pendingTeleport = point(entry.id.equals(data.winner) ? "throne" : admin(player) ? "adminstage" : "ship");
	        reconcile(player); data.save(server);
			        if (participating(player)) {
			            FinaleDeathAudit.lifecycle(player, "joined", "paused=" + data.paused + " reason=" + data.pauseReason);
			        }
	        }

		    private void reconcile(ServerPlayer player) {
	        FinaleData.Participant entry = entry(player);
	        if (entry == null) {
	            return;
	        }
	        if (!participating(player)) {
	            return;
	        }
	        // Non-admins have any open menu other than their own inventory closed while locked or
	        // while blades are restricted.
	        if (!admin(player) && (inventoryLocked(player) || data.state.bladesRestricted())
	            && player.containerMenu != player.inventoryMenu) {
	            player.closeContainer();
	        }
            // From DOMAIN_RESTOCK onward any still-protected inventory is restored, covering
            // players who were offline when restoreOnline ran.
            if (data.state.ordinal() >= FinaleState.DOMAIN_RESTOCK.ordinal() && entry.protectedInventory) {
                restoreProtected(player);
            }
			        // Same test as eliminated but without the participating check, which the early
			        // return has already covered.
			        boolean spectator = data.state.ordinal() < FinaleState.SPACESHIP_TELEPORT.ordinal()
			            && (!entry.alive || data.state.bossEncounter() && entry.bossEliminated);
			        if (spectator) {
			            reconcileObserver(player, entry);
			        } else if (entry.observerApplied && data.state.ordinal() >= FinaleState.DOMAIN_RESTOCK.ordinal()) {
			            resetPlayer(player);
			        }
			        GameType desired = spectator ? GameType.SPECTATOR : GameType.SURVIVAL;
			        // Non-admins are forced into the expected mode every reconcile.
			        if (!admin(player) && player.gameMode() != desired) {
			            player.setGameMode(desired);
			        }
			        rememberPvpRole(player);
			        if (entry.pendingTeleport != null) {
			            if (FinaleLocations.official(entry.pendingTeleport)) {
			                warnLanding(entry.pendingTeleport);
			            }
			            // The pending teleport is cleared only when it succeeds, so a failed one
			            // is retried on the next reconcile.
			            if (entry.pendingTeleport.teleport(server, player)) {
			                entry.pendingTeleport = null; player.setHealth(player.getMaxHealth()); player.getFoodData().setFoodLevel(20); player.clearFire();
				                if (!admin(player)) {
				                    player.setNoGravity(false);
				                    player.setInvulnerable(false);
				                }
				                skyfallProtected(player, 160);
				                data.save(server);
				            }
	        }
        if (data.state.bladesRestricted() && active(player)) WeaponReplacement.scan(player, data);
        // During the boss fight, non-admin fighters are pulled back to the planet arrival if they
        // leave Thorium, fall below y 150, or stray more than boss_arena_radius plus 14 blocks (60
        // by default).
        if (!admin(player) && data.state == FinaleState.BOSS_FIGHT && !entry.bossEliminated
            && (!player.level().dimension().equals(FinaleLocations.THORIUM) || player.getY() < 150
            || Math.hypot(player.getX() - point("boss").x(), player.getZ() - point("boss").z())
            > FinaleConfig.value("boss_arena_radius", 46.0) + 14)) {
            point("planet").teleport(server, player);
        }
        if (data.state == FinaleState.WINNER_CROWNED && entry.id.equals(data.winner)) {
            // The winner glows for 40 ticks, renewed on every reconcile during the crowning.
            player.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
            effects.tickCrown(player, server.getTickCount());
        }
        if (data.state == FinaleState.COMPLETED && !admin(player)) {
            player.setNoGravity(false);
            player.resetFallDistance();
            // After completion, non-admins are kept on board: outside Thorium, below shipY minus
            // 5, or more than 35 blocks in x or 70 in z sends them back to the ship point.
            if (!player.level().dimension().equals(FinaleLocations.THORIUM) || player.getY() < data.shipY - 5
                || Math.abs(player.getX() - data.shipX) > 35 || Math.abs(player.getZ() - data.shipZ) > 70) {
                point("ship").teleport(server, player);
            }
        }
    }

    private void rememberPvpRole(ServerPlayer player) {
        FinaleData.Participant entry = entry(player);
        // Only records eligibility during official stages 4 to 7, where survivors reads it for
        // offline players.
        if (entry != null && entry.alive && data.state.officialStage() >= 4 && data.state.officialStage() <= 7) {
            entry.pvpEligible = !player.isSpectator() && !player.isCreative();
        }
    }

	    public boolean handleFatalDeath(ServerPlayer player, DamageSource source, float amount) {
	        // Returns false only for non-participants; every participant path returns true, and
	        // health still above zero returns straight away.
	        if (!participating(player)) {
	            return false;
	        }
	        if (player.getHealth() > 0.0F) {
	            return true;
	        }
	        FinaleData.Participant entry = entry(player);
	        boolean forced = source.is(DamageTypes.GENERIC_KILL);
	        try {
	            // While paused, only forced kills count; the first boss death marks the fighter,
	            // counts the death, and scores it only for a finite positive amount.
	            if (data.state == FinaleState.BOSS_FIGHT && (!data.paused || forced)) {
	                if (!entry.bossEliminated) {
	                    entry.bossEliminated = true;
	                    entry.deaths++;
	                    entry.observerApplied = false;
	                    if (amount > 0.0F && Float.isFinite(amount)) {
	                        scoring.bossDeath(entry, source);
	                    }
	                    if (player.gameMode() != GameType.SPECTATOR) {
	                        entry.returnGameMode = player.gameMode().getName();
	                    }
	                }
	                // Health is set to 1 and the player is parked as an observer instead of dying,
	                // keeping the live inventory.
	                player.setHealth(1.0F);
	                data.save(server);
	                scoring.flush();
	                applyObserver(player, entry);
	                return true;
	            }
	            // In elimination stages the loss is recorded through eliminate; a death counts as
	            // genuine only for a finite positive amount.
	            if (data.state.elimination() && (!data.paused || forced)) {
	                eliminate(entry, player, "has fallen", source, amount > 0.0F && Float.isFinite(amount));
	                if (player.getHealth() <= 0.0F) {
	                    player.setHealth(1.0F); applyObserver(player, entry);
	                }
	                return true;
            }
            // In other stages the hit is survived at 1 health, and only already eliminated players
            // become observers.
            player.setHealth(1.0F);
            if (eliminated(player)) applyObserver(player, entry);
	            return true;
	        } catch (RuntimeException error) {
	            // On any error the event pauses, keeping a PERSISTENCE reason if one is set, and
	            // the player is parked without saving.
	            data.paused = true;
                if (data.pauseReason != FinaleData.PauseReason.PERSISTENCE) {
                    data.pauseReason = FinaleData.PauseReason.ERROR;
                }
	            parkObserver(player, entry);
	            ThoriumSMP.LOGGER.error(
	                "Finale fatal transition failed safely: uuid={} stage={} source={} paused=true; inventory retained",
	                player.getUUID(), data.state, source.getMsgId(), error);
	            return true;
	        }
	    }

	    private void reconcileObserver(ServerPlayer player, FinaleData.Participant entry) {
	        // Reapplies observer mode when it was never applied, or when a non-admin has left
	        // spectator.
	        if (!entry.observerApplied || !admin(player) && !player.isSpectator()) {
	            applyObserver(player, entry);
	        }
	    }

	    private void parkObserver(ServerPlayer player, FinaleData.Participant entry) {
	        // The first mode seen is kept, so repeated parking does not overwrite the mode to
	        // return to.
	        if (entry.returnGameMode == null && !player.isSpectator()) {
	            entry.returnGameMode = player.gameMode().getName();
	        }
	        player.setHealth(Math.max(1.0F, player.getHealth()));
	        player.stopUsingItem();
	        player.closeContainer();
	        player.stopRiding();
	        player.setCamera(player);
	        player.setGameMode(GameType.SPECTATOR);
	        player.setNoGravity(false);
	        player.resetFallDistance();
	        player.clearFire();
	        player.setDeltaMovement(Vec3.ZERO);
	        player.hurtMarked = true;
	        player.invulnerableTime = 0;
	        CombatTagManager.clear(player);
	    }

	    private void applyObserver(ServerPlayer player, FinaleData.Participant entry) {
	        // Parks the player, saves the record at once, then sets the flag and saves the event
	        // data.
	        parkObserver(player, entry);
	        // Save the player right away so the observer game mode is persisted.
	        ((PlayerListAccessor) server.getPlayerList()).thoriumsmp$savePlayer(player);
	        entry.observerApplied = true;
	        data.save(server);
	        FinaleDeathAudit.lifecycle(player, "elimination_spectator_applied",
	            "native_death_cancelled=true inventory=live_unchanged");
	    }

	    private void queueSpectators(FinaleLocations.Point destination) {
        for (FinaleData.Participant entry : data.participants.values()) {
            // Only dead entries are moved; boss-eliminated players are left alone.
            if (!entry.alive) entry.pendingTeleport = destination;
        }
    }

    private FinaleLocations.Point spectatorDestination() {
        // Each stage's viewing point for eliminated players; before the event there is none.
        return switch (data.state) {
            case DOMAIN_RESTOCK, HARDCORE_BATTLE, FINAL_RESTOCK, WEAPON_REPLACEMENT -> point("domain");
            case FINAL_FFA -> point("ffa");
            case PLANET_ARRIVAL, BOSS_SUMMONING, BOSS_FIGHT, BOSS_DEATH -> point("planet");
            case FINAL_TWO, FINAL_DUEL, WINNER_CROWNED -> point("duel").offset(0, 6, 30);
            case SPACESHIP_TELEPORT, COMPLETED -> point("ship");
            default -> null;
        };
	    }

	    private void eliminate(FinaleData.Participant entry, ServerPlayer player, String reason) {
		        // Used for eliminations without a damage source, such as disconnects, which never
		        // count as genuine deaths.
		        eliminate(entry, player, reason, null, false);
			    }

	        private void eliminate(FinaleData.Participant entry, ServerPlayer player, String reason,
	            DamageSource source, boolean genuineDeath) {
            // Already-dead entries are ignored, so repeated eliminations are not counted twice.
            if (!entry.alive) {
                return;
            }
            entry.alive = false;
            entry.deaths++;
            entry.observerApplied = false;
            scoring.elimination(entry, player, source, genuineDeath);
            // player is null for offline eliminations; the death is then only recorded and scored,
            // with no effects or observer mode.
            if (player != null && !player.isSpectator()) {
                entry.returnGameMode = player.gameMode().getName();
            }
            data.save(server);
            scoring.flush();
            if (player != null) {
                if (data.state == FinaleState.FINAL_FFA) {
                    effects.elimination(player, data);
                }
                applyObserver(player, entry);
            }
            ThoriumSMP.LOGGER.info("Finale elimination recorded: uuid={} stage={} reason={} deaths={} remaining={}",
                entry.id, data.state, reason, entry.deaths, survivors().size());
            // The broadcast count is taken after this entry is marked dead.
            broadcast(entry.name + " " + reason + "! " + survivors().size() + " players remain.");
            online().forEach(p -> FinaleEffects.sound(p, SoundEvents.WITHER_DEATH, 0.8F, 0.6F));
    }

    private boolean insideCombatArea(ServerPlayer player) {
        // Uses the domain in HARDCORE_BATTLE, the duel in FINAL_DUEL, and the FFA point otherwise;
        // the duel radius gets one extra block (24 by default).
        FinaleLocations.Point point = point(data.state == FinaleState.HARDCORE_BATTLE ? "domain"
            : data.state == FinaleState.FINAL_DUEL ? "duel" : "ffa");
        double radius = data.state == FinaleState.FINAL_DUEL ? FinaleConfig.value("duel_radius", 23.0) + 1
            : data.state == FinaleState.HARDCORE_BATTLE ? FinaleConfig.value("war_radius", 180.0)
            : FinaleConfig.value("ffa_radius", 90.0);
        return player.level().dimension().equals(point.key())
            && Math.hypot(player.getX() - point.x(), player.getZ() - point.z()) <= radius;
        }

    private void advanceSurvivors() {
	        List<FinaleData.Participant> alive = survivors();
        // Two FFA survivors move to the duel only when both are online, active and have no pending
        // teleport; otherwise the next tick tries again.
        if (alive.size() == 2 && data.state == FinaleState.FINAL_FFA) {
            if (alive.stream().allMatch(entry -> {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
                return player != null && active(player) && entry.pendingTeleport == null;
            })) {
                transition(FinaleState.FINAL_TWO, FinaleConfig.seconds("duel_countdown", 10) * 1000L);
            }
        } else if (alive.size() == 1) {
            // A lone survivor wins only if at least two competitors ever took part; otherwise the
            // event ends with no winner.
            if (data.competitiveRosterSize < 2) {
                finishWithoutWinner();
                return;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(alive.getFirst().id);
            // The winner must be online, active and landed before being crowned; otherwise the
            // next tick tries again.
            if (player == null || !active(player) || alive.getFirst().pendingTeleport != null) {
                return;
            }
            data.winner = alive.getFirst().id;
            data.winnerName = alive.getFirst().name;
            scoring.winner(alive.getFirst());
            transition(FinaleState.WINNER_CROWNED, FinaleConfig.seconds("celebration", 120) * 1000L);
            scoring.flush();
        } else if (alive.isEmpty()) {
	            finishWithoutWinner();
	        }
	    }

	    private void finishWithoutWinner() {
	        data.winner = null;
	        data.winnerName = "";
	        adminNotice("No valid winner. Finale concluded.");
	        end();
	    }

	    private void cinematic(ServerPlayer player) {
	        // During the FINAL_TWO countdown, living finalists are teleported back to their spots
	        // every tick, so they cannot move before the duel.
	        if (data.state == FinaleState.ASCENSION) {
	            openingLift.tick(player);
	        } else if (!admin(player) && entry(player).pendingTeleport == null) {
            if (data.state == FinaleState.FINAL_TWO && entry(player).alive) {
                int index = data.finalists.indexOf(player.getUUID());
                point("duel").offset(index == 0 ? -13 : 13, 0, 0).teleport(server, player);
            }
        }
    }

    private void tick() {
        long now = nanoClock.getAsLong();
        // Converts elapsed nanoseconds to whole milliseconds and carries the rest; for example,
        // 50.7 ms plus a 0.4 ms remainder gives a delta of 51 with 0.1 ms carried, and a backwards
        // clock counts as zero.
        long nanos = Math.max(0L, now - previousNano) + nanoRemainder;
        previousNano = now;
        nanoRemainder = nanos % 1_000_000L;
        tick(nanos / 1_000_000L);
    }

    private void tick(long delta) {
	        try {
	        scoring.flush();
	        // Handles queued joins whose player object is still the one in the player list.
	        Iterator<Map.Entry<UUID, ServerPlayer>> joins = pendingJoins.entrySet().iterator();
	        while (joins.hasNext()) {
	            Map.Entry<UUID, ServerPlayer> pending = joins.next();
	            if (server.getPlayerList().getPlayer(pending.getKey()) == pending.getValue()) {
	                joins.remove();
	                join(pending.getValue());
	            }
	        }
	        generator.tick();
	        for (ServerPlayer player : online()) {
	            // Pending resets are retried every tick until the player can be finished.
	            if (entry(player).resetPending) {
	                finishReset(player);
	            }
	        }
            // A paused run with no survivors and the NO_SURVIVORS reason ends without a winner.
            if (data.paused && data.pauseReason == FinaleData.PauseReason.NO_SURVIVORS
                && data.state.elimination() && survivors().isEmpty()) {
                finishWithoutWinner();
            }
	        // Before the event nothing more happens unless generation is running.
	        if ((data.state == FinaleState.NOT_STARTED || data.state == FinaleState.PREPARING) && !data.generating) {
	            return;
	        }
	        // After completion, players are only reconciled, every 10 ticks.
	        if (data.state == FinaleState.COMPLETED && !data.entryPending) {
	            if (server.getTickCount() % 10 == 0) {
	                online().forEach(this::reconcile);
	            }
	            return;
	        }
        // Reruns a stage setup that did not complete.
        if (data.entryPending && !data.paused) {
            enter();
        }
        if (!data.paused && data.state.soloTeams() && data.state != FinaleState.SPACESHIP_TELEPORT && !data.teamsDisbanded) {
            prepareSoloTeams();
        }
		        for (ServerPlayer player : online()) {
		            if (eliminated(player)) {
		                reconcileObserver(player, entry(player));
		            }
		        }
        if (!data.paused) {
            long before = data.remainingMs;
            // BOSS_DEATH advances a fixed 50 ms per tick instead of wall time, so its 8,000 ms
            // lasts 160 ticks.
            long stageDelta = data.state == FinaleState.BOSS_DEATH ? 50L : delta;
            data.elapsedMs += stageDelta;
            data.remainingMs = Math.max(0L, data.remainingMs - stageDelta);
            if (data.state == FinaleState.HARDCORE_BATTLE) {
                // Announces each threshold once as the timer crosses it; for example, going from
                // 1,800,500 to 1,799,950 ms announces 30 minutes.
                for (long minute : new long[] {30, 15, 10, 5, 1}) {
                    if (before > minute * 60_000L && data.remainingMs <= minute * 60_000L
                        && data.announcedMinutes.add(minute)) {
                        notice(minute + " minutes remain.");
                    }
                }
            }
	            if (data.state == FinaleState.ASCENSION) {
	                // The opening receives the elapsed time from before this tick's step.
	                opening.tick(data.elapsedMs - stageDelta);
	            }
            for (ServerPlayer player : online()) {
                reconcile(player); cinematic(player);
            }
            if (data.state.elimination()) {
                data.competitiveRosterSize = Math.max(data.competitiveRosterSize, survivors().size());
                // Iterates over a copy because eliminate changes the survivor set.
                for (FinaleData.Participant entry : new ArrayList<>(survivors())) {
                    ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
                    if (player != null && admin(player)) continue;
                    if (player == null) {
                        entry.disconnectedMs += delta;
                        // Offline survivors accumulate time and are eliminated after the grace
                        // period, 120 seconds by default.
                        if (entry.disconnectedMs > FinaleConfig.seconds("disconnect_grace", 120) * 1000L) eliminate(entry, null, "disconnected beyond the grace period");
                        continue;
                    }
                    if (data.state == FinaleState.FINAL_DUEL) {
                        FinaleLocations.Point arena = point("duel");
	                        // In the duel, going 12 blocks below the arena or more than 48 blocks
	                        // away eliminates the player; only falling counts as a genuine death.
	                        if (!player.level().dimension().equals(arena.key()) || player.getY() < arena.y() - 12
                            || Math.hypot(player.getX() - arena.x(), player.getZ() - arena.z()) > 48) {
	                            eliminate(entry, player, "fell or left the final arena", player.damageSources().fall(), player.getY() < arena.y() - 12);
	                        }
                    } else if (!insideCombatArea(player)) {
                        // In other elimination stages, players outside the area are teleported
                        // back to its centre.
                        point(data.state == FinaleState.HARDCORE_BATTLE ? "domain" : "ffa").teleport(server, player);
                    }
                }
            }
            // Combat activity stops ticking once the battle timer has run out.
            if (data.state != FinaleState.HARDCORE_BATTLE || data.remainingMs > 0) {
                activity.tick(delta);
            }
            switch (data.state) {
			                case ASCENSION -> {
			                    // Portal progress is its age over 8,000 ms; the opening ends when
			                    // the lift completes.
			                    if (opening.portalAge() >= 0L) effects.portal(point("portal"), opening.portalAge() / (double) FinaleOpening.EXPAND_MS, server.getTickCount());
			                    if (openingLift.complete()) transition(FinaleState.PLANET_ARRIVAL, 2000);
			                }
                case DOMAIN_RESTOCK -> { if (data.remainingMs == 0) transition(FinaleState.HARDCORE_BATTLE, FinaleConfig.seconds("war", 3300) * 1000L); }
                case HARDCORE_BATTLE -> {
                    if (survivors().isEmpty()) finishWithoutWinner();
                    else if (data.remainingMs == 0) transition(FinaleState.FINAL_RESTOCK, FinaleConfig.seconds("restock", 120) * 1000L);
                }
	                case FINAL_RESTOCK -> {
	                    if (data.remainingMs == 0 || data.restockClosing) finishRestock();
	                }
	                case WEAPON_REPLACEMENT -> { finishRestock(); }
                case FINAL_FFA -> { if (survivors().size() <= 2) advanceSurvivors(); }
                case PLANET_ARRIVAL -> {
			                    // Summons automatically once the timer is out and an active player
			                    // has landed in Thorium.
			                    if (data.remainingMs == 0 && online().stream().anyMatch(player -> active(player)
			                        && player.level().dimension().equals(FinaleLocations.THORIUM) && entry(player).pendingTeleport == null))
			                        transition(FinaleState.BOSS_SUMMONING, 6000);
                        }
			                case BOSS_SUMMONING -> {
			                    KingAbilities.ring(server.getLevel(FinaleLocations.THORIUM), point("boss").position(), 8.0, 48);
			                    if (data.remainingMs == 0) transition(FinaleState.BOSS_FIGHT, 0);
			                }
                case BOSS_FIGHT -> {
                    ThoriumKingEntity king = king();
	                    if (king != null) {
	                        // Boss health is stored every tick so it survives the king being
	                        // reloaded or resummoned.
	                        data.bossHealth = king.getHealth();
	                        missingBossTicks = 0;
	                    } else if (++missingBossTicks > 100) {
	                        summonEntity();
	                        missingBossTicks = 0;
	                    }
	                    BossRoster roster = bossRoster();
	                    // If the roster is wiped, the event pauses, the king's abilities are
	                    // cancelled and admins are told how to recover.
	                    if (roster.wiped()) {
	                        data.paused = true;
	                        data.pauseReason = FinaleData.PauseReason.BOSS_WIPE;
	                        data.save(server);
	                        if (king != null) {
	                            king.abilities().cancel();
	                        }
	                        ThoriumSMP.LOGGER.warn(
	                            "Finale automatic pause: stage=BOSS_FIGHT reason=ALL_REGISTERED_FIGHTERS_ELIMINATED roster={} boss={} boss_health={}",
	                            roster, data.boss, data.bossHealth);
	                        adminNotice("All registered boss fighters are eliminated. Paused. Use /nexusfinale recoverboss <player>, then /nexusfinale resume.");
	                    }
	                }
		                case BOSS_DEATH -> {
		                    ThoriumKingEntity fallenKing = king();
		                    // The king's death effects run from elapsed time, then the stage moves
		                    // to restock.
		                    if (fallenKing != null) effects.kingDeath(fallenKing, data.elapsedMs, data);
		                    if (data.remainingMs == 0)
	                        transition(FinaleState.DOMAIN_RESTOCK, FinaleConfig.seconds("restock", 120) * 1000L);
	                }
	                case FINAL_TWO -> { if (data.remainingMs == 0) transition(FinaleState.FINAL_DUEL, 0); }
                case FINAL_DUEL -> { if (survivors().size() < 2) advanceSurvivors(); }
                case WINNER_CROWNED -> {
                    if (server.getTickCount() % 100 == 0) effects.fireworks(point("duel"));
                    if (data.remainingMs == 0) transition(FinaleState.SPACESHIP_TELEPORT, 1000);
                }
                // The ship stage waits for every online player to land.
                case SPACESHIP_TELEPORT -> { if (data.remainingMs == 0 && online().stream().allMatch(p -> entry(p).pendingTeleport == null)) transition(FinaleState.COMPLETED, 0); }
                default -> {}
            }
	        	        } else {
		            // While paused, lifts are held, fall distance is cleared for non-admins, and
		            // boss-encounter movement is frozen.
		            if (data.state == FinaleState.ASCENSION) {
		                online().forEach(openingLift::hold);
		            }
		            for (ServerPlayer player : online()) {
	                if (!admin(player)) {
                    player.resetFallDistance();
                    if (data.state.bossEncounter()) player.setDeltaMovement(Vec3.ZERO);
                }
	            }
	        }
		        // The opening presentation is kept up each tick and held while paused.
		        if (data.state == FinaleState.ASCENSION) {
		            opening.present();
		            if (data.paused) opening.hold();
		        }
		        refreshRestockBar();
		        opening.maintainWeather();
		        music.update();
        // Every 20 ticks expired fall protection is purged and data is saved; generation progress
        // goes to admins every 200 ticks.
        if (server.getTickCount() % 20 == 0) {
            fallProtection.entrySet().removeIf(entry -> entry.getValue() <= server.getTickCount());
	            if (data.generating && server.getTickCount() % 200 == 0) {
	                adminNotice(generator.progress());
	            }
            // The final countdown shows whole seconds rounded up; for example, 2,500 ms shows 3.
            if (!data.paused && data.state == FinaleState.FINAL_TWO
                && data.remainingMs > 0 && data.remainingMs <= 3000) {
                notice(Long.toString((data.remainingMs + 999) / 1000));
            }
            data.save(server);
        }
	        } catch (RuntimeException exception) {
	            // Any runtime error pauses the event, keeping a PERSISTENCE reason if set.
	            data.paused = true;
                if (data.pauseReason != FinaleData.PauseReason.PERSISTENCE) {
                    data.pauseReason = FinaleData.PauseReason.ERROR;
                }
	            ThoriumSMP.LOGGER.error("Finale paused after a recoverable event error: stage={} reason={}",
	                data.state, data.pauseReason, exception);
	        }
	    }
    public int enderChest(ServerPlayer player) {
	        // Opens the player's own ender chest contents in a three-row menu, for admins or for
	        // participants while the economy is open.
	        if (admin(player) || economyAllowed(player) && participating(player)) {
	            player.openMenu(new SimpleMenuProvider((id, inventory, owner) -> ChestMenu.threeRows(id, inventory, player.getEnderChestInventory()), Component.literal("Ender Chest")));
	            return 1;
	        }
	        player.sendSystemMessage(Component.literal("Ender chest access opens during restock."));
	        return 0;
	    }

	    public String preview(String name, ServerPlayer player) {
	        // Previews require completed generation and teleport to the named build point.
	        if (!data.generated) {
	            return "Wait until generation is complete. " + generator.progress();
	        }
	        if (!List.of("planet", "duel", "ship").contains(name)) return "Choose planet, duel or ship.";
	        return point(name).teleport(server, player) ? "Previewing " + name + "." : "Dimension unavailable.";
    }
}
