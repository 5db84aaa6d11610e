/*
 * Keeps one manager per running server, built from the saved StrongholdState and shared with a
 * PostStrongholdPvpEvent that reads and writes that same state. Fabric hooks registered once by
 * initialize feed server ticks, entity load, unload and death, block breaking, and block and item
 * use into whichever manager get returns. Administrator commands open or lock access, start or
 * stop the event, and spawn the room Juggernauts and the Colossus in order; deaths of the tagged
 * encounter mobs then advance stages, unlock doors and, at the end, start the post-Stronghold PvP
 * decision phase. Block edits inside the bounds are refused while protection is on, unless an
 * operator with bypass triggers them; system code wraps its own edits in a thread-local depth
 * counter so maySetBlock lets them through.
 */
package com.jalsaza.stronghold;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.block.ThoriumVaultDoorBlock;
import com.jalsaza.block.ThoriumVaultDoorPartBlock;
import com.jalsaza.compat.FlashbackCompatibility;
import com.jalsaza.entity.NexusSentinelEntity;
import com.jalsaza.entity.ThoriumColossusEntity;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModItems;
import com.jalsaza.structure.LabIslandInstaller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** Server-wide safeguards, progression, and access state for the Stronghold. */
public final class StrongholdManager {
	/**
	 * Result type of postStrongholdPvpRule; PostStrongholdPvpEvent.ruleFor decides which value
	 * applies to an attacker and victim pair.
	 */
	public enum PvpRule { NORMAL, ALLOW, BLOCK }

	/**
	 * Marks mobs the manager spawned for encounters; the area sweep and onEntityLoad keep such
	 * mobs, onLivingDeath ignores deaths without it, and resetProgression discards every mob
	 * carrying it.
	 */
	public static final String SYSTEM_ENTITY_TAG = "thoriumsmp_stronghold_enemy";
	/**
	 * Put on the Sentinel by spawnSentinel; it lets a mob survive the area sweep and lets
	 * acceptSentinel register a Sentinel when none is recorded yet.
	 */
	public static final String ADMIN_ENTITY_TAG = "thoriumsmp_admin_spawn";
	/**
	 * Each stage tag names the room a Juggernaut belongs to, so its death completes the matching
	 * stage; restoreEncounterTags puts them back from the stored UUIDs when the entity loads.
	 */
	private static final String STAGE_ONE_TAG = "thoriumsmp_stronghold_stage_1";
	private static final String STAGE_TWO_TAG = "thoriumsmp_stronghold_stage_2";
	private static final String STAGE_THREE_TAG = "thoriumsmp_stronghold_stage_3";
        /**
         * A death carrying this tag calls completeStronghold.
         */
        private static final String COLOSSUS_TAG = "thoriumsmp_stronghold_colossus";

        /**
         * Vault door positions; syncDoors and openDoor set the door block at these positions, and
         * mayToggleDoor matches a clicked controller to a door by nearness rather than exact
         * position.
         */
        private static final BlockPos ENTRANCE_DOOR = new BlockPos(364, 64, -1551);
        private static final BlockPos ROOM_ONE_ENTRY_DOOR = new BlockPos(360, 65, -1493);
        private static final BlockPos ROOM_TWO_DOOR = new BlockPos(364, 77, -1492);
        private static final BlockPos PORTAL_ROOM_DOOR = new BlockPos(363, 93, -1492);
        /**
         * Every door closes together while access is locked.
         */
        private static final Set<BlockPos> STRONGHOLD_DOORS = Set.of(
                ENTRANCE_DOOR, ROOM_ONE_ENTRY_DOOR, ROOM_TWO_DOOR, PORTAL_ROOM_DOOR
        );

	/**
	 * Resolved through ThoriumSMP.id when awarded; a path the server has not loaded awards
	 * nothing.
	 */
	private static final String DISCOVERY_ADVANCEMENT = "stronghold/restricted_discovery";
	private static final String RECLAIMED_ADVANCEMENT = "stronghold/reclaimed";
	/**
	 * Counted in calls to tick, which runs once per server tick, so the sweep and door sync each
	 * run every 20 server ticks.
	 */
	private static final int AREA_SWEEP_INTERVAL = 20;
        private static final int DOOR_SYNC_INTERVAL = 20;
        /**
         * Nesting count for the current thread; while it is above zero, maySetBlock allows every
         * change. A counter rather than a flag keeps nested calls correct: an inner call takes it
         * from 2 back to 1, and the outer call is still treated as a system change.
         */
        private static final ThreadLocal<Integer> SYSTEM_MUTATION_DEPTH = ThreadLocal.withInitial(() -> 0);
        /**
         * The single live manager; volatile so a thread reading it sees the latest assignment made
         * by load or clear.
         */
        private static volatile StrongholdManager current;
        /**
         * Stops a second initialize call from registering every listener again, which would make
         * each one run twice.
         */
        private static boolean eventsRegistered;

	private final MinecraftServer server;
	private final StrongholdState state;
        private final PostStrongholdPvpEvent postPvpEvent;
	/**
	 * Maps BlockPos.asLong to the last game time at which that position may still change;
	 * authorizeMaintenanceArea fills it, tick prunes it and maySetBlock reads it. It is never
	 * saved, so a restart empties it.
	 */
	private final Map<Long, Long> maintenancePositions = new HashMap<>();
	/**
	 * Ticks since the last mob sweep and since the last door sync; each is reset to 0 when it
	 * reaches its interval.
	 */
	private int sweepTimer;
        private int doorTimer;

        /**
         * The PvP event is given the same state object, so changes made by either side are seen by
         * both and are written by the same save.
         */
        private StrongholdManager(MinecraftServer server) {
                this.server = server;
                this.state = StrongholdState.load(server);
                this.postPvpEvent = new PostStrongholdPvpEvent(server, state);
        }

	/**
	 * Must run before the server starts. Every listener looks the manager up through get, so a
	 * listener that fires before SERVER_STARTED still finds a manager.
	 */
	public static void initialize() {
		if (eventsRegistered) return;
		eventsRegistered = true;

		ServerLifecycleEvents.SERVER_STARTED.register(StrongholdManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(StrongholdManager::clear);
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());

		ServerEntityEvents.ENTITY_LOAD.register(StrongholdManager::onEntityLoad);
		ServerEntityEvents.ENTITY_UNLOAD.register(StrongholdManager::onEntityUnload);
		ServerLivingEntityEvents.AFTER_DEATH.register(StrongholdManager::onLivingDeath);

                // BEFORE returns true to let a break go ahead: non-server players always pass, and
                // server players are stopped only when denyProtectedEdit refuses. A bypassing
                // operator's break also opens a maintenance window around the block.
                PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                        !(player instanceof ServerPlayer serverPlayer)
                                || !get(serverPlayer.level().getServer()).denyProtectedEdit(
                                        serverPlayer, level, pos));
                UseBlockCallback.EVENT.register(StrongholdManager::onUseBlock);
                ItemEvents.USE_ON.register(StrongholdManager::onUseOn);
                UseItemCallback.EVENT.register(StrongholdManager::onUseItem);
        }

	/**
	 * Reuses the cached manager only when it belongs to this server; otherwise it builds a new one
	 * from saved state and caches it. After clear has emptied the cache, the first event or
	 * command to call get reloads the manager.
	 */
	public static StrongholdManager get(MinecraftServer server) {
		StrongholdManager manager = current;
		if (manager == null || manager.server != server) manager = load(server);
		return manager;
	}

        private static StrongholdManager load(MinecraftServer server) {
                StrongholdManager manager = new StrongholdManager(server);
                current = manager;
                return manager;
        }

        /**
         * Acts only on the manager for the stopping server: it closes the PvP event, saves the
         * state and empties the cache.
         */
        private static void clear(MinecraftServer server) {
                StrongholdManager manager = current;
                if (manager != null && manager.server == server) {
                        manager.postPvpEvent.close();
                        manager.state.save();
                        current = null;
                }
        }

	public boolean isAccessOpen() { return state.accessOpen; }

	public void saveNow() { state.save(); }

        /**
         * PvP data is always reset; the state is saved only when state.resetPlayerData reports
         * that it changed something.
         */
        public void resetPlayerData(UUID playerId) {
                postPvpEvent.resetPlayerData(playerId);
                if (state.resetPlayerData(playerId)) state.save();
        }

	/**
	 * Needs both operator status and a stored toggle. Losing operator status turns bypass off
	 * without clearing the toggle, so regaining it turns bypass back on.
	 */
	public boolean isProtectionBypassEnabled(ServerPlayer player) {
		return server.getPlayerList().isOp(player.nameAndId())
			&& state.protectionBypass.contains(player.getUUID());
	}

	public boolean isStructureProtectionEnabled() { return state.structureProtectionEnabled; }

        /**
         * Refused until LabIslandInstaller reports the Stronghold as installed. The doors are
         * synced at once, so the entrance and Room 1 doors open now rather than at the next
         * 20-tick sync.
         */
        public String openAccess() {
                if (!(LabIslandInstaller.isStrongholdInstalled(server))) {
                        return "Stronghold installing. Wait before opening.";
                }
                if (state.accessOpen) return "Stronghold access is already open.";
                state.accessOpen = true;
                state.save();
                syncDoors();
                return "Stronghold open. Spawn rooms manually.";
        }

	/**
	 * Returns early only when access and the event are both already off. Otherwise it also ends
	 * the event, turns protection back on and resets the PvP event, then ejects non-bypass players
	 * inside the bounds and closes every door.
	 */
	public String closeAccess() {
		if (!state.accessOpen && !state.eventActive) return "Stronghold access is already locked.";
		state.accessOpen = false;
		state.eventActive = false;
		state.structureProtectionEnabled = true;
                postPvpEvent.reset();
		state.save();
		ejectRestrictedPlayers();
                syncDoors();
		return "Stronghold access closed.";
	}

	public String accessStatus() {
		return "Stronghold access: " + (state.accessOpen ? "OPEN" : "LOCKED")
			+ " | Protection: " + (state.structureProtectionEnabled ? "ACTIVE" : "OFF")
			+ " | Event: " + (state.eventActive ? "ACTIVE" : "INACTIVE")
			+ " | End access: LOCKED";
	}

        /**
         * Resets the PvP event before marking the run active, opens access and turns protection
         * off, then saves and syncs the doors.
         */
        public String startEvent() {
                if (!(LabIslandInstaller.isStrongholdInstalled(server))) {
                        return "Stronghold installing. Wait before starting.";
                }
                if (state.eventActive) return "Stronghold already active. Protection off.";
		postPvpEvent.reset();
		state.eventActive = true;
		state.accessOpen = true;
		state.structureProtectionEnabled = false;
		state.save();
                syncDoors();
		return "Stronghold started. Access open. Protection off.";
	}

	/**
	 * Counts as already stopped only when there is no event, no post-event PvP and no pending
	 * decision deadline. Otherwise it ends the event, restores protection and resets the PvP
	 * event; access is left as it was.
	 */
	public String stopEvent() {
		if (!state.eventActive && !state.postPvpActive
				&& state.postPvpDecisionDeadlineMillis == 0L) return "The Stronghold event is already stopped.";
		state.eventActive = false;
		state.structureProtectionEnabled = true;
		postPvpEvent.reset();
		state.save();
		return "Stronghold stopped. Access open. Protection on.";
	}

        public String eventStatus() {
                return "Stronghold event: " + (state.eventActive ? "ACTIVE" : "INACTIVE")
                        + " | Access: " + (state.accessOpen ? "OPEN" : "LOCKED")
                        + " | Protection: " + (state.structureProtectionEnabled ? "ACTIVE" : "OFF")
                        + " | " + postPvpEvent.status();
        }

	/**
	 * This and the next three methods pass straight through to the PostStrongholdPvpEvent that
	 * shares this manager's state.
	 */
	public String choosePostStrongholdPvp(ServerPlayer player, boolean participating) {
		return postPvpEvent.choose(player, participating);
	}

        public PvpRule postStrongholdPvpRule(ServerPlayer attacker, ServerPlayer victim) {
                return postPvpEvent.ruleFor(attacker, victim);
        }

        public String postStrongholdPvpBlockedMessage() {
                return postPvpEvent.blockedMessage();
        }

        public void onPlayerDeath(ServerPlayer player) {
                postPvpEvent.onPlayerDeath(player);
        }

        /**
         * Each stage reads COMPLETE, ACTIVE or LOCKED through stageLabel; the Colossus line uses
         * finalStageStarted and colossusDefeated.
         */
        public String progressionStatus() {
                return "Stage 1 " + stageLabel(state.stageOneStarted, state.stageOneCompleted)
                        + " | Stage 2 " + stageLabel(state.stageTwoStarted, state.stageTwoCompleted)
                        + " | Stage 3 " + stageLabel(state.stageThreeStarted, state.stageThreeCompleted)
                        + " | Colossus " + stageLabel(state.finalStageStarted, state.colossusDefeated)
                        + " | Reclaimed: " + (state.reclaimed ? "YES" : "NO");
        }

	/**
	 * Stores the toggle by UUID and saves it; it takes effect only while the player is an
	 * operator, as isProtectionBypassEnabled requires.
	 */
	public String setProtectionBypass(ServerPlayer player, boolean enabled) {
		if (enabled) state.protectionBypass.add(player.getUUID());
		else state.protectionBypass.remove(player.getUUID());
		state.save();
		return "Stronghold protection bypass " + (enabled ? "enabled" : "disabled")
			+ " for " + player.getGameProfile().name() + ".";
	}

        /**
         * Discards every mob in the search box that carries the system tag before clearing
         * progression, so no encounter mob from the old run stays in the world. Mobs with only the
         * admin tag, such as the Sentinel, are kept.
         */
        public String resetProgression() {
                ServerLevel overworld = server.getLevel(Level.OVERWORLD);
                if (overworld != null) {
			for (Mob mob : overworld.getEntitiesOfClass(Mob.class,
					StrongholdBounds.SEARCH_BOX, entity ->
					entity.entityTags().contains(SYSTEM_ENTITY_TAG))) {
				mob.discard();
			}
		}
		state.resetProgression();
                postPvpEvent.reset();
		state.save();
                syncDoors();
                return "Stronghold reset. Advancements kept.\nSpawn rooms manually.";
	}

        /**
         * One Sentinel per server. Its UUID is recorded and saved before the entity is added; if
         * addFreshEntity refuses it, the record is cleared and saved again.
         */
        public String spawnSentinel(ServerPlayer administrator) {
		if (state.sentinelUuid != null) {
                        return "Sentinel already registered (" + state.sentinelUuid + ").";
		}
		ServerLevel level = administrator.level();
		NexusSentinelEntity sentinel = new NexusSentinelEntity(ModEntities.NEXUS_SENTINEL, level);
		sentinel.setPos(administrator.getX(), administrator.getY(), administrator.getZ());
		sentinel.addTag(ADMIN_ENTITY_TAG);
		sentinel.setPersistenceRequired();
		state.sentinelUuid = sentinel.getUUID();
		state.save();
                if (!level.addFreshEntity(sentinel)) {
			state.sentinelUuid = null;
			state.save();
                        return "Cannot spawn a Sentinel here.";
		}
                return "Sentinel spawned. Server limit: 1.";
        }

	/**
	 * Looks for the UUID in every dimension and discards any entity it finds, then clears the
	 * record even when no loaded entity matched.
	 */
	public String clearSentinel() {
		UUID uuid = state.sentinelUuid;
                if (uuid == null) return "No Sentinel registered.";
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(uuid);
			if (entity != null) entity.discard();
		}
		state.sentinelUuid = null;
		state.save();
                return "Sentinel registration cleared.";
        }

	public String sentinelStatus() {
		return state.sentinelUuid == null ? "No Nexus Sentinel is registered."
                        : "Active Nexus Sentinel UUID: " + state.sentinelUuid;
        }

        /**
         * False on a replay server, outside the overworld or outside the bounds; otherwise it
         * follows the structure protection flag.
         */
        public static boolean protectsBlock(ServerLevel level, BlockPos pos) {
                return !FlashbackCompatibility.isReplayServer(level.getServer()) && StrongholdBounds.isOverworld(level) && StrongholdBounds.contains(pos)
                        && get(level.getServer()).state.structureProtectionEnabled;
        }

	/**
	 * Allows a change unless all of these hold: a server level, the Stronghold is installed, the
	 * position is protected, and no system change is running. In that case only a live maintenance
	 * entry for the exact position allows it. For example, a bypass break at game time 1000 stores
	 * an expiry of 1002, so changes at times 1000 to 1002 pass and a change at 1003 is refused.
	 * Until the Stronghold is installed, every change is allowed.
	 */
	public static boolean maySetBlock(Level level, BlockPos pos) {
		if (FlashbackCompatibility.isReplayLevel(level)) return true;
		if (!(level instanceof ServerLevel serverLevel)
                        || !(LabIslandInstaller.isStrongholdInstalled(serverLevel.getServer()))
				|| !protectsBlock(serverLevel, pos) || SYSTEM_MUTATION_DEPTH.get() > 0) {
			return true;
		}
		StrongholdManager manager = get(serverLevel.getServer());
		Long expiresAt = manager.maintenancePositions.get(pos.asLong());
		return expiresAt != null && expiresAt >= serverLevel.getGameTime();
	}

	/** Sets a block on behalf of the system, bypassing the Stronghold block protection. */
	public static boolean setSystemBlock(Level level, BlockPos pos, BlockState state, int flags) {
		// Raised before the write and lowered in finally, so an exception does not leave this
		// thread treated as a system change.
		SYSTEM_MUTATION_DEPTH.set(SYSTEM_MUTATION_DEPTH.get() + 1);
		try {
			return level.setBlock(pos, state, flags);
		} finally {
			SYSTEM_MUTATION_DEPTH.set(SYSTEM_MUTATION_DEPTH.get() - 1);
		}
	}

	/**
	 * Same depth handling as setSystemBlock, for any block of code; setDoorOpen uses it so that
	 * door changes pass maySetBlock.
	 */
	public static void runSystemMutation(Runnable mutation) {
		SYSTEM_MUTATION_DEPTH.set(SYSTEM_MUTATION_DEPTH.get() + 1);
		try {
			mutation.run();
		} finally {
			SYSTEM_MUTATION_DEPTH.set(SYSTEM_MUTATION_DEPTH.get() - 1);
		}
	}

	/**
	 * Returns a constant, matching the fixed End access text in accessStatus.
	 */
	public static boolean endAccessLocked() { return true; }

	/**
	 * Only checks server players in the overworld, on a server that is not a replay, clicking a
	 * controller inside the bounds; any other case is allowed. Bypass is checked first, then the
	 * locked state, then the unlock flag of the door the controller is near. Controllers near the
	 * entrance or Room 1 door pass once access is open.
	 */
	public static boolean mayToggleDoor(Player player, BlockPos controllerPos) {
                if (!(player instanceof ServerPlayer serverPlayer)
                        || FlashbackCompatibility.isReplayServer(serverPlayer.level().getServer())
                        || !StrongholdBounds.isOverworld(serverPlayer.level())
                        || !StrongholdBounds.contains(controllerPos)) {
                        return true;
                }
		StrongholdManager manager = get(serverPlayer.level().getServer());
		if (manager.isProtectionBypassEnabled(serverPlayer)) return true;
                if (!manager.state.accessOpen) {
                        manager.sendDoorLocked(serverPlayer, "Stronghold access is currently locked.");
                        return false;
                }
                if (isNearDoor(controllerPos, ROOM_TWO_DOOR) && !manager.state.roomTwoDoorUnlocked) {
			manager.sendDoorLocked(serverPlayer, "Defeat Room 1 to unlock this door.");
			return false;
		}
                if (isNearDoor(controllerPos, PORTAL_ROOM_DOOR) && !manager.state.portalDoorUnlocked) {
			manager.sendDoorLocked(serverPlayer, "Defeat Room 3 to unlock this door.");
			return false;
		}
		return true;
	}

        /**
         * Near means within 3 blocks vertically and within 16 blocks horizontally, compared as a
         * squared distance against 256. For example, offsets of 10 and 12 give 100 + 144 = 244,
         * which is near; offsets of 12 and 12 give 288, which is not.
         */
        private static boolean isNearDoor(BlockPos actual, BlockPos expected) {
                int x = actual.getX() - expected.getX();
                int z = actual.getZ() - expected.getZ();
                return Math.abs(actual.getY() - expected.getY()) <= 3 && x * x + z * z <= 256;
        }

        /**
         * The message goes to the action bar (overlay true) rather than to chat.
         */
        private void sendDoorLocked(ServerPlayer player, String message) {
                player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }

	/**
	 * Skipped entirely on a replay server. Expired maintenance entries are dropped first, so
	 * maySetBlock only ever sees windows that are still open. The periodic door sync puts every
	 * door back to the state the flags require, undoing any change made some other way.
	 */
	private void tick() {
                if (FlashbackCompatibility.isReplayServer(server)) return;
                ServerLevel overworld = server.getLevel(Level.OVERWORLD);
                if (overworld != null && !maintenancePositions.isEmpty()) {
			long now = overworld.getGameTime();
			maintenancePositions.entrySet().removeIf(entry -> entry.getValue() < now);
		}
		postPvpEvent.tick();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) tickPlayer(player);
		if (++sweepTimer >= AREA_SWEEP_INTERVAL) {
			sweepTimer = 0;
			removeUnauthorisedMobs();
		}
                if (++doorTimer >= DOOR_SYNC_INTERVAL) {
                        doorTimer = 0;
                        syncDoors();
                }
        }

	/**
	 * Only overworld players are handled. While access is locked and the player has no bypass,
	 * coming near the boundary grants the discovery advancement and being inside the bounds ejects
	 * the player; nothing else runs. Otherwise, entering the bounds while access is open records
	 * the player as a participant, and after a reclaim every participant gets the reclaimed
	 * advancement.
	 */
	private void tickPlayer(ServerPlayer player) {
		if (!StrongholdBounds.isOverworld(player.level())) return;
		boolean bypass = isProtectionBypassEnabled(player);
		if (!state.accessOpen && !bypass) {
			if (StrongholdBounds.isNearRestrictedBoundary(player.getX(), player.getZ())) {
				grantDiscovery(player);
			}
			if (StrongholdBounds.contains(player.getX(), player.getZ())) eject(player);
			return;
		}
		// The accessOpen check matters because bypassing players also reach this point while
		// access is locked; it keeps them out of the participant set. Set.add returning true means
		// a first entry, so the state is saved only once per player.
		if (state.accessOpen && StrongholdBounds.contains(player.getX(), player.getZ())
				&& state.participants.add(player.getUUID())) {
			state.save();
		}
		// Covers participants who were offline at the reclaim; grantReclaimed does nothing for
		// anyone already recorded.
		if (state.reclaimed && state.participants.contains(player.getUUID())) {
			grantReclaimed(player);
		}
	}

	/**
	 * The recorded set makes this happen once per player, and because it is saved it stays that
	 * way across restarts.
	 */
	private void grantDiscovery(ServerPlayer player) {
		if (!state.discoveryAdvancements.add(player.getUUID())) return;
		award(player, DISCOVERY_ADVANCEMENT);
		state.save();
	}

	private void grantReclaimed(ServerPlayer player) {
		if (!state.reclaimedAdvancements.add(player.getUUID())) return;
		award(player, RECLAIMED_ADVANCEMENT);
		state.save();
	}

	/**
	 * Awards the criterion named "trigger"; does nothing when the advancement is not loaded.
	 */
	private void award(ServerPlayer player, String advancementPath) {
		AdvancementHolder advancement = server.getAdvancements()
			.get(ThoriumSMP.id(advancementPath));
		if (advancement != null) player.getAdvancements().award(advancement, "trigger");
	}

	/**
	 * Goes over a copy of the player list and ejects only overworld players inside the bounds who
	 * have no bypass.
	 */
	private void ejectRestrictedPlayers() {
		for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
			if (StrongholdBounds.isOverworld(player.level())
					&& StrongholdBounds.contains(player.getX(), player.getZ())
					&& !isProtectionBypassEnabled(player)) eject(player);
		}
	}

	/**
	 * Takes the destination from StrongholdBounds.findSafeEjection and dismounts the player before
	 * teleporting. The player lands on the block centre (+0.5), and movement and fall distance are
	 * cleared so speed or an earlier fall does not carry over. The empty relative set makes every
	 * coordinate absolute.
	 */
	private void eject(ServerPlayer player) {
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		if (overworld == null) return;
		BlockPos destination = StrongholdBounds.findSafeEjection(overworld, player);
		player.stopRiding();
		player.teleportTo(overworld, destination.getX() + 0.5, destination.getY(),
				destination.getZ() + 0.5, Set.of(), player.getYRot(), player.getXRot(), true);
		player.setDeltaMovement(0.0, 0.0, 0.0);
		player.fallDistance = 0.0;
		player.sendSystemMessage(Component.literal("This area is currently inaccessible.")
				.withStyle(ChatFormatting.RED));
	}

	/**
	 * Returns true to block an edit. Nothing is blocked on a replay server, while protection is
	 * off, or outside the overworld or the bounds. A bypassing operator is allowed and also opens
	 * a maintenance window around the position, so the block changes that follow the edit pass
	 * maySetBlock.
	 */
	private boolean denyProtectedEdit(ServerPlayer player, Level level, BlockPos pos) {
                if (FlashbackCompatibility.isReplayServer(server) || !state.structureProtectionEnabled
                        || !StrongholdBounds.isOverworld(level) || !StrongholdBounds.contains(pos)) return false;
                if (isProtectionBypassEnabled(player)) {
			authorizeMaintenanceArea(level, pos);
			return false;
		}
		player.sendSystemMessage(Component.literal(
				"Stronghold protected while the event is off.")
				.withStyle(ChatFormatting.RED), true);
		return true;
	}

	/**
	 * Covers a 9 by 7 by 9 box, 567 positions, keeping only those inside the bounds. Each expires
	 * two game ticks from now, and a repeated call overwrites the entry and so extends the window.
	 */
	private void authorizeMaintenanceArea(Level level, BlockPos centre) {
		long expiresAt = level.getGameTime() + 2L;
		for (int y = -3; y <= 3; y++) {
			for (int z = -4; z <= 4; z++) {
				for (int x = -4; x <= 4; x++) {
					BlockPos allowed = centre.offset(x, y, z);
					if (StrongholdBounds.contains(allowed)) {
						maintenancePositions.put(allowed.asLong(), expiresAt);
					}
				}
			}
		}
	}

	/**
	 * The search box limits the query and the horizontal bounds check decides; every mob that is
	 * neither system-tagged nor admin-tagged is discarded. Players are not Mob instances, so they
	 * are never affected.
	 */
	private void removeUnauthorisedMobs() {
		ServerLevel level = server.getLevel(Level.OVERWORLD);
		if (level == null) return;
		for (Mob mob : level.getEntitiesOfClass(Mob.class, StrongholdBounds.SEARCH_BOX,
				entity -> StrongholdBounds.contains(entity.getX(), entity.getZ())
					&& !isAllowedStrongholdMob(entity))) {
			mob.discard();
		}
	}

        private static boolean isAllowedStrongholdMob(Mob mob) {
                return mob.entityTags().contains(SYSTEM_ENTITY_TAG)
                        || mob.entityTags().contains(ADMIN_ENTITY_TAG);
        }

        /**
         * Checks run in this order: location, event active, not reclaimed, then the room's own
         * rules. Room 1 has no prerequisite, Room 2 needs stage one complete and Room 3 needs
         * stage two. For example, asking for Room 3 before Room 2 is done returns "Complete Room 2
         * before spawning the Room 3 Juggernaut."
         */
        public String spawnRoom(ServerPlayer administrator, int room) {
                String locationError = encounterSpawnLocationError(administrator);
                if (locationError != null) return locationError;
                if (!state.eventActive) return "Start the Stronghold event first.";
                if (state.reclaimed) return "Stronghold reclaimed. Reset before another run.";
                return switch (room) {
                        case 1 -> spawnJuggernaut(administrator, 1, STAGE_ONE_TAG,
                                state.stageOneStarted, state.firstJuggernautDefeated, true);
                        case 2 -> spawnJuggernaut(administrator, 2, STAGE_TWO_TAG,
                                state.stageTwoStarted, state.secondJuggernautDefeated,
                                state.stageOneCompleted);
                        case 3 -> spawnJuggernaut(administrator, 3, STAGE_THREE_TAG,
                                state.stageThreeStarted, state.thirdJuggernautDefeated,
                                state.stageTwoCompleted);
                        default -> "Unknown Stronghold room.";
                };
        }

        /**
         * finalStageStarted blocks a second Colossus until a death or an unexpected removal resets
         * it. The started flag and UUID are saved before the entity is added and rolled back if
         * addFreshEntity fails.
         */
        public String spawnColossus(ServerPlayer administrator) {
                String locationError = encounterSpawnLocationError(administrator);
                if (locationError != null) return locationError;
                if (!state.eventActive) return "Start the Stronghold event first.";
                if (!state.stageThreeCompleted) return "Defeat Room 3 before spawning the Colossus.";
                if (state.colossusDefeated || state.reclaimed) return "Colossus already defeated this run.";
                if (state.finalStageStarted) return "The Thorium Colossus is already active.";
                ServerLevel level = administrator.level();
                ThoriumColossusEntity colossus = ModEntities.THORIUM_COLOSSUS.create(
                        level, EntitySpawnReason.EVENT);
                if (colossus == null) {
                        ThoriumSMP.LOGGER.error("Could not create the Thorium Colossus encounter entity.");
                        return "The Thorium Colossus could not be created.";
                }
                colossus.setPos(administrator.getX(), administrator.getY(), administrator.getZ());
                colossus.addTag(SYSTEM_ENTITY_TAG);
                colossus.addTag(COLOSSUS_TAG);
                colossus.setPersistenceRequired();
                state.finalStageStarted = true;
                state.colossusUuid = colossus.getUUID();
                state.save();
                if (!level.addFreshEntity(colossus)) {
                        state.finalStageStarted = false;
                        state.colossusUuid = null;
                        state.save();
                        ThoriumSMP.LOGGER.error("Could not spawn the Thorium Colossus at {}.",
                                administrator.blockPosition());
                        return "Cannot spawn the Colossus here.";
                }
                ThoriumSMP.LOGGER.info("Thorium Colossus spawned at {} by {}.",
                        administrator.blockPosition(), administrator.getGameProfile().name());
                return "Thorium Colossus spawned at your location.";
        }

        /**
         * The started, defeated and prerequisite values are passed in by value from spawnRoom. The
         * tags make the sweep keep this mob and route its death to the right stage; the encounter
         * record is saved before the add and undone if the add fails.
         */
        private String spawnJuggernaut(ServerPlayer administrator, int room, String stageTag,
                                        boolean started, boolean defeated, boolean prerequisiteComplete) {
                if (!prerequisiteComplete) return "Complete Room " + (room - 1)
                        + " before spawning the Room " + room + " Juggernaut.";
                if (defeated) return "The Room " + room + " Juggernaut already defeated this run.";
                if (started) return "The Room " + room + " Juggernaut is already active.";
                ServerLevel level = administrator.level();
                ThoriumJuggernautEntity juggernaut = ModEntities.THORIUM_JUGGERNAUT.create(
                        level, EntitySpawnReason.EVENT);
                if (juggernaut == null) {
                        ThoriumSMP.LOGGER.error("Could not create the {} encounter entity.", stageTag);
                        return "The Room " + room + " Juggernaut could not be created.";
                }
                juggernaut.setPos(administrator.getX(), administrator.getY(), administrator.getZ());
                juggernaut.addTag(SYSTEM_ENTITY_TAG);
                juggernaut.addTag(stageTag);
                juggernaut.empowerForStronghold();
                juggernaut.setPersistenceRequired();
                setRoomEncounter(room, true, juggernaut.getUUID());
                state.save();
                if (!level.addFreshEntity(juggernaut)) {
                        setRoomEncounter(room, false, null);
                        state.save();
                        ThoriumSMP.LOGGER.error("Could not spawn the Room {} Juggernaut at {}.",
                                room, administrator.blockPosition());
                        return "The Room " + room + " Juggernaut cannot spawn here.";
                }
                ThoriumSMP.LOGGER.info("Room {} Juggernaut spawned at {} by {}.", room,
                        administrator.blockPosition(), administrator.getGameProfile().name());
                return "Room " + room + " Juggernaut spawned at your location.";
        }

        /**
         * Maps a room number to its started flag and UUID field. Any number other than 1 to 3
         * throws, and spawnRoom only ever passes those three.
         */
        private void setRoomEncounter(int room, boolean started, @Nullable UUID uuid) {
                switch (room) {
                        case 1 -> { state.stageOneStarted = started; state.firstJuggernautUuid = uuid; }
                        case 2 -> { state.stageTwoStarted = started; state.secondJuggernautUuid = uuid; }
                        case 3 -> { state.stageThreeStarted = started; state.thirdJuggernautUuid = uuid; }
                        default -> throw new IllegalArgumentException("Unsupported Stronghold room: " + room);
                }
        }

        /**
         * Returns null when spawning may go ahead, otherwise the message to show; this check runs
         * before the event state is looked at.
         */
        private String encounterSpawnLocationError(ServerPlayer administrator) {
                if (!(LabIslandInstaller.isStrongholdInstalled(server))) {
                        return "The Stronghold is still being installed.";
                }
                if (!StrongholdBounds.isOverworld(administrator.level())
                        || !StrongholdBounds.contains(administrator.getX(), administrator.getZ())) {
                        return "Stand in the Stronghold room to spawn it.";
                }
                return null;
        }

        /**
         * Runs only once, guarded by stageOneCompleted. The unlock is saved before the door opens
         * at once rather than at the next sync; openDoor ignores access, so if access is locked
         * the next sync closes the door again.
         */
        private void completeStageOne() {
                if (state.stageOneCompleted) return;
                state.firstJuggernautDefeated = true;
                state.stageOneCompleted = true;
                state.roomTwoDoorUnlocked = true;
                state.save();
                openDoor(ROOM_TWO_DOOR);
        }

        /**
         * Opens no door; the only extra effect is setting roomThreeRouteUnlocked.
         */
        private void completeStageTwo() {
                if (state.stageTwoCompleted) return;
                state.secondJuggernautDefeated = true;
                state.stageTwoCompleted = true;
                state.roomThreeRouteUnlocked = true;
                state.save();
        }

        /**
         * Opens the portal room door straight away, which mayToggleDoor also stops refusing from
         * now on.
         */
        private void completeStageThree() {
                if (state.stageThreeCompleted) return;
                state.thirdJuggernautDefeated = true;
                state.stageThreeCompleted = true;
                state.portalDoorUnlocked = true;
                state.save();
                openDoor(PORTAL_ROOM_DOOR);
        }

	/**
	 * Runs only once, guarded by reclaimed. Participants online now get the advancement here, and
	 * tickPlayer grants it to the others when they are next online. The PvP decision phase starts
	 * only after the state is saved.
	 */
	private void completeStronghold() {
		if (state.reclaimed) return;
		state.colossusDefeated = true;
		state.reclaimed = true;
		state.save();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (state.participants.contains(player.getUUID())) grantReclaimed(player);
		}
                postPvpEvent.startDecisionPhase();
        }

        /**
         * Does nothing until the Stronghold is installed and the overworld exists. While access is
         * locked all four doors close. While it is open, the entrance and Room 1 doors are always
         * opened and the other two follow their unlock flags.
         */
        private void syncDoors() {
                ServerLevel overworld = server.getLevel(Level.OVERWORLD);
                if (overworld == null || !(LabIslandInstaller.isStrongholdInstalled(server)))
                        return;
                if (!state.accessOpen) {
                        for (BlockPos door : STRONGHOLD_DOORS) {
                                setDoorOpen(overworld, door, false);
                        }
                        return;
                }
                setDoorOpen(overworld, ENTRANCE_DOOR, true);
                setDoorOpen(overworld, ROOM_ONE_ENTRY_DOOR, true);
                setDoorOpen(overworld, ROOM_TWO_DOOR, state.roomTwoDoorUnlocked);
                setDoorOpen(overworld, PORTAL_ROOM_DOOR, state.portalDoorUnlocked);
        }

        /**
         * Opens the door whether or not access is open.
         */
        private void openDoor(BlockPos pos) {
                ServerLevel overworld = server.getLevel(Level.OVERWORLD);
                if (overworld != null) {
                        setDoorOpen(overworld, pos, true);
                }
        }

        /**
         * Acts only when a vault door block is actually at the position, and runs inside
         * runSystemMutation so that maySetBlock lets the change through.
         */
        private static void setDoorOpen(ServerLevel level, BlockPos pos, boolean open) {
                BlockState blockState = level.getBlockState(pos);
                if (blockState.getBlock() instanceof ThoriumVaultDoorBlock door) {
                        runSystemMutation(() -> door.setOpen(level, pos, blockState, open, false));
                }
        }

	/**
	 * The order matters. Retired UUIDs are discarded first. Tags are then restored from the stored
	 * encounter UUIDs, so a recorded Juggernaut or Colossus counts as system-tagged before the mob
	 * check below runs. Next, a Sentinel that acceptSentinel rejects is discarded. Finally, any
	 * untagged overworld mob inside the bounds is discarded.
	 */
	private static void onEntityLoad(Entity entity, ServerLevel level) {
                if (FlashbackCompatibility.isReplayServer(level.getServer())) return;
                StrongholdManager manager = get(level.getServer());
		if (manager.state.retiredStrongholdEntities.contains(entity.getUUID())) {
			entity.discard();
			return;
		}
		manager.restoreEncounterTags(entity);
		if (entity instanceof NexusSentinelEntity sentinel && !manager.acceptSentinel(sentinel)) {
			entity.discard();
			return;
		}
		if (entity instanceof Mob mob
                        && StrongholdBounds.isOverworld(level)
				&& StrongholdBounds.contains(entity.getX(), entity.getZ())
				&& !isAllowedStrongholdMob(mob)) entity.discard();
	}

	/**
	 * The first stored UUID that matches wins; an entity matching none is left unchanged.
	 */
	private void restoreEncounterTags(Entity entity) {
		UUID uuid = entity.getUUID();
		if (uuid.equals(state.firstJuggernautUuid)) {
			addEncounterTags(entity, STAGE_ONE_TAG);
		} else if (uuid.equals(state.secondJuggernautUuid)) {
			addEncounterTags(entity, STAGE_TWO_TAG);
		} else if (uuid.equals(state.thirdJuggernautUuid)) {
			addEncounterTags(entity, STAGE_THREE_TAG);
                } else if (uuid.equals(state.colossusUuid)) {
                        addEncounterTags(entity, COLOSSUS_TAG);
                }
        }

        /**
         * Persistence is set so the mob is not despawned, and a Juggernaut is empowered again each
         * time it loads.
         */
        private static void addEncounterTags(Entity entity, String stageTag) {
                entity.addTag(SYSTEM_ENTITY_TAG);
                entity.addTag(stageTag);
                if (entity instanceof ThoriumJuggernautEntity juggernaut) {
                        juggernaut.empowerForStronghold();
                }
                if (entity instanceof Mob mob) mob.setPersistenceRequired();
        }

	/**
	 * Four cases. With no Sentinel recorded and no admin tag, the Sentinel is refused. With no
	 * Sentinel recorded and the admin tag, it is registered and saved. With the recorded UUID, it
	 * is accepted. Any other Sentinel is refused, logged, and reported to every online operator.
	 */
	private boolean acceptSentinel(NexusSentinelEntity sentinel) {
		if (state.sentinelUuid == null && !sentinel.entityTags().contains(ADMIN_ENTITY_TAG)) {
			ThoriumSMP.LOGGER.warn(
				"Removed Nexus Sentinel {} because it was not created by the administrator command.",
				sentinel.getUUID());
			return false;
		}
		if (state.sentinelUuid == null) {
			state.sentinelUuid = sentinel.getUUID();
			state.save();
			return true;
		}
		if (state.sentinelUuid.equals(sentinel.getUUID())) return true;
		ThoriumSMP.LOGGER.warn(
			"Removed a second Nexus Sentinel ({}); server wide Sentinel {} is already registered.",
			sentinel.getUUID(), state.sentinelUuid);
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (server.getPlayerList().isOp(player.nameAndId())) {
                                player.sendSystemMessage(Component.literal("Sentinel spawn blocked. Server limit: 1.")
					.withStyle(ChatFormatting.RED));
			}
		}
		return false;
	}

	/**
	 * Only removals whose reason shouldDestroy are handled, so a plain chunk unload keeps the
	 * Sentinel and encounter records. Removing the recorded Sentinel clears its registration.
	 */
	private static void onEntityUnload(Entity entity, ServerLevel level) {
                if (FlashbackCompatibility.isReplayServer(level.getServer())) return;
                if (entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy()) {
			StrongholdManager manager = get(level.getServer());
			if (entity instanceof NexusSentinelEntity
					&& entity.getUUID().equals(manager.state.sentinelUuid)) {
				manager.state.sentinelUuid = null;
				manager.state.save();
			}
			manager.recoverUnexpectedEncounterRemoval(entity);
		}
	}

	/**
	 * If the removed entity is a recorded encounter not yet marked defeated, its started flag and
	 * UUID are cleared so an administrator can spawn it again. A killed encounter is marked
	 * defeated when onLivingDeath completes its stage, so its later removal leaves progression
	 * alone.
	 */
	private void recoverUnexpectedEncounterRemoval(Entity entity) {
		UUID uuid = entity.getUUID();
		String encounter = null;
		if (uuid.equals(state.firstJuggernautUuid) && !state.firstJuggernautDefeated) {
			state.stageOneStarted = false;
			state.firstJuggernautUuid = null;
			encounter = "Room 1 Juggernaut";
		} else if (uuid.equals(state.secondJuggernautUuid) && !state.secondJuggernautDefeated) {
			state.stageTwoStarted = false;
			state.secondJuggernautUuid = null;
			encounter = "Room 2 Juggernaut";
		} else if (uuid.equals(state.thirdJuggernautUuid) && !state.thirdJuggernautDefeated) {
			state.stageThreeStarted = false;
			state.thirdJuggernautUuid = null;
			encounter = "Room 3 Juggernaut";
		} else if (uuid.equals(state.colossusUuid) && !state.colossusDefeated) {
			state.finalStageStarted = false;
			state.colossusUuid = null;
			encounter = "Thorium Colossus";
		}
		if (encounter != null) {
			state.save();
			ThoriumSMP.LOGGER.warn(
				"{} was removed before being defeated; an administrator can spawn it again.",
				encounter);
		}
	}

	/**
	 * The recorded Sentinel's registration is cleared whatever its tags. After that, only
	 * system-tagged deaths count, checked in stage order; for example, a mob tagged with the
	 * system tag and stage two calls completeStageTwo.
	 */
	private static void onLivingDeath(LivingEntity entity, DamageSource ignoredSource) {
                if (!(entity.level() instanceof ServerLevel level)) return;
                if (FlashbackCompatibility.isReplayServer(level.getServer())) return;
                StrongholdManager manager = get(level.getServer());
		if (entity instanceof NexusSentinelEntity
				&& entity.getUUID().equals(manager.state.sentinelUuid)) {
			manager.state.sentinelUuid = null;
			manager.state.save();
		}
                if (!entity.entityTags().contains(SYSTEM_ENTITY_TAG)) return;
                if (entity.entityTags().contains(STAGE_ONE_TAG)) {
                        manager.completeStageOne();
                } else if (entity.entityTags().contains(STAGE_TWO_TAG)) {
                        manager.completeStageTwo();
                } else if (entity.entityTags().contains(STAGE_THREE_TAG)) {
                        manager.completeStageThree();
                } else if (entity.entityTags().contains(COLOSSUS_TAG)) {
                        manager.completeStronghold();
                }
        }

        /**
         * Vault door blocks and their parts always pass, so door access is decided by
         * mayToggleDoor and not by block protection. Any other block use is refused with FAIL when
         * denyProtectedEdit blocks it.
         */
        private static InteractionResult onUseBlock(
                Player player, Level level, InteractionHand hand, BlockHitResult hit) {
                BlockState state = level.getBlockState(hit.getBlockPos());
                if (state.getBlock() instanceof ThoriumVaultDoorBlock
                        || state.getBlock() instanceof ThoriumVaultDoorPartBlock) return InteractionResult.PASS;
                if (player instanceof ServerPlayer serverPlayer
                        && get(serverPlayer.level().getServer()).denyProtectedEdit(
                                serverPlayer, level, hit.getBlockPos())) return InteractionResult.FAIL;
                return InteractionResult.PASS;
        }

        /**
         * The Sentinel spawn egg is refused for everyone, everywhere. For other items both the
         * clicked block and the block beside the clicked face, where a placed block would go, are
         * checked. Returning null leaves the normal handling in place.
         */
        private static @Nullable InteractionResult onUseOn(UseOnContext context) {
                Player player = context.getPlayer();
                if (!(player instanceof ServerPlayer serverPlayer)) return null;
                if (context.getItemInHand().is(ModItems.NEXUS_SENTINEL_SPAWN_EGG)) {
                        sendSentinelSpawnHelp(serverPlayer);
                        return InteractionResult.FAIL;
                }
                StrongholdManager manager = get(serverPlayer.level().getServer());
                BlockPos clicked = context.getClickedPos();
                BlockPos placed = clicked.relative(context.getClickedFace());
                if (manager.denyProtectedEdit(serverPlayer, context.getLevel(), clicked)
                        || manager.denyProtectedEdit(serverPlayer, context.getLevel(), placed)) {
                        return InteractionResult.FAIL;
                }
                return null;
        }

        /**
         * Covers item use that has no target block, so it checks where the player stands rather
         * than a target position. Inside the bounds, while protection is on and the player has no
         * bypass, any terrain-changing item is refused.
         */
        private static InteractionResult onUseItem(Player player, Level level, InteractionHand hand) {
                if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
                ItemStack stack = player.getItemInHand(hand);
                if (stack.is(ModItems.NEXUS_SENTINEL_SPAWN_EGG)) {
                        sendSentinelSpawnHelp(serverPlayer);
                        return InteractionResult.FAIL;
                }
                StrongholdManager manager = get(serverPlayer.level().getServer());
                if (StrongholdBounds.isOverworld(level)
                                && StrongholdBounds.contains(player.getX(), player.getZ())
                                && manager.state.structureProtectionEnabled
                                && !manager.isProtectionBypassEnabled(serverPlayer)
                                && changesTerrain(stack.getItem())) {
                        serverPlayer.sendSystemMessage(Component.literal(
                                        "Stronghold protected while the event is off.")
                                        .withStyle(ChatFormatting.RED), true);
                        return InteractionResult.FAIL;
                }
                return InteractionResult.PASS;
        }

        /**
         * Operators are pointed to the command; everyone else is told the egg is for admins only.
         */
        private static void sendSentinelSpawnHelp(ServerPlayer player) {
                boolean administrator = player.level().getServer()
                        .getPlayerList().isOp(player.nameAndId());
                String message = administrator
			? "Use /stronghold sentinel spawn."
			: "Admins only.";
                player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        }

	/**
	 * Any BlockItem counts, plus the listed fluid, fire, growth and explosive items. The empty
	 * bucket is included because it can pick fluids up.
	 */
	private static boolean changesTerrain(Item item) {
		return item instanceof BlockItem
			|| item == Items.WATER_BUCKET || item == Items.LAVA_BUCKET
			|| item == Items.POWDER_SNOW_BUCKET || item == Items.BUCKET
			|| item == ModItems.THORIUM_ACID_BUCKET
			|| item == Items.FLINT_AND_STEEL || item == Items.FIRE_CHARGE
			|| item == Items.BONE_MEAL || item == Items.END_CRYSTAL
			|| item == Items.TNT_MINECART || item == Items.RESPAWN_ANCHOR
			|| item == ModItems.INSO_FIRE_CHARGE;
	}

        /**
         * Completion outranks started, so a finished stage shows COMPLETE even if its started flag
         * is still set.
         */
        private static String stageLabel(boolean started, boolean completed) {
                if (completed) return "COMPLETE";
                return started ? "ACTIVE" : "LOCKED";
        }

}
