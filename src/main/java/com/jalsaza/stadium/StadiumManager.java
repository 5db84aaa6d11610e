/*
 * Runs a server-side PvP stadium: a claimed area with a battle zone inside it, queue buttons,
 * gates, a repair shop and team matches, all kept in one JSON file in the world folder. One
 * instance per server lives in a static field and is reached through get, while initialize wires
 * Fabric lifecycle, tick, entity, block and interaction events into it. Players queue per side at
 * locker buttons, startQueuedMatch snapshots inventories when Keep Items is on and saves before
 * the countdown, tick runs the countdown and enforces the zone, and knockOut and finishMatch
 * restore or drop items, pick a winner and clean the arena. Water and cobweb changes in the battle
 * zone are logged through beforeBlockChange so cleanup can undo them, and state changes are saved
 * so an interrupted match can be recovered on the next load.
 */
package com.jalsaza.stadium;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.block.StadiumGateBlock;
import com.jalsaza.block.StadiumScreenBlock;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.ClaimBordersS2CPayload;
import com.jalsaza.network.payload.StadiumGateAccessS2CPayload;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;
import com.jalsaza.util.AtomicFiles;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

public final class StadiumManager {
	/**
	 * Pretty-printing Gson used only by save to write the stadium file.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_stadium.json";
	/**
	 * Caps each side's queue and the duel size, so stadium matches run from 1v1 to 4v4.
	 */
	private static final int MAX_TEAM_SIZE = 4;
	/**
	 * 200 ticks, which is 10 seconds at 20 ticks per second. It sets when the countdown ends and
	 * is the denominator of the boss bar progress in tick.
	 */
	private static final int MATCH_COUNTDOWN_TICKS = 20 * 10;
	/**
	 * 60 consecutive ticks outside the battle zone columns lead to a knockout in tick.
	 */
	private static final int OUTSIDE_GRACE_TICKS = 20 * 3;
	/**
	 * After a cleanup that restores blocks, completeCleanupFollowup runs a second restore pass 40
	 * ticks later and then drops the change log and baselines.
	 */
	private static final int CLEANUP_FOLLOWUP_TICKS = 40;
	/**
	 * Limit on the battle zone's floor area in columns. For example, a 1000 by 2000 zone is
	 * exactly at the limit, and one more row is rejected by rebuildBattleZone.
	 */
	private static final long MAX_BATTLE_AREA = 2_000_000L;
	/**
	 * Repair cost is ceil(total missing durability / 150) coins. For example, 151 damage costs 2
	 * coins.
	 */
	private static final double REPAIR_POINTS_PER_COIN = 150.0D;
	/**
	 * Upper bound on a full repair in coins, however much durability is missing.
	 */
	private static final double MAX_REPAIR_COST = 20.0D;
	/**
	 * Markup over the regular store price used by RepairSupply.price.
	 */
	private static final double STADIUM_PRICE_MULTIPLIER = 1.25D;
	/**
	 * Added to projectiles fired by live fighters so tickMatchProjectile can still find and
	 * discard them after the shooter stops being a live fighter.
	 */
	private static final String MATCH_PROJECTILE_TAG = "thoriumsmp_stadium_projectile";
	/**
	 * Base tag on every button hologram. hologramRoleTag appends the role to tell the holograms
	 * apart.
	 */
	private static final String HOLOGRAM_TAG = "thoriumsmp_stadium_hologram";

	/**
	 * The two fixed owner IDs. They pass isStadiumOwner, and creditStadiumIncome splits income
	 * between them.
	 */
	private static final UUID STADIUM_OWNER_ONE = UUID.fromString("00000000-0000-4000-8000-000000000001");
	private static final UUID STADIUM_OWNER_TWO = UUID.fromString("00000000-0000-4000-8000-000000000002");
	/**
	 * The one loaded manager. The static helpers compare its server with the player's server
	 * before they use it.
	 */
	private static volatile StadiumManager current;
	/**
	 * Client-side copy of gate access, written by setClientGateAccess and read by
	 * canPassClosedGate when the player is not a ServerPlayer.
	 */
	private static volatile UUID clientGateAccessPlayer;
	private static volatile boolean clientGateAccessAllowed;
	/**
	 * Guards initialize so the handlers are registered only once per process.
	 */
	private static boolean eventsRegistered;
	private final MinecraftServer server;
	private final Path path;
	/**
	 * Control block positions by role. buttonAt searches this map to route button presses in
	 * handleBlockUse.
	 */
	private final EnumMap<ButtonRole, ConfiguredPoint> buttons = new EnumMap<>(ButtonRole.class);
	/**
	 * Teleport targets per side, used after a knockout, at match end and after recovery.
	 */
	private final EnumMap<Side, ConfiguredLocation> exits = new EnumMap<>(Side.class);
	/**
	 * Insertion-ordered queues. queuedPlayers takes the earliest joiners first when it fills a
	 * match.
	 */
	private final EnumMap<Side, LinkedHashSet<UUID>> queues = new EnumMap<>(Side.class);
	/**
	 * Inventory recovery records keyed by player ID, saved under "recovery". A record means the
	 * stored snapshot has not yet been given back.
	 */
	private final Map<UUID, FighterSession> sessions = new LinkedHashMap<>();
	/**
	 * Original block state per position in the battle zone, recorded the first time that position
	 * turns into or out of water or cobweb.
	 */
	private final Map<BlockKey, BlockState> changedBlocks = new LinkedHashMap<>();
	private final Set<ConfiguredPoint> gates = new LinkedHashSet<>();
	private final Map<UUID, String> trustedPlayers = new LinkedHashMap<>();
	/**
	 * Packed positions of water and cobweb that already existed when the match started. Cleanup
	 * keeps these blocks.
	 */
	private final Set<Long> baselineWater = new HashSet<>();
	private final Set<Long> baselineCobweb = new HashSet<>();
	/**
	 * Raw corners exactly as they were set. They are kept separately from the built bounds, so one
	 * corner can be changed and the bounds rebuilt.
	 */
	private @Nullable ConfiguredPoint claimFirst;
	private @Nullable ConfiguredPoint claimSecond;
	private @Nullable ConfiguredPoint battleFirst;
	private @Nullable ConfiguredPoint battleSecond;
	/**
	 * The placed Stadium Claim Block that opens the settings. It is cleared when the block
	 * disappears or falls outside a rebuilt claim.
	 */
	private @Nullable ConfiguredPoint controlBlock;
	private @Nullable StadiumBounds claim;
	private @Nullable StadiumBounds battleZone;
	private @Nullable ActiveMatch activeMatch;
	/**
	 * Result shown on scoreboards after a match. It is saved, so it survives restarts.
	 */
	private StadiumScore lastScore = StadiumScore.IDLE;
	/**
	 * Tick until which the winner screen stays up. Long.MIN_VALUE means no winner is shown, as
	 * after a draw.
	 */
	private long winnerScreenUntilTick = Long.MIN_VALUE;
	private boolean borderVisible = true;
	private boolean mobSpawningAllowed;
	private boolean blockBreakingAllowed;
	private boolean keepItems;
	private boolean stadiumOpen;
	private boolean crowdVisible = true;
	private int crowdCapacity = 100;
	private boolean smokeEnabled;
	private int selectedDuelSize = 1;
	/**
	 * True while cleanup is setting blocks itself, so recordBlockChange ignores those writes and
	 * does not log its own restores.
	 */
	private boolean restoringBlocks;
	/**
	 * Set on load when a match baseline was still saved, which means the server stopped during a
	 * match. tick then cleans the arena once.
	 */
	private boolean recoveryCleanupPending;
	/**
	 * Whether baselineWater and baselineCobweb describe the current match. Without it, cleanup
	 * removes every water and cobweb block in the zone.
	 */
	private boolean cleanupBaselineCaptured;
	/**
	 * Tick of the last cleanup, used for the 20-tick cooldown in cleanupCommand.
	 */
	private long lastCleanupTick = Long.MIN_VALUE;
	/**
	 * Tick at which the follow-up cleanup pass is due. Long.MIN_VALUE means none is pending.
	 */
	private long cleanupFollowupAtTick = Long.MIN_VALUE;

	private StadiumManager(MinecraftServer server) {
		this.server = server;
		// The stadium file sits in the world's root folder, so each world keeps its own stadium.
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
		// Every side gets an empty queue up front, so queues.get(side) never returns null anywhere
		// in this class.
		for (Side side : Side.values())
			queues.put(side, new LinkedHashSet<>());
	}

	/**
	 * Registers every event handler. Each handler looks the manager up through get, so it always
	 * acts on the instance for the server that raised the event.
	 */
	public static void initialize() {
		if (eventsRegistered)
			return;
		eventsRegistered = true;
		// The gate access payload type has to be registered before syncGateAccess can send it to
		// clients.
		PayloadTypeRegistry.clientboundPlay().register(
			StadiumGateAccessS2CPayload.TYPE,
			StadiumGateAccessS2CPayload.CODEC
		);
		ServerLifecycleEvents.SERVER_STARTED.register(StadiumManager::load);
		// Stopping finishes any running match, restoring inventories of online fighters, before
		// SERVER_STOPPED saves and drops the instance in clear.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> get(server).restoreForShutdown());
		ServerLifecycleEvents.SERVER_STOPPED.register(StadiumManager::clear);
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
		ServerEntityEvents.ENTITY_LOAD.register(StadiumManager::onEntityLoad);
		ServerLivingEntityEvents.ALLOW_DEATH.register(StadiumManager::allowDeath);
		// On join, a pending recovery is restored first, then the client learns whether it may
		// pass closed gates.
		ServerPlayerEvents.JOIN.register(player -> {
			var manager = get(player.level().getServer());
			manager.restoreRecoveredPlayer(player);
			manager.syncGateAccess(player);
		});
		ServerPlayerEvents.LEAVE.register(player -> get(player.level().getServer()).handleLeave(player));
		// The break event expects true to allow the break, so the result of blocksBreak is
		// negated. Non-server players are never stopped here.
		PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer serverPlayer))
				return true;
			return !get(serverPlayer.level().getServer()).blocksBreak(serverPlayer, level, pos);
		});
		UseBlockCallback.EVENT.register(StadiumManager::handleBlockUse);
		ItemEvents.USE_ON.register(StadiumManager::handleItemUseOn);
		// Live fighters cannot use entities at all during their match, on both the countdown and
		// the fight phases.
		UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
			if (player instanceof ServerPlayer serverPlayer
				&& get(serverPlayer.level().getServer()).isLiveFighter(serverPlayer.getUUID())) {
				serverPlayer.sendSystemMessage(Component.literal("No entity interactions during your match.")
					.withStyle(ChatFormatting.RED), true);
				return InteractionResult.FAIL;
			}
			return InteractionResult.PASS;
		});
	}

	/**
	 * Loads a fresh manager when none exists or when the cached one belongs to another server
	 * instance. The new one reads the file and replaces current.
	 */
	public static StadiumManager get(MinecraftServer server) {
		var manager = current;
		if (manager == null || manager.server != server)
			manager = load(server);
		return manager;
	}

	public void saveNow() {
		save();
	}

	/**
	 * Removes a player from trust, recovery, queues and any running match without touching their
	 * player entity. A fighter is only marked eliminated here, so the match keeps running and tick
	 * or other knockouts decide the result. The file is saved only if something changed.
	 */
	public void resetPlayerData(UUID playerId) {
		boolean changed = trustedPlayers.remove(playerId) != null;
		changed |= sessions.remove(playerId) != null;
		for (var queue : queues.values())
			changed |= queue.remove(playerId);
		if (activeMatch != null && activeMatch.sides.containsKey(playerId)) {
			changed |= activeMatch.eliminated.add(playerId);
			activeMatch.outsideTicks.remove(playerId);
		}
		if (changed)
			save();
	}

	/**
	 * Variant for an online player. The recovery record is dropped without restoring it, and the
	 * player's fighter slot is eliminated. If that leaves a side empty, the match ends. For
	 * example, in a 1v1 where Red is reset, Red has nobody left, Blue is alive, and Blue wins.
	 * Every path ends in a save, either directly or inside finishMatch.
	 */
	public void preparePlayerDataReset(ServerPlayer player) {
		var playerId = player.getUUID();
		queues.values().forEach(queue -> queue.remove(playerId));
		sessions.remove(playerId);
		var match = activeMatch;
		if (match == null || !match.sides.containsKey(playerId) || match.eliminated.contains(playerId)) {
			save();
			return;
		}
		var side = match.sides.get(playerId);
		match.eliminated.add(playerId);
		match.outsideTicks.remove(playerId);
		match.bar.removePlayer(player);
		broadcastStadium(Component.literal(player.getName().getString() + " left. Player data reset.")
			.withStyle(side.color()));
		boolean redAlive = sideAlive(Side.RED);
		boolean blueAlive = sideAlive(Side.BLUE);
		if (redAlive && blueAlive) {
			save();
			return;
		}
		// Both sides empty gives a draw (null). Otherwise the side still alive wins.
		var winner = redAlive == blueAlive ? null : redAlive ? Side.RED : Side.BLUE;
		finishMatch(winner, winner == null
			? "The stadium match ended in a draw."
			: winner.label() + " side won the stadium match.");
	}

	public enum Side {
		RED("Red", ChatFormatting.RED), BLUE("Blue", ChatFormatting.BLUE);

		private final String label;
		private final ChatFormatting color;

		Side(String label, ChatFormatting color) {
			this.label = label;
			this.color = color;
		}

		public String label() {
			return label;
		}

		public ChatFormatting color() {
			return color;
		}

		/**
		 * Accepts "red", "one" and "team1" for Red, and "blue", "two" and "team2" for Blue,
		 * ignoring case. Any other text yields empty.
		 */
		public static Optional<Side> fromId(String id) {
			return switch (id.toLowerCase(Locale.ROOT)) {
				case "red", "one", "team1" -> Optional.of(RED);
				case "blue", "two", "team2" -> Optional.of(BLUE);
				default -> Optional.empty();
			};
		}
	}

	public enum ButtonRole {
		RED("Red locker", "Join Red", ChatFormatting.RED),
		BLUE("Blue locker", "Join Blue", ChatFormatting.BLUE),
		START("Match start", "Start Duel", ChatFormatting.GOLD),
		CLEANUP("Cleanup", "Clean Arena", ChatFormatting.GREEN),
		REPAIR("Repair station", "Repair Shop", ChatFormatting.AQUA);

		private final String label;
		private final String hologramText;
		private final ChatFormatting hologramColor;

		ButtonRole(String label, String hologramText, ChatFormatting hologramColor) {
			this.label = label;
			this.hologramText = hologramText;
			this.hologramColor = hologramColor;
		}

		public String label() {
			return label;
		}

		public String hologramText() {
			return hologramText;
		}

		public ChatFormatting hologramColor() {
			return hologramColor;
		}

		/**
		 * Role aliases are case-insensitive. "one" and "two" are not accepted here, unlike
		 * Side.fromId.
		 */
		public static Optional<ButtonRole> fromId(String id) {
			return switch (id.toLowerCase(Locale.ROOT)) {
				case "red", "team1" -> Optional.of(RED);
				case "blue", "team2" -> Optional.of(BLUE);
				case "start" -> Optional.of(START);
				case "cleanup", "clean" -> Optional.of(CLEANUP);
				case "repair" -> Optional.of(REPAIR);
				default -> Optional.empty();
			};
		}
	}

	/**
	 * Supplies sold at the repair station. Each has a store offer ID used to look up its normal
	 * price.
	 */
	public enum RepairSupply {
		EXPERIENCE_BOTTLES(
			"16 Experience Bottles", "experience_bottle_16",
			Items.EXPERIENCE_BOTTLE, 16
		),
		GOLDEN_APPLE(
			"Golden Apple", "golden_apple_1",
			Items.GOLDEN_APPLE, 1
		),
		COBWEBS(
			"8 Cobwebs", "cobweb_8",
			Items.COBWEB, 8
		);

		private final String displayName;
		private final String storeOfferId;
		private final Item item;
		private final int count;

		RepairSupply(String displayName, String storeOfferId, Item item, int count) {
			this.displayName = displayName;
			this.storeOfferId = storeOfferId;
			this.item = item;
			this.count = count;
		}

		public String displayName() {
			return displayName;
		}

		/**
		 * Uses the first store offer whose ID matches. If no offer matches, the price falls back
		 * to 1 coin.
		 */
		public double regularPrice() {
			return ThoriumEconomyManager.storeOffers().stream()
				.filter(offer -> offer.id().equals(storeOfferId))
				.mapToDouble(ThoriumEconomyManager.StoreOffer::price)
				.findFirst()
				.orElse(1.0D);
		}

		/**
		 * The stadium price is at least one coin above the regular price and at least 1.25 times
		 * it, rounded up. For example, regular 4 gives max(5, 5) = 5, regular 10 gives max(11, 13)
		 * = 13, and regular 1 gives max(2, 2) = 2.
		 */
		public double price() {
			var regular = regularPrice();
			return Math.max(regular + 1.0D, Math.ceil(regular * STADIUM_PRICE_MULTIPLIER));
		}

		/**
		 * A new stack on each call, so callers can change it freely.
		 */
		public ItemStack stack() {
			return new ItemStack(item, count);
		}
	}

	/**
	 * Outcome for menu-driven actions: whether the action happened and the text to show.
	 */
	public record ActionResult(boolean success, String message) {
	}

	/**
	 * Result of pvpRule. NORMAL when neither player is inside the claim, ALLOW only for live
	 * opposing fighters in the active phase, BLOCK otherwise.
	 */
	public enum PvpRule {
		NORMAL, ALLOW, BLOCK
	}

	private enum MatchPhase {
		COUNTDOWN, ACTIVE
	}

	/**
	 * Managers are the two owners plus anyone who passes the admin permission check. Trusted
	 * players are not managers.
	 */
	public boolean canManageStadium(ServerPlayer player) {
		return isStadiumOwner(player.getUUID()) || PermissionChecks.canUseAdminCommands(player);
	}

	public static boolean isStadiumOwner(UUID playerId) {
		return STADIUM_OWNER_ONE.equals(playerId) || STADIUM_OWNER_TWO.equals(playerId);
	}

	/**
	 * On the server, access comes from the owner IDs or the trust list of the manager for that
	 * player's server. On the client, it comes from the last synced payload, and only for the
	 * player it was sent for.
	 */
	public static boolean canPassClosedGate(Player player) {
		if (isStadiumOwner(player.getUUID()))
			return true;
		if (player instanceof ServerPlayer serverPlayer) {
			var manager = current;
			return manager != null
				&& manager.server == serverPlayer.level().getServer()
				&& manager.trustedPlayers.containsKey(player.getUUID());
		}
		return clientGateAccessAllowed && player.getUUID().equals(clientGateAccessPlayer);
	}

	/**
	 * Stores the access flag received from the server for the local player.
	 */
	public static void setClientGateAccess(UUID playerId, boolean allowed) {
		clientGateAccessPlayer = playerId;
		clientGateAccessAllowed = allowed;
	}

	public static void clearClientGateAccess() {
		clientGateAccessPlayer = null;
		clientGateAccessAllowed = false;
	}

	public String validateScoreboardPlacement(ServerPlayer player, Level level, List<BlockPos> positions) {
		return validateStadiumDecorationPlacement(player, level, positions);
	}

	/**
	 * Returns an empty string when placement is allowed, otherwise the reason. Trusted players may
	 * decorate, but live fighters are refused even if they are managers. Every position in the
	 * list must be inside the claim, and with no claim set nothing can be placed.
	 */
	public String validateStadiumDecorationPlacement(ServerPlayer player, Level level, List<BlockPos> positions) {
		if ((!canManageStadium(player) && !trustedPlayers.containsKey(player.getUUID()))
			|| isLiveFighter(player.getUUID()))
			return "Stadium owners, trusted players and admins only.";
		if (claim == null || positions.stream().anyMatch(pos -> !claim.contains(level, pos)))
			return "Decoration must fit inside the stadium claim.";
		return "";
	}

	/**
	 * Compares the dimension ID first, so positions in other dimensions never match.
	 */
	public boolean containsClaim(String dimension, BlockPos pos) {
		return claim != null && claim.dimension().equals(dimension) && claim.contains(pos);
	}

	public boolean crowdVisible() {
		return crowdVisible;
	}

	public int crowdCapacity() {
		return crowdCapacity;
	}

	public boolean smokeEnabled() {
		return smokeEnabled;
	}

	public ActionResult toggleCrowd(ServerPlayer player) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners only.");
		crowdVisible = !crowdVisible;
		save();
		StadiumNpcManager.get(server).syncCrowd();
		return new ActionResult(true, "Crowd " + (crowdVisible ? "shown." : "hidden."));
	}

	/**
	 * Steps the capacity by 25 and wraps within 0 to 100. Going up from 100 gives 125 mod 125 = 0,
	 * and going down from 0 gives floorMod(-25, 125) = 100. The value therefore cycles 0, 25, 50,
	 * 75, 100.
	 */
	public ActionResult cycleCrowdCapacity(ServerPlayer player, boolean backwards) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners only.");
		crowdCapacity = Math.floorMod(crowdCapacity + (backwards ? -25 : 25), 125);
		save();
		StadiumNpcManager.get(server).syncCrowd();
		return new ActionResult(true, "Capacity: " + crowdCapacity + "%.");
	}

	public ActionResult toggleSmoke(ServerPlayer player) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners only.");
		smokeEnabled = !smokeEnabled;
		save();
		return new ActionResult(true, "Smoke " + (smokeEnabled ? "on." : "off."));
	}

	/**
	 * During the countdown, the seconds left are rounded up with (ticks + 19) / 20. For example,
	 * 21 ticks left shows 2, 20 shows 1, and 0 shows 0. Outside a match, the last saved result is
	 * returned.
	 */
	public StadiumScore scoreboardScore() {
		var match = activeMatch;
		if (match == null)
			return lastScore;
		var status = match.phase == MatchPhase.COUNTDOWN
			? "STARTS IN " + Math.max(0L, (match.countdownEndsAtTick - server.getTickCount() + 19L) / 20L)
			: "FIGHT";
		return matchScore(match, status);
	}

	/**
	 * Priority order: a running match, then the queues (up to four online names per side), then
	 * the winner screen while it lasts, and finally the idle score.
	 */
	public StadiumScore scoreboardDisplay() {
		if (activeMatch != null)
			return scoreboardScore();
		var red = queuedPlayers(Side.RED, MAX_TEAM_SIZE).stream()
			.map(player -> player.getName().getString()).toList();
		var blue = queuedPlayers(Side.BLUE, MAX_TEAM_SIZE).stream()
			.map(player -> player.getName().getString()).toList();
		if (!red.isEmpty() || !blue.isEmpty())
			return new StadiumScore(0, 0, red, blue, "QUEUE");
		// The winner screen needs both a saved result with winners and a tick before
		// winnerScreenUntilTick.
		return !lastScore.winningNames().isEmpty()
			&& server.getTickCount() < winnerScreenUntilTick
			? lastScore
			: StadiumScore.IDLE;
	}

	/**
	 * Each side's score is the number of eliminated opponents, so Red's score counts eliminated
	 * Blue fighters. Names keep the order in which fighters were added when the match started.
	 */
	private StadiumScore matchScore(ActiveMatch match, String status) {
		int redScore = (int) match.eliminated.stream()
			.filter(id -> match.sides.get(id) == Side.BLUE).count();
		int blueScore = (int) match.eliminated.stream()
			.filter(id -> match.sides.get(id) == Side.RED).count();
		var redNames = match.names.entrySet().stream()
			.filter(entry -> match.sides.get(entry.getKey()) == Side.RED)
			.map(Map.Entry::getValue).toList();
		var blueNames = match.names.entrySet().stream()
			.filter(entry -> match.sides.get(entry.getKey()) == Side.BLUE)
			.map(Map.Entry::getValue).toList();
		return new StadiumScore(redScore, blueScore, redNames, blueNames, status);
	}

	/**
	 * Building in the claim needs a manager or a trusted player who is not fighting right now.
	 */
	public boolean allowsClaimBuild(ServerPlayer player, Level level, BlockPos pos) {
		return claim != null && claim.contains(level, pos)
			&& !isLiveFighter(player.getUUID())
			&& (canManageStadium(player) || trustedPlayers.containsKey(player.getUUID()));
	}

	/**
	 * Always reads the file from disk, so calling it again replaces the current instance with a
	 * fresh one.
	 */
	private static StadiumManager load(MinecraftServer server) {
		var manager = new StadiumManager(server);
		manager.read();
		current = manager;
		return manager;
	}

	/**
	 * Acts only when the cached manager belongs to the stopping server. It hides the boss bar,
	 * saves, and forgets the instance.
	 */
	private static void clear(MinecraftServer server) {
		var manager = current;
		if (manager != null && manager.server == server) {
			manager.closeBossBar();
			manager.save();
			current = null;
		}
	}

	/**
	 * Any corner number other than 1 sets the second corner. The corner is saved even if the claim
	 * cannot be built yet, so setting the other corner later completes it.
	 */
	public String setClaimCorner(ServerPlayer player, int corner, BlockPos pos) {
		var point = ConfiguredPoint.at(player.level(), pos);
		if (corner == 1)
			claimFirst = point;
		else
			claimSecond = point;
		String result = rebuildClaim();
		save();
		return "Stadium claim corner " + corner + " set to " + point.coordinates() + ". " + result;
	}

	/**
	 * Same pattern as the claim corners, but for the battle zone, which must fit inside the claim.
	 */
	public String setBattleCorner(ServerPlayer player, int corner, BlockPos pos) {
		var point = ConfiguredPoint.at(player.level(), pos);
		if (corner == 1)
			battleFirst = point;
		else
			battleSecond = point;
		String result = rebuildBattleZone();
		save();
		return "Battle zone corner " + corner + " set to " + point.coordinates() + ". " + result;
	}

	/**
	 * Checks run in order: permission, a block that fits the role, no other role at this position,
	 * and, if a claim exists, a position inside it. Holograms of the role's previous position are
	 * removed before the new position is stored and its hologram is spawned.
	 */
	public String setButton(ServerPlayer player, ButtonRole role, BlockPos pos) {
		if (!canManageStadium(player))
			return "Stadium owners and admins only.";
		var state = player.level().getBlockState(pos);
		if (!isValidRoleBlock(role, state)) {
			return role == ButtonRole.REPAIR
				? "Place the repair station inside the claim."
				: "Place the stadium button inside the claim.";
		}
		var point = ConfiguredPoint.at(player.level(), pos);
		for (var entry : buttons.entrySet()) {
			if (entry.getKey() != role && entry.getValue().matches(player.level(), pos))
				return "That position is already assigned to the " + entry.getKey().label() + " control.";
		}
		if (claim != null && !claim.contains(player.level(), pos))
			return "That button is outside the stadium claim.";
		var previous = buttons.get(role);
		if (previous != null)
			removeButtonHolograms(previous, role);
		buttons.put(role, point);
		save();
		syncButtonHologram(role, point);
		return role == ButtonRole.REPAIR
			? "Repair station set to " + point.coordinates() + "."
			: role.label() + " button set to " + point.coordinates() + ".";
	}

	/**
	 * Placement check for the control items. Unlike setButton, it requires a claim to exist. An
	 * empty string means allowed.
	 */
	public String validateButtonPlacement(ServerPlayer player, ButtonRole role,
										  Level level, BlockPos pos) {
		if (!canManageStadium(player))
			return "Stadium owners and admins only.";
		if (claim == null)
			return "Set both stadium claim corners first.";
		if (!claim.contains(level, pos))
			return "Place controls inside the stadium claim.";
		for (var entry : buttons.entrySet()) {
			if (entry.getKey() != role && entry.getValue().matches(level, pos))
				return "That position is already used by the " + entry.getKey().label() + " control.";
		}
		return "";
	}

	/**
	 * Maps each role to its placeable item and puts one into the player's inventory.
	 */
	public String giveSetupControl(ServerPlayer player, ButtonRole role) {
		var item = switch (role) {
			case RED -> ModItems.STADIUM_RED_BUTTON;
			case BLUE -> ModItems.STADIUM_BLUE_BUTTON;
			case START -> ModItems.STADIUM_START_BUTTON;
			case CLEANUP -> ModItems.STADIUM_CLEANUP_BUTTON;
			case REPAIR -> ModItems.STADIUM_REPAIR_STATION;
		};
		player.getInventory().placeItemBackInInventory(new ItemStack(item));
		return role == ButtonRole.REPAIR
			? "Repair station given. Place inside the claim."
			: role.label() + " button given. Place inside the claim.";
	}

	/**
	 * Unlinks only if the stored position for that role is this exact block, so breaking some
	 * other button of the same role does nothing.
	 */
	public void unlinkButton(Level level, BlockPos pos, ButtonRole role) {
		var point = buttons.get(role);
		if (point != null && point.matches(level, pos)) {
			buttons.remove(role);
			removeButtonHolograms(point, role);
			save();
		}
	}

	/**
	 * A stale link whose block is gone is cleared first, so only a Claim Block that still exists
	 * prevents a second one.
	 */
	public String validateControlBlockPlacement(ServerPlayer player, Level level, BlockPos pos) {
		if (!canManageStadium(player))
			return "Stadium owners and admins only.";
		if (claim == null)
			return "Set both stadium claim corners first.";
		if (!claim.contains(level, pos))
			return "Place the Claim Block inside the stadium claim.";
		clearMissingControlBlock();
		if (controlBlock != null)
			return "A Stadium Claim Block is already linked at " + controlBlock.coordinates() + ".";
		return "";
	}

	/**
	 * The text tells whether the link reached the file. The in-memory link is set either way.
	 */
	public String linkControlBlock(Level level, BlockPos pos) {
		controlBlock = ConfiguredPoint.at(level, pos);
		return save() ? "Stadium settings linked." : "Claim Block placed. Settings link save failed.";
	}

	public void unlinkControlBlock(Level level, BlockPos pos) {
		if (controlBlock != null && controlBlock.matches(level, pos)) {
			controlBlock = null;
			save();
		}
	}

	/**
	 * The whole gate structure, not only its origin, must lie inside the claim.
	 */
	public String validateGatePlacement(ServerPlayer player, Level level,
										BlockPos origin, Direction facing) {
		if (!canManageStadium(player))
			return "Stadium owners and admins only.";
		if (claim == null)
			return "Set both stadium claim corners first.";
		for (var pos : StadiumGateBlock.structurePositions(origin, facing)) {
			if (!claim.contains(level, pos))
				return "Gate must fit inside the stadium claim.";
		}
		return "";
	}

	public String giveGate(ServerPlayer player) {
		if (!canManageStadium(player))
			return "Stadium owners and admins only.";
		player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.STADIUM_GATE));
		return "Stadium Gate given.";
	}

	/**
	 * Any older record at the same origin is replaced, then the new gate is opened or closed to
	 * match the stadium.
	 */
	public void linkGate(Level level, BlockPos origin) {
		var point = ConfiguredPoint.at(level, origin);
		gates.removeIf(existing -> existing.matches(level, origin));
		gates.add(point);
		StadiumGateBlock.setStructureOpen(level, origin, stadiumOpen);
		save();
	}

	/**
	 * Ignores blocks that are not gate parts. From any part it finds the structure origin, drops
	 * that record and removes the rest of the structure.
	 */
	public void removeGate(Level level, BlockPos pos, BlockState state) {
		if (!state.is(ModBlocks.STADIUM_GATE))
			return;
		var origin = StadiumGateBlock.findOrigin(pos, state);
		gates.removeIf(point -> point.matches(level, origin));
		StadiumGateBlock.removeStructure(level, origin, state.getValue(StadiumGateBlock.FACING), pos);
		save();
	}

	public boolean isOpen() {
		return stadiumOpen;
	}

	/**
	 * Changing the state updates every loaded gate, refreshes the screens, saves and announces the
	 * change. Asking for the current state changes nothing.
	 */
	public String setStadiumOpen(boolean open) {
		if (stadiumOpen == open)
			return "Stadium already " + (open ? "open" : "closed") + ".";
		stadiumOpen = open;
		syncGates();
		StadiumScreens.refresh(server);
		save();
		broadcastStadium(Component.literal(open ? "Stadium open. Gates green." : "Stadium closed. Gates red.")
			.withStyle(open ? ChatFormatting.GREEN : ChatFormatting.RED, ChatFormatting.BOLD));
		return "Stadium " + (open ? "open." : "closed.");
	}

	public ActionResult toggleStadiumOpen(ServerPlayer player) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners and admins only.");
		return new ActionResult(true, setStadiumOpen(!stadiumOpen));
	}

	/**
	 * Only the two owners can trust players, and only players who are online. The current name is
	 * stored alongside the ID, because untrustPlayer searches by name.
	 */
	public String trustPlayer(ServerPlayer owner, String playerName) {
		if (!isStadiumOwner(owner.getUUID()))
			return "Stadium owner only.";
		var trusted = server.getPlayerList().getPlayerByName(playerName);
		if (trusted == null)
			return "Player must be online.";
		if (isStadiumOwner(trusted.getUUID()))
			return trusted.getName().getString() + " is already a stadium claim owner.";
		if (trustedPlayers.containsKey(trusted.getUUID()))
			return trusted.getName().getString() + " is already trusted in the stadium claim.";
		trustedPlayers.put(trusted.getUUID(), trusted.getName().getString());
		save();
		syncGateAccess(trusted);
		return "Trusted " + trusted.getName().getString() + " in the stadium claim.";
	}

	/**
	 * Matches the stored name, ignoring case, and removes only the first match. If the player is
	 * online, their gate access is updated at once.
	 */
	public String untrustPlayer(ServerPlayer owner, String playerName) {
		if (!isStadiumOwner(owner.getUUID()))
			return "Stadium owner only.";
		var iterator = trustedPlayers.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			if (!entry.getValue().equalsIgnoreCase(playerName))
				continue;
			var removedId = entry.getKey();
			var removedName = entry.getValue();
			iterator.remove();
			save();
			var removed = server.getPlayerList().getPlayer(removedId);
			if (removed != null)
				syncGateAccess(removed);
			return "Removed " + removedName + " from the stadium trust list.";
		}
		return "Player is not trusted.";
	}

	public String showTrustedPlayers(ServerPlayer player) {
		if (!isStadiumOwner(player.getUUID()))
			return "Stadium owner only.";
		return trustedPlayers.isEmpty()
			? "The stadium claim has no trusted players."
			: "Trusted stadium players: " + String.join(", ", trustedPlayers.values()) + ".";
	}

	/**
	 * Sends nothing to clients that cannot receive the payload, such as clients without this mod's
	 * networking.
	 */
	private void syncGateAccess(ServerPlayer player) {
		if (ServerPlayNetworking.canSend(player, StadiumGateAccessS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, new StadiumGateAccessS2CPayload(
				isStadiumOwner(player.getUUID()) || trustedPlayers.containsKey(player.getUUID()))
			);
		}
	}

	/**
	 * All conditions must hold: a manager, the linked Claim Block at this position, the player
	 * within 8 blocks of the block centre, the block inside the claim, and the block still a Claim
	 * Block.
	 */
	public boolean canUseControlBlock(ServerPlayer player, BlockPos pos) {
		return canManageStadium(player)
			&& controlBlock != null
			&& controlBlock.matches(player.level(), pos)
			&& controlBlock.near(player, 8.0D)
			&& claim != null
			&& claim.contains(player.level(), pos)
			&& player.level().getBlockState(pos).is(ModBlocks.STADIUM_CLAIM_BLOCK);
	}

	/**
	 * Records position and facing. The point must be inside the claim if one exists and outside
	 * the battle zone columns, so a teleported fighter lands outside the fight.
	 */
	public String setExit(ServerPlayer player, Side side) {
		var location = ConfiguredLocation.at(player);
		if (claim != null && !claim.contains(player.level(), player.blockPosition()))
			return "Set locker points inside the stadium claim.";
		if (battleZone != null && battleZone.containsColumn(player.level(), player.blockPosition()))
			return "Locker points must be outside the battle zone.";
		exits.put(side, location);
		save();
		return side.label() + " locker return point set to " + location.coordinates() + ".";
	}

	/**
	 * Each known setting saves right away. Keep Items applies only to the next match, because
	 * startQueuedMatch copies the flag into the ActiveMatch.
	 */
	public String setSetting(String setting, boolean enabled) {
		return switch (setting.toLowerCase(Locale.ROOT)) {
			case "access", "open" -> setStadiumOpen(enabled);
			case "border" -> {
				borderVisible = enabled;
				save();
				TeamClaimManager.get(server).syncBordersNow();
				yield "Borders " + onOff(enabled) + ".";
			}
			case "mobspawning", "mobs" -> {
				mobSpawningAllowed = enabled;
				save();
				yield "Mob spawning " + onOff(enabled) + ".";
			}
			case "blockbreaking", "breaking" -> {
				blockBreakingAllowed = enabled;
				save();
				yield "Block breaking " + onOff(enabled) + ".";
			}
			case "keepitems", "items" -> {
				keepItems = enabled;
				save();
				yield "Keep Items " + onOff(enabled) + " for the next match.";
			}
			default -> "Unknown stadium setting.";
		};
	}

	/**
	 * Reads the current value and flips it. Unknown names fall to false in the switch and are then
	 * rejected by the explicit name check, so they never reach setSetting.
	 */
	public ActionResult toggleControlSetting(ServerPlayer player, String setting) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners and admins only.");
		boolean currentValue = switch (setting.toLowerCase(Locale.ROOT)) {
			case "access", "open" -> stadiumOpen;
			case "border" -> borderVisible;
			case "mobspawning", "mobs" -> mobSpawningAllowed;
			case "blockbreaking", "breaking" -> blockBreakingAllowed;
			case "keepitems", "items" -> keepItems;
			default -> false;
		};
		if (!setting.equalsIgnoreCase("access") && !setting.equalsIgnoreCase("open")
			&& !setting.equalsIgnoreCase("border") && !setting.equalsIgnoreCase("mobspawning")
			&& !setting.equalsIgnoreCase("mobs") && !setting.equalsIgnoreCase("blockbreaking")
			&& !setting.equalsIgnoreCase("breaking") && !setting.equalsIgnoreCase("keepitems")
			&& !setting.equalsIgnoreCase("items")) {
			return new ActionResult(false, "Unknown stadium setting.");
		}
		return new ActionResult(true, setSetting(setting, !currentValue));
	}

	public ActionResult selectDuelSize(ServerPlayer player, int size) {
		if (!canManageStadium(player))
			return new ActionResult(false, "Stadium owners and admins only.");
		if (size < 1 || size > MAX_TEAM_SIZE)
			return new ActionResult(false, "Stadium duels support 1v1 through 4v4.");
		selectedDuelSize = size;
		save();
		return new ActionResult(true, size + "v" + size + " is now the selected duel size.");
	}

	public boolean borderVisible() {
		return borderVisible;
	}

	public boolean mobSpawningAllowed() {
		return mobSpawningAllowed;
	}

	public boolean blockBreakingAllowed() {
		return blockBreakingAllowed;
	}

	public boolean keepItems() {
		return keepItems;
	}

	public int selectedDuelSize() {
		return selectedDuelSize;
	}

	/**
	 * The recovery count leaves out records that belong to the running match.
	 */
	public String status() {
		String claimText = claim == null ? "not set" : boundsText(claim);
		String battleText = battleZone == null ? "not set" : boundsText(battleZone);
		String matchText = activeMatch == null ? "none" : activeMatch.size + "v" + activeMatch.size
			+ " " + activeMatch.phase.name().toLowerCase(Locale.ROOT);
		return "Stadium claim: " + claimText
			+ " | Battle zone: " + battleText
			+ " | Access: " + (stadiumOpen ? "open" : "closed")
			+ " | Queue: " + queues.get(Side.RED).size() + " red, "
			+ queues.get(Side.BLUE).size() + " blue"
			+ " | Match: " + matchText
			+ " | Borders: " + onOff(borderVisible)
			+ " | Mob spawning: " + onOff(mobSpawningAllowed)
			+ " | Block breaking: " + onOff(blockBreakingAllowed)
			+ " | Keep items: " + onOff(keepItems)
			+ " | Duel size: " + selectedDuelSize + "v" + selectedDuelSize
			+ " | Gates: " + gates.size()
			+ " | Trusted players: " + trustedPlayers.size()
			+ " | Control block: " + (controlBlock == null ? "not placed" : controlBlock.coordinates())
			+ " | Recovery records: " + sessions.values().stream()
			.filter(session -> !isSessionInLiveMatch(session)).count() + ".";
	}

	/**
	 * Checks run in order: stadium open, no running match, no pending recovery, alive in Survival
	 * or Adventure, claim and zone set, locker button set, and player within 6.5 blocks of that
	 * button. Using the same side's button again leaves the queue. Using the other side's button
	 * switches sides, but only if the target queue has room.
	 */
	public String joinQueue(ServerPlayer player, Side side) {
		if (!stadiumOpen)
			return "The stadium is currently closed.";
		if (activeMatch != null)
			return "A stadium match is already running.";
		if (sessions.containsKey(player.getUUID()))
			return "Inventory recovery pending. Rejoin before a match.";
		if (!player.isAlive() || player.isSpectator() || player.isCreative())
			return "Must be alive in Survival or Adventure.";
		if (claim == null || battleZone == null)
			return "Set claim and battle zone first.";
		var lockerButton = buttons.get(side == Side.RED ? ButtonRole.RED : ButtonRole.BLUE);
		if (lockerButton == null)
			return "The " + side.label() + " locker button has not been set.";
		if (!lockerButton.near(player, 6.5D))
			return "Use the button inside the " + side.label() + " locker room to join that side.";
		var target = queues.get(side);
		var currentSide = queuedSide(player.getUUID());
		if (currentSide == side) {
			target.remove(player.getUUID());
			return "You left the " + side.label() + " queue.";
		}
		if (target.size() >= MAX_TEAM_SIZE)
			return "The " + side.label() + " queue is full.";
		if (currentSide != null)
			queues.get(currentSide).remove(player.getUUID());
		target.add(player.getUUID());
		broadcastStadium(Component.literal(player.getName().getString() + " joined the "
			+ side.label() + " side. Red " + queues.get(Side.RED).size()
			+ " | Blue " + queues.get(Side.BLUE).size() + ".")
			.withStyle(side.color()));
		return "You joined the " + side.label() + " queue.";
	}

	/**
	 * Leaving the queue comes first. A live fighter forfeits through knockOut instead.
	 */
	public String leave(ServerPlayer player) {
		var queued = queuedSide(player.getUUID());
		if (queued != null) {
			queues.get(queued).remove(player.getUUID());
			return "Queue left.";
		}
		if (isLiveFighter(player.getUUID())) {
			// Read before knockOut, because knockOut can end the match and clear activeMatch.
			boolean restoreInventory = activeMatch != null && activeMatch.keepItems;
			if (!knockOut(player, "forfeited"))
				return "Forfeit failed. Try again.";
			return restoreInventory ? "Match forfeited. Inventory returned." : "Match forfeited. Items dropped.";
		}
		return "Not queued.";
	}

	/**
	 * Starts the countdown for the first online players in each queue. The start is refused before
	 * anything changes if any chosen fighter is outside the battle zone or still has a recovery
	 * record.
	 */
	public String startQueuedMatch(int size) {
		if (!stadiumOpen)
			return "Open the stadium before starting a match.";
		if (size < 1 || size > MAX_TEAM_SIZE)
			return "Stadium matches support 1v1 through 4v4.";
		if (activeMatch != null)
			return "A stadium match is already running.";
		if (!readyForMatches())
			return "Set claim, battle zone and both locker points.";
		var red = queuedPlayers(Side.RED, size);
		var blue = queuedPlayers(Side.BLUE, size);
		// Queued offline players are skipped by queuedPlayers, so a queue can hold enough entries
		// and still fail this check.
		if (red.size() < size || blue.size() < size)
			return "This match needs " + size + " online players on each side.";
		var fighters = new ArrayList<ServerPlayer>();
		fighters.addAll(red);
		fighters.addAll(blue);
		for (var fighter : fighters) {
			if (!battleZone.containsColumn(fighter.level(), fighter.blockPosition()))
				return fighter.getName().getString() + " must enter the battle zone first.";
			if (sessions.containsKey(fighter.getUUID()))
				return fighter.getName().getString() + " has pending inventory recovery.";
		}
		var matchId = UUID.randomUUID();
		var sides = new LinkedHashMap<UUID, Side>();
		for (var fighter : red)
			sides.put(fighter.getUUID(), Side.RED);
		for (var fighter : blue)
			sides.put(fighter.getUUID(), Side.BLUE);
		var match = new ActiveMatch(matchId, size, sides, server.getTickCount() + MATCH_COUNTDOWN_TICKS, keepItems);
		fighters.forEach(fighter -> match.names.put(fighter.getUUID(), fighter.getName().getString()));
		// A pending follow-up from the previous match has to finish before the new match is
		// active. tick only completes it while no match is running, and it clears the baseline
		// captured next.
		completeCleanupFollowup();
		activeMatch = match;
		// The baseline is captured after the match is set, and it records the water and cobwebs
		// that cleanup will later leave in place.
		captureCleanupBaseline();
		// Snapshots are taken with open containers closed, so the inventory being copied is the
		// one that will be restored.
		if (match.keepItems) {
			for (var fighter : fighters) {
				fighter.closeContainer();
				var side = sides.get(fighter.getUUID());
				sessions.put(fighter.getUUID(), new FighterSession(
					fighter.getUUID(), fighter.getName().getString(), matchId, side,
					PlayerSnapshot.capture(fighter)
				));
			}
		}
		// The snapshots and the match must reach the file before any fighter is changed. If the
		// save fails, sessions, match and baseline are rolled back, and fighters keep their queue
		// spots.
		if (!save()) {
			for (var fighter : fighters)
				sessions.remove(fighter.getUUID());
			activeMatch = null;
			baselineWater.clear();
			baselineCobweb.clear();
			cleanupBaselineCaptured = false;
			return match.keepItems
				? "Match not started. Inventory save failed."
				: "Match not started. Stadium save failed.";
		}
		// Only after a successful save are fighters removed from the queues, healed, registered
		// with the totem fight handling and shown the boss bar.
		for (var fighter : fighters) {
			queues.get(sides.get(fighter.getUUID())).remove(fighter.getUUID());
			prepareFighter(fighter);
			CombatTagManager.beginStadiumTotemFight(fighter);
			match.bar.addPlayer(fighter);
		}
		match.bar.setVisible(true);
		broadcastStadium(Component.literal(size + "v" + size + " stadium match begins in 10 seconds.")
			.withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
		broadcastStadium(Component.literal(match.keepItems
				? "Keep Items on. Inventories return."
				: "Keep Items off. Items drop on defeat.")
			.withStyle(match.keepItems ? ChatFormatting.GREEN : ChatFormatting.RED));
		return size + "v" + size + " match countdown started.";
	}

	/**
	 * Uses the shorter queue's length, capped at 4. For example, 3 red and 5 blue queued gives a
	 * 3v3. Offline entries still count here, and startQueuedMatch then checks who is online.
	 */
	public String startLargestQueuedMatch() {
		int size = Math.min(queues.get(Side.RED).size(), queues.get(Side.BLUE).size());
		return size <= 0 ? "Both sides need a fighter." : startQueuedMatch(Math.min(MAX_TEAM_SIZE, size));
	}

	public String cancelMatch() {
		if (activeMatch == null)
			return "No active match.";
		// Read before finishMatch clears the match.
		boolean restoreInventories = activeMatch.keepItems;
		return finishMatch(null, "The stadium match was cancelled.")
			? restoreInventories ? "Match cancelled. Inventories returned." : "Match cancelled. Inventories unchanged."
			: restoreInventories
			? "Match not cancelled. Inventory save failed."
			: "Match not cancelled. Stadium save failed.";
	}

	/**
	 * A 20-tick cooldown keeps a second press within a second from running another full arena
	 * scan.
	 */
	public String cleanupCommand(ServerPlayer player) {
		if (!canManageStadium(player))
			return "Stadium owners only.";
		if (lastCleanupTick != Long.MIN_VALUE
			&& server.getTickCount() - lastCleanupTick < 20)
			return "Stadium already cleared.";
		cleanupArena(true);
		return "Stadium Cleared";
	}

	/**
	 * Opens the repair menu only when canUseRepairStation passes. Otherwise it returns the
	 * matching refusal text.
	 */
	public String repairPlayer(ServerPlayer player) {
		if (!canUseRepairStation(player))
			return repairStationUnavailableMessage(player);
		player.openMenu(new SimpleMenuProvider(
			(containerId, playerInventory, owner) ->
				new StadiumRepairMenu(containerId, playerInventory, player),
			Component.literal("Stadium Repair Station")));
		return "Repair station opened.";
	}

	/**
	 * Needs a configured repair point within 6.5 blocks of the player, and the player must not be
	 * fighting.
	 */
	public boolean canUseRepairStation(ServerPlayer player) {
		var repairButton = buttons.get(ButtonRole.REPAIR);
		return !isLiveFighter(player.getUUID())
			&& repairButton != null
			&& repairButton.near(player, 6.5D);
	}

	/**
	 * Sums the damage of every damaged item in the inventory, then converts it to coins with a
	 * minimum of 1 and a maximum of 20. For example, 10 damage costs 1, 300 costs 2, and 4000
	 * would cost 27 and is capped at 20. With nothing damaged, the cost is 0.
	 */
	public double repairCost(ServerPlayer player) {
		int missingDurability = 0;
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			var stack = player.getInventory().getItem(slot);
			if (stack.isDamageableItem() && stack.isDamaged())
				missingDurability += stack.getDamageValue();
		}
		return missingDurability <= 0
			? 0.0D
			: Math.min(MAX_REPAIR_COST, Math.max(1.0D, Math.ceil(missingDurability / REPAIR_POINTS_PER_COIN)));
	}

	/**
	 * Coins are removed first. Items are repaired only when the removal succeeds, and the amount
	 * paid is shared between the owners.
	 */
	public ActionResult repairAll(ServerPlayer player) {
		if (!canUseRepairStation(player))
			return new ActionResult(false, repairStationUnavailableMessage(player));
		double cost = repairCost(player);
		if (cost <= 0.0D)
			return new ActionResult(false, "Your equipment is already fully repaired.");
		if (!ThoriumEconomyManager.removeCoins(player, cost))
			return new ActionResult(false, "You need " + ThoriumEconomyManager.formatCoins(cost)
				+ " Coins to repair equipment.");
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			var stack = player.getInventory().getItem(slot);
			if (stack.isDamageableItem() && stack.isDamaged())
				stack.setDamageValue(0);
		}
		player.getInventory().setChanged();
		creditStadiumIncome(cost);
		return new ActionResult(true, "All damaged equipment was repaired for "
			+ ThoriumEconomyManager.formatCoins(cost) + " Thorium Coins.");
	}

	/**
	 * Checks in order: balance, inventory space, coin removal, then delivery. If the stack still
	 * cannot be added after payment, the coins are refunded and the owners are not credited.
	 */
	public ActionResult buyRepairSupply(ServerPlayer player, RepairSupply supply) {
		if (!canUseRepairStation(player))
			return new ActionResult(false, repairStationUnavailableMessage(player));
		double price = supply.price();
		var stack = supply.stack();
		if (!ThoriumEconomyManager.hasCoins(player, price)) {
			double missing = Math.max(0.0D, price - ThoriumEconomyManager.getCoins(player));
			return new ActionResult(false, "You need " + ThoriumEconomyManager.formatCoins(missing)
				+ " more Thorium Coins for that.");
		}
		if (!canReceive(player.getInventory(), stack))
			return new ActionResult(false, "Inventory full.");
		if (!ThoriumEconomyManager.removeCoins(player, price))
			return new ActionResult(false, "Balance changed. Try again.");
		// A copy is added, because add can shrink the stack passed to it.
		var delivery = stack.copy();
		if (!player.getInventory().add(delivery)) {
			ThoriumEconomyManager.addCoins(player, price);
			return new ActionResult(false, "Inventory full. Coins refunded.");
		}
		creditStadiumIncome(price);
		return new ActionResult(true, "Bought " + supply.displayName()
			+ " for " + ThoriumEconomyManager.formatCoins(price) + " Thorium Coins.");
	}

	private String repairStationUnavailableMessage(ServerPlayer player) {
		if (isLiveFighter(player.getUUID()))
			return "Repair station locked during your match.";
		if (!buttons.containsKey(ButtonRole.REPAIR))
			return "Repair station not set.";
		return "Use the stadium repair station.";
	}

	/**
	 * Splits the amount evenly between the two owner accounts. For example, 5 coins gives 2.5 to
	 * each.
	 */
	private void creditStadiumIncome(double amount) {
		double share = amount / 2.0D;
		ThoriumEconomyManager.addCoins(server, STADIUM_OWNER_ONE, share);
		ThoriumEconomyManager.addCoins(server, STADIUM_OWNER_TWO, share);
	}

	/**
	 * Attacks where neither player is in the claim get NORMAL. Otherwise PvP is blocked unless the
	 * match is in the active phase, both players are non-eliminated fighters on different sides,
	 * and both stand in battle zone columns.
	 */
	public PvpRule pvpRule(ServerPlayer attacker, ServerPlayer victim) {
		if (claim == null)
			return PvpRule.NORMAL;
		boolean attackerInside = claim.contains(attacker.level(), attacker.blockPosition());
		boolean victimInside = claim.contains(victim.level(), victim.blockPosition());
		if (!attackerInside && !victimInside)
			return PvpRule.NORMAL;
		if (activeMatch == null || activeMatch.phase != MatchPhase.ACTIVE || battleZone == null)
			return PvpRule.BLOCK;
		var attackerSide = activeMatch.sides.get(attacker.getUUID());
		var victimSide = activeMatch.sides.get(victim.getUUID());
		if (attackerSide == null || victimSide == null
			|| activeMatch.eliminated.contains(attacker.getUUID())
			|| activeMatch.eliminated.contains(victim.getUUID())
			|| !battleZone.containsColumn(attacker.level(), attacker.blockPosition())
			|| !battleZone.containsColumn(victim.level(), victim.blockPosition())) {
			return PvpRule.BLOCK;
		}
		return attackerSide == victimSide ? PvpRule.BLOCK : PvpRule.ALLOW;
	}

	public String pvpBlockedMessage() {
		return activeMatch != null && activeMatch.phase == MatchPhase.COUNTDOWN
			? "Stadium PvP begins when the countdown ends."
			: "PvP: opposing fighters in an active battle zone.";
	}

	/**
	 * Stadium controls never break in explosions. Inside the claim, explosions are blocked while
	 * block breaking is off or any match is running.
	 */
	public boolean blocksExplosion(ServerLevel level, BlockPos pos, @Nullable Entity source) {
		if (isCustomStadiumControl(level.getBlockState(pos)))
			return true;
		return claim != null && claim.contains(level, pos)
			&& (!blockBreakingAllowed || activeMatch != null);
	}

	/**
	 * Live fighters may use only water buckets, empty buckets and cobwebs, and only on targets in
	 * the battle zone columns.
	 */
	public boolean allowsBattleTerrainUse(ServerPlayer player, UseOnContext context) {
		if (!isLiveFighter(player.getUUID()) || battleZone == null)
			return false;
		var stack = context.getItemInHand();
		if (!stack.is(Items.WATER_BUCKET) && !stack.is(Items.BUCKET) && !stack.is(Items.COBWEB))
			return false;
		var clicked = context.getClickedPos();
		var target = clicked.relative(context.getClickedFace());
		// Empty buckets pick up at the clicked block; placed items land on the adjacent block.
		return stack.is(Items.BUCKET)
			? battleZone.containsColumn(context.getLevel(), clicked)
			: battleZone.containsColumn(context.getLevel(), target);
	}

	/**
	 * The max edges get +1 because the bounds are inclusive block coordinates and the border view
	 * uses the far edge. A zone from x 0 to 9 is drawn from 0 to 10. The battle zone border is
	 * marked active only while a match exists.
	 */
	public List<ClaimBordersS2CPayload.ClaimBorderView> borderViews(String dimension) {
		if (!borderVisible || claim == null || !claim.dimension().equals(dimension))
			return List.of();
		var views = new ArrayList<ClaimBordersS2CPayload.ClaimBorderView>();
		views.add(ClaimBordersS2CPayload.ClaimBorderView.bounds(
			"Stadium", "gold", true,
			claim.minX(), claim.minZ(), claim.maxX() + 1, claim.maxZ() + 1, claim.dimension()
		));
		if (battleZone != null) {
			views.add(ClaimBordersS2CPayload.ClaimBorderView.bounds(
				"Battle Zone", "red", activeMatch != null,
				battleZone.minX(), battleZone.minZ(),
				battleZone.maxX() + 1, battleZone.maxZ() + 1, battleZone.dimension()
			));
		}
		return views;
	}

	/**
	 * True for a live fighter on the manager's own server. The same test also guards economy use
	 * and the discarding of dropped items.
	 */
	public static boolean blocksMatchItemDrop(ServerPlayer player) {
		var manager = current;
		return manager != null
			&& manager.server == player.level().getServer()
			&& manager.isLiveFighter(player.getUUID());
	}

	/**
	 * Only live fighters are limited.
	 */
	public static boolean blocksMatchContainerClick(ServerPlayer player, int slot) {
		var manager = current;
		if (manager == null || manager.server != player.level().getServer()
			|| !manager.isLiveFighter(player.getUUID()))
			return false;
		// Outside the player's own inventory everything is locked; inside it, the crafting slots (0-4) are.
		return player.containerMenu != player.inventoryMenu || slot < 0 || slot <= 4;
	}

	public static boolean blocksEconomy(ServerPlayer player) {
		return blocksMatchItemDrop(player);
	}

	/**
	 * Items whose thrower is a live fighter are to be discarded.
	 */
	public static boolean shouldDiscardMatchItem(ItemEntity itemEntity) {
		var owner = itemEntity.getOwner();
		return owner instanceof ServerPlayer player && blocksMatchItemDrop(player);
	}

	/**
	 * Returns true when the projectile was discarded. A live fighter's projectile is tagged and
	 * kept only inside the claim. A tagged projectile is discarded anywhere once its owner is no
	 * longer a live fighter.
	 */
	public static boolean tickMatchProjectile(Projectile projectile) {
		var manager = current;
		if (!(projectile.level() instanceof ServerLevel level)
			|| manager == null || manager.server != level.getServer())
			return false;
		var owner = projectile.getOwner();
		if (owner instanceof ServerPlayer player && manager.isLiveFighter(player.getUUID())) {
			projectile.addTag(MATCH_PROJECTILE_TAG);
			if (manager.claim != null && manager.claim.contains(level, projectile.blockPosition()))
				return false;
			projectile.discard();
			return true;
		}
		if (projectile.entityTags().contains(MATCH_PROJECTILE_TAG)) {
			projectile.discard();
			return true;
		}
		return false;
	}

	/**
	 * Ignores changes from levels of other servers or from levels without a server.
	 */
	public static void beforeBlockChange(Level level, BlockPos pos, BlockState newState) {
		var manager = current;
		if (manager == null || level.getServer() == null
			|| manager.server != level.getServer())
			return;
		manager.recordBlockChange(level, pos, newState);
	}

	/**
	 * Every 20 ticks, links to broken controls, claim blocks and gates are dropped. Every 100
	 * ticks, holograms are repaired. A pending recovery cleanup waits until a battle zone exists.
	 */
	private void tick() {
		if (server.getTickCount() % 20 == 0) {
			clearMissingControlBlock();
			clearMissingButtons();
			syncGates();
		}
		if (server.getTickCount() % 100 == 0)
			syncButtonHolograms();
		if (recoveryCleanupPending && battleZone != null) {
			cleanupArena(true);
			recoveryCleanupPending = false;
			save();
		}
		// The delayed second cleanup pass runs only while no match is active.
		if (activeMatch == null && cleanupFollowupAtTick != Long.MIN_VALUE
			&& server.getTickCount() >= cleanupFollowupAtTick)
			completeCleanupFollowup();
		removeOfflineQueuePlayers();
		if (activeMatch == null)
			return;
		if (activeMatch.phase == MatchPhase.COUNTDOWN) {
			// Progress is remaining / 200. For example, 100 ticks left fills half the bar.
			long remaining = Math.max(0L, activeMatch.countdownEndsAtTick - server.getTickCount());
			long seconds = (remaining + 19L) / 20L;
			activeMatch.bar.setName(Component.literal("Stadium match starts in " + seconds + " seconds"));
			activeMatch.bar.setProgress(Math.max(0.0F, Math.min(1.0F, remaining / (float) MATCH_COUNTDOWN_TICKS)));
			if (remaining <= 0L)
				beginFight();
			return;
		}
		// Offline fighters are skipped. Their leave event already knocked them out.
		for (var playerId : activeMatch.sides.keySet()) {
			if (activeMatch.eliminated.contains(playerId))
				continue;
			var player = server.getPlayerList().getPlayer(playerId);
			if (player == null)
				continue;
			if (battleZone.containsColumn(player.level(), player.blockPosition())) {
				activeMatch.outsideTicks.remove(playerId);
				continue;
			}
			// Counts consecutive ticks outside. The count is removed whenever the player is back
			// inside, so brief exits do not add up.
			int outsideTicks = activeMatch.outsideTicks.merge(playerId, 1, Integer::sum);
			if (outsideTicks == 1)
				player.sendSystemMessage(Component.literal("Return to the battle zone within 3 seconds.")
					.withStyle(ChatFormatting.RED), true);
			if (outsideTicks >= OUTSIDE_GRACE_TICKS) {
				// The loop stops after a knockout, because knockOut can end the match and clear
				// activeMatch, and later iterations would read it.
				knockOut(player, "left the battle zone");
				break;
			}
		}
	}

	/**
	 * If any remaining fighter is offline or outside the battle zone when the countdown ends, the
	 * whole match is cancelled instead of started.
	 */
	private void beginFight() {
		if (activeMatch == null || battleZone == null)
			return;
		for (var playerId : activeMatch.sides.keySet()) {
			if (activeMatch.eliminated.contains(playerId))
				continue;
			var player = server.getPlayerList().getPlayer(playerId);
			if (player == null || !battleZone.containsColumn(player.level(), player.blockPosition())) {
				finishMatch(null, "Match cancelled. Fighter left before the bell.");
				return;
			}
		}
		activeMatch.phase = MatchPhase.ACTIVE;
		activeMatch.bar.setName(Component.literal("Stadium match in progress"));
		activeMatch.bar.setProgress(1.0F);
		for (var playerId : activeMatch.sides.keySet()) {
			var player = server.getPlayerList().getPlayer(playerId);
			if (player != null) {
				playSound(player, SoundEvents.ENDER_DRAGON_GROWL, 0.7F, 1.15F);
				player.sendSystemMessage(Component.literal("Fight!")
					.withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
			}
		}
		broadcastStadium(Component.literal("The stadium match is now live.").withStyle(ChatFormatting.GOLD));
	}

	/**
	 * Returns false when the player is not a live fighter, or when the Keep Items restore fails.
	 * In that case the player is healed to full, stays in the match, and the outside counter
	 * restarts. On success the player is sent to their side's exit, and the match ends once a side
	 * has nobody left.
	 */
	private boolean knockOut(ServerPlayer player, String reason) {
		var match = activeMatch;
		var playerId = player.getUUID();
		if (match == null || !match.sides.containsKey(playerId) || match.eliminated.contains(playerId))
			return false;
		var side = match.sides.get(playerId);
		// With Keep Items, the snapshot is restored only if the record belongs to this match and
		// its removal saves. Without it, items drop where the player stands and the player is
		// healed.
		if (match.keepItems) {
			var session = sessions.get(playerId);
			if (session == null || !session.matchId.equals(match.id)
				|| !restoreOne(player, session, true)) {
				player.setHealth(player.getMaxHealth());
				match.outsideTicks.remove(playerId);
				player.sendSystemMessage(Component.literal("Knockout paused. Safety save failed.")
					.withStyle(ChatFormatting.RED));
				return false;
			}
			match.eliminated.add(playerId);
		} else {
			match.eliminated.add(playerId);
			dropInventory(player);
			prepareFighter(player);
		}
		match.bar.removePlayer(player);
		teleportToExit(player, side);
		broadcastStadium(Component.literal(player.getName().getString() + " " + reason + ".")
			.withStyle(side.color()));
		boolean redAlive = sideAlive(Side.RED);
		boolean blueAlive = sideAlive(Side.BLUE);
		if (!redAlive || !blueAlive) {
			var winner = redAlive == blueAlive ? null : redAlive ? Side.RED : Side.BLUE;
			String message = winner == null
				? "The stadium match ended in a draw."
				: winner.label() + " side won the stadium match.";
			finishMatch(winner, message);
		}
		return true;
	}

	/**
	 * Returns false and leaves the match running if saving the removal of recovery records fails.
	 * Online fighters of this match get their snapshots back. Offline fighters keep their records,
	 * and restoreRecoveredPlayer restores them on join, since the match ID is no longer active by
	 * then.
	 */
	private boolean finishMatch(@Nullable Side winner, String message) {
		var match = activeMatch;
		if (match == null)
			return true;
		var remaining = sessions.values().stream()
			.filter(session -> session.matchId.equals(match.id)).toList();
		var available = remaining.stream()
			.filter(session -> server.getPlayerList().getPlayer(session.playerId) != null).toList();
		for (var session : available)
			sessions.remove(session.playerId);
		if (!save()) {
			for (var session : available)
				sessions.put(session.playerId, session);
			return false;
		}
		for (var session : available) {
			var player = server.getPlayerList().getPlayer(session.playerId);
			if (player != null) {
				restoreSnapshot(player, session.snapshot);
				teleportToExit(player, session.side);
			}
		}
		// Without Keep Items, surviving fighters are healed and sent out. Eliminated ones were
		// already handled in knockOut.
		if (!match.keepItems) {
			for (var entry : match.sides.entrySet()) {
				if (match.eliminated.contains(entry.getKey()))
					continue;
				var player = server.getPlayerList().getPlayer(entry.getKey());
				if (player != null) {
					prepareFighter(player);
					teleportToExit(player, entry.getValue());
				}
			}
		}
		match.bar.removeAllPlayers();
		match.bar.setVisible(false);
		lastScore = matchScore(match, winner == null
			? "MATCH ENDED"
			: winner.label().toUpperCase(Locale.ROOT) + " WINS");
		// A winner stays on the screens for 300 ticks, which is 15 seconds. A draw shows no winner
		// screen.
		winnerScreenUntilTick = winner == null ? Long.MIN_VALUE : server.getTickCount() + 300L;
		activeMatch = null;
		// Loot and experience orbs are removed only for Keep Items matches. In matches where items
		// drop on defeat, they stay in the arena to be collected.
		cleanupArena(true, match.keepItems);
		save();
		broadcastStadium(Component.literal(message)
			.withStyle(winner == null ? ChatFormatting.YELLOW : winner.color(), ChatFormatting.BOLD));
		broadcastStadium(Component.literal("Stadium Cleared").withStyle(ChatFormatting.GRAY));
		return true;
	}

	/**
	 * Acts only if the player's current record is this exact object. The removal is saved before
	 * the snapshot is applied, so a reloaded file cannot give the same items back a second time.
	 * If that save fails, the record is put back and nothing is applied.
	 */
	private boolean restoreOne(ServerPlayer player, FighterSession expected, boolean notify) {
		var currentSession = sessions.get(player.getUUID());
		if (currentSession != expected)
			return false;
		sessions.remove(player.getUUID());
		if (!save()) {
			sessions.put(player.getUUID(), expected);
			return false;
		}
		restoreSnapshot(player, expected.snapshot);
		if (notify)
			player.sendSystemMessage(Component.literal("Inventory returned. Recovery complete.")
				.withStyle(ChatFormatting.GREEN));
		return true;
	}

	/**
	 * Records of the running match are left alone, so a fighter who rejoins mid-match keeps their
	 * snapshot until the match ends.
	 */
	private void restoreRecoveredPlayer(ServerPlayer player) {
		var session = sessions.get(player.getUUID());
		if (session == null || isSessionInLiveMatch(session))
			return;
		if (restoreOne(player, session, false)) {
			teleportToExit(player, session.side);
			player.sendSystemMessage(Component.literal("Interrupted match inventory restored.")
				.withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
		} else {
			player.sendSystemMessage(Component.literal("Items safe. Recovery save failed. Contact an admin.")
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
		}
	}

	/**
	 * A fighter who disconnects forfeits right away.
	 */
	private void handleLeave(ServerPlayer player) {
		queues.values().forEach(queue -> queue.remove(player.getUUID()));
		if (isLiveFighter(player.getUUID()))
			knockOut(player, "left the server and forfeited");
	}

	private void restoreForShutdown() {
		if (activeMatch == null)
			return;
		finishMatch(null, "Match ended. Server stopping.");
	}

	/**
	 * The stack held on the cursor is dropped first, then every inventory slot is emptied and
	 * dropped.
	 */
	private static void dropInventory(ServerPlayer player) {
		var carried = player.containerMenu.getCarried();
		if (!carried.isEmpty()) {
			player.containerMenu.setCarried(ItemStack.EMPTY);
			player.drop(carried, true, false);
		}
		var inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			var stack = inventory.removeItemNoUpdate(slot);
			if (!stack.isEmpty())
				player.drop(stack, true, false);
		}
		inventory.setChanged();
	}

	/**
	 * Resets health, food, effects, fire and fall distance, and clears the combat tag. It does not
	 * touch items.
	 */
	private void prepareFighter(ServerPlayer player) {
		player.closeContainer();
		player.containerMenu.setCarried(ItemStack.EMPTY);
		player.setHealth(player.getMaxHealth());
		player.setAbsorptionAmount(0.0F);
		player.getFoodData().setFoodLevel(20);
		player.getFoodData().setSaturation(20.0F);
		player.removeAllEffects();
		player.clearFire();
		player.fallDistance = 0.0D;
		CombatTagManager.clear(player);
	}

	/**
	 * The inventory is cleared and then filled from copies of the snapshot. If the snapshot and
	 * the inventory differ in size, only the shorter length is used. Health is kept between 1 and
	 * the current maximum, so a snapshot health of 0.5 comes back as 1.
	 */
	private void restoreSnapshot(ServerPlayer player, PlayerSnapshot snapshot) {
		player.closeContainer();
		player.containerMenu.setCarried(ItemStack.EMPTY);
		var inventory = player.getInventory();
		inventory.clearContent();
		for (int slot = 0; slot < Math.min(inventory.getContainerSize(), snapshot.items.size()); slot++)
			inventory.setItem(slot, snapshot.items.get(slot).copy());
		inventory.setChanged();
		inventory.setSelectedSlot(Math.clamp(snapshot.selectedSlot, 0, Inventory.getSelectionSize() - 1));
		player.experienceLevel = snapshot.experienceLevel;
		player.experienceProgress = snapshot.experienceProgress;
		player.totalExperience = snapshot.totalExperience;
		player.getFoodData().setFoodLevel(snapshot.foodLevel);
		player.getFoodData().setSaturation(snapshot.saturation);
		player.setAbsorptionAmount(Math.max(0.0F, snapshot.absorption));
		player.setHealth(Math.max(1.0F, Math.min(player.getMaxHealth(), snapshot.health)));
		player.removeAllEffects();
		for (var effect : snapshot.effects)
			player.addEffect(new MobEffectInstance(effect));
		player.clearFire();
		player.fallDistance = 0.0D;
		CombatTagManager.clear(player);
	}

	/**
	 * Does nothing if the side has no exit or the exit's dimension is not loaded.
	 */
	private void teleportToExit(ServerPlayer player, Side side) {
		var exit = exits.get(side);
		if (exit == null)
			return;
		var level = levelFor(exit.dimension);
		if (level == null)
			return;
		player.teleportTo(level, exit.x, exit.y, exit.z, Set.of(),
			exit.yaw, exit.pitch, true);
	}

	/**
	 * A side is alive while any of its fighters is not eliminated.
	 */
	private boolean sideAlive(Side side) {
		return activeMatch != null && activeMatch.sides.entrySet().stream()
			.anyMatch(entry -> entry.getValue() == side
				&& !activeMatch.eliminated.contains(entry.getKey()));
	}

	private boolean isLiveFighter(UUID playerId) {
		return activeMatch != null && activeMatch.sides.containsKey(playerId)
			&& !activeMatch.eliminated.contains(playerId);
	}

	private boolean isSessionInLiveMatch(FighterSession session) {
		return activeMatch != null && session.matchId.equals(activeMatch.id);
	}

	// Remembers the original state of battle zone blocks that turn into or out of water/cobweb, so cleanup can undo it.
	private void recordBlockChange(Level level, BlockPos pos, BlockState newState) {
		if (restoringBlocks || battleZone == null
			|| !battleZone.dimension().equals(level.dimension().identifier().toString()))
			return;
		var oldState = level.getBlockState(pos);
		// Any block with a fluid counts too, so waterlogging a block is logged as well.
		boolean temporaryChange = isTemporaryState(oldState) || isTemporaryState(newState);
		if (!temporaryChange || oldState.equals(newState))
			return;
		if (!battleZone.contains(level, pos))
			return;
		// putIfAbsent keeps the state from before the first change, so later changes at the same
		// spot cannot overwrite the true original.
		changedBlocks.putIfAbsent(new BlockKey(
			level.dimension().identifier().toString(),
			pos.asLong()
		), oldState);
	}

	/**
	 * Cleanup that also removes dropped loot.
	 */
	private CleanupResult cleanupArena(boolean restoreBlocks) {
		return cleanupArena(restoreBlocks, true);
	}

	/**
	 * Returns zero counts if there is no battle zone or its level is not loaded. Restoring blocks
	 * also schedules the follow-up pass 40 ticks later.
	 */
	private CleanupResult cleanupArena(boolean restoreBlocks, boolean removeLoot) {
		if (battleZone == null)
			return new CleanupResult(0, 0);
		var level = levelFor(battleZone.dimension());
		if (level == null)
			return new CleanupResult(0, 0);
		int entities = discardEntities(level, battleZone, removeLoot);
		int blocks = restoreBlocks ? restoreArenaBlocks(level) : 0;
		if (restoreBlocks)
			cleanupFollowupAtTick = server.getTickCount() + CLEANUP_FOLLOWUP_TICKS;
		lastCleanupTick = server.getTickCount();
		return new CleanupResult(entities, blocks);
	}

	/**
	 * The first pass puts logged originals back. The second pass scans every block in the zone.
	 * Logging is switched off for the duration, and the finally block turns it back on even if a
	 * write throws.
	 */
	private int restoreArenaBlocks(ServerLevel level) {
		if (battleZone == null)
			return 0;
		var cleanupBounds = battleZone;
		int blocks = 0;
		restoringBlocks = true;
		try {
			// Iterates over a copy of the log entries.
			for (var entry : new ArrayList<>(changedBlocks.entrySet())) {
				if (!entry.getKey().dimension.equals(battleZone.dimension()))
					continue;
				var pos = BlockPos.of(entry.getKey().pos);
				if (!cleanupBounds.contains(pos))
					continue;
				if (!level.getBlockState(pos).equals(entry.getValue())
					&& level.setBlock(pos, entry.getValue(), Block.UPDATE_ALL))
					blocks++;
			}
			// Water and cobwebs that were not there when the match started are removed.
			for (var pos : BlockPos.betweenClosed(
				cleanupBounds.minX(), cleanupBounds.minY(), cleanupBounds.minZ(),
				cleanupBounds.maxX(), cleanupBounds.maxY(), cleanupBounds.maxZ()
			)) {
				var state = level.getBlockState(pos);
				long packed = pos.asLong();
				// When no baseline was captured, every water and cobweb block in the zone counts
				// as new and is removed.
				boolean removeCobweb = state.is(Blocks.COBWEB)
					&& (!cleanupBaselineCaptured || !baselineCobweb.contains(packed));
				boolean removeWater = state.is(Blocks.WATER)
					&& (!cleanupBaselineCaptured || !baselineWater.contains(packed));
				if ((removeCobweb || removeWater)
					&& level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL))
					blocks++;
			}
		} finally {
			restoringBlocks = false;
		}
		return blocks;
	}

	/**
	 * Runs the restore passes again, so water or cobweb that appeared between the two passes is
	 * removed too. The log and baselines are then discarded, and that is saved.
	 */
	private void completeCleanupFollowup() {
		if (cleanupFollowupAtTick == Long.MIN_VALUE)
			return;
		if (battleZone != null) {
			var level = levelFor(battleZone.dimension());
			if (level != null)
				restoreArenaBlocks(level);
		}
		cleanupFollowupAtTick = Long.MIN_VALUE;
		changedBlocks.clear();
		baselineWater.clear();
		baselineCobweb.clear();
		cleanupBaselineCaptured = false;
		save();
	}

	/**
	 * The bounding box narrows the search, and the exact contains check then decides. The set
	 * makes each entity count once. Item entities and experience orbs are included only when
	 * removeLoot is true.
	 */
	private int discardEntities(ServerLevel level, StadiumBounds bounds, boolean removeLoot) {
		var entities = new LinkedHashSet<Entity>();
		if (removeLoot) {
			entities.addAll(level.getEntitiesOfClass(ItemEntity.class, bounds.box(),
				entity -> bounds.contains(entity.getX(), entity.getY(), entity.getZ())));
			entities.addAll(level.getEntitiesOfClass(ExperienceOrb.class, bounds.box(),
				entity -> bounds.contains(entity.getX(), entity.getY(), entity.getZ())));
		}
		entities.addAll(level.getEntitiesOfClass(Projectile.class, bounds.box(),
			entity -> bounds.contains(entity.getX(), entity.getY(), entity.getZ())));
		entities.addAll(level.getEntitiesOfClass(AreaEffectCloud.class, bounds.box(),
			entity -> bounds.contains(entity.getX(), entity.getY(), entity.getZ())));
		entities.addAll(level.getEntitiesOfClass(PrimedTnt.class, bounds.box(),
			entity -> bounds.contains(entity.getX(), entity.getY(), entity.getZ())));
		entities.forEach(Entity::discard);
		return entities.size();
	}

	/**
	 * Marks the baseline as captured even when the zone or its level is missing. An empty baseline
	 * then lets cleanup remove all water and cobwebs.
	 */
	private void captureCleanupBaseline() {
		baselineWater.clear();
		baselineCobweb.clear();
		cleanupBaselineCaptured = true;
		if (battleZone == null)
			return;
		var level = levelFor(battleZone.dimension());
		if (level == null)
			return;
		var bounds = battleZone;
		for (var pos : BlockPos.betweenClosed(
			bounds.minX(), bounds.minY(), bounds.minZ(),
			bounds.maxX(), bounds.maxY(), bounds.maxZ()
		)) {
			var state = level.getBlockState(pos);
			if (state.is(Blocks.WATER))
				baselineWater.add(pos.asLong());
			if (state.is(Blocks.COBWEB))
				baselineCobweb.add(pos.asLong());
		}
	}

	private static boolean isTemporaryState(BlockState state) {
		return state.is(Blocks.WATER)
			|| state.is(Blocks.COBWEB)
			|| !state.getFluidState().isEmpty();
	}

	/**
	 * Returns true to cancel the break. Trusted players may break gates and screens. Other stadium
	 * controls and the Claim Block need a manager. Inside the claim, live fighters can break
	 * nothing. Other players need to be a manager, be trusted, or have block breaking enabled.
	 */
	private boolean blocksBreak(ServerPlayer player, Level level, BlockPos pos) {
		var state = level.getBlockState(pos);
		boolean gate = state.is(ModBlocks.STADIUM_GATE);
		boolean trustedGateBuilder = (gate || state.getBlock() instanceof StadiumScreenBlock)
			&& trustedPlayers.containsKey(player.getUUID());
		if ((state.is(ModBlocks.STADIUM_CLAIM_BLOCK)
			|| isCustomStadiumControl(state))
			&& !canManageStadium(player) && !trustedGateBuilder) {
			String message = gate
				? "Stadium owners, trusted players and admins only."
				: state.getBlock() instanceof StadiumScreenBlock
				? "Stadium owners, trusted players and admins only."
				: "Stadium owners and admins only.";
			player.sendSystemMessage(Component.literal(message)
				.withStyle(ChatFormatting.RED), true);
			return true;
		}
		if (claim == null || !claim.contains(level, pos))
			return false;
		if (isLiveFighter(player.getUUID())) {
			player.sendSystemMessage(Component.literal("Water and cobwebs only. No breaking arena blocks.")
				.withStyle(ChatFormatting.RED), true);
			return true;
		}
		if (!canManageStadium(player)
			&& !trustedPlayers.containsKey(player.getUUID())
			&& !blockBreakingAllowed) {
			player.sendSystemMessage(Component.literal("Block breaking is disabled here.")
				.withStyle(ChatFormatting.RED), true);
			return true;
		}
		return false;
	}

	/**
	 * Applies when either the clicked block or the one next to the clicked face lies in the claim,
	 * since placement lands on the neighbour. Items that do not change terrain are never stopped.
	 */
	private boolean blocksTerrainUse(ServerPlayer player, UseOnContext context) {
		if (claim == null)
			return false;
		var clicked = context.getClickedPos();
		var target = clicked.relative(context.getClickedFace());
		if (!claim.contains(context.getLevel(), clicked) && !claim.contains(context.getLevel(), target))
			return false;
		var stack = context.getItemInHand();
		if (!changesTerrain(stack))
			return false;
		if (isLiveFighter(player.getUUID())) {
			if (allowsBattleTerrainUse(player, context))
				return false;
			player.sendSystemMessage(Component.literal("Only water buckets and cobwebs during a match.")
				.withStyle(ChatFormatting.RED), true);
			return true;
		}
		if (canManageStadium(player)
			|| trustedPlayers.containsKey(player.getUUID())
			|| blockBreakingAllowed)
			return false;
		player.sendSystemMessage(Component.literal("Block placement is disabled here.")
			.withStyle(ChatFormatting.RED), true);
		return true;
	}

	/**
	 * Block items plus the buckets, fire sources and explosives that alter terrain when used on a
	 * block.
	 */
	private static boolean changesTerrain(ItemStack stack) {
		var item = stack.getItem();
		return item instanceof BlockItem
			|| item == Items.WATER_BUCKET
			|| item == Items.LAVA_BUCKET
			|| item == Items.POWDER_SNOW_BUCKET
			|| item == Items.BUCKET
			|| item == Items.FLINT_AND_STEEL
			|| item == Items.FIRE_CHARGE
			|| item == Items.END_CRYSTAL
			|| item == Items.TNT_MINECART;
	}

	/**
	 * The callback runs once per hand, and only the main hand is handled, so a single press acts
	 * once. Configured controls run their action. Live fighters cannot open any block that has a
	 * block entity.
	 */
	private static InteractionResult handleBlockUse(Player player, Level level,
													InteractionHand hand, BlockHitResult hit) {
		if (!(player instanceof ServerPlayer serverPlayer) || hand != InteractionHand.MAIN_HAND)
			return InteractionResult.PASS;
		var manager = get(serverPlayer.level().getServer());
		var role = manager.buttonAt(level, hit.getBlockPos());
		if (role != null) {
			String message = switch (role) {
				case RED -> manager.joinQueue(serverPlayer, Side.RED);
				case BLUE -> manager.joinQueue(serverPlayer, Side.BLUE);
				case START -> manager.startQueuedMatch(manager.selectedDuelSize);
				case CLEANUP -> manager.cleanupCommand(serverPlayer);
				case REPAIR -> manager.repairPlayer(serverPlayer);
			};
			serverPlayer.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.AQUA), true);
			return InteractionResult.SUCCESS_SERVER;
		}
		if (manager.isLiveFighter(serverPlayer.getUUID())
			&& level.getBlockEntity(hit.getBlockPos()) != null) {
			serverPlayer.sendSystemMessage(
				Component.literal("Storage and workstations locked during your match.")
					.withStyle(ChatFormatting.RED),
				true
			);
			return InteractionResult.FAIL;
		}
		return InteractionResult.PASS;
	}

	/**
	 * Returning null leaves normal item use alone. FAIL cancels it.
	 */
	private static @Nullable InteractionResult handleItemUseOn(UseOnContext context) {
		if (!(context.getPlayer() instanceof ServerPlayer player))
			return null;
		return get(player.level().getServer()).blocksTerrainUse(player, context)
			? InteractionResult.FAIL : null;
	}

	/**
	 * Non-persistent mobs inside the claim are discarded as they load while mob spawning is off.
	 * Persistent ones, such as named mobs, stay.
	 */
	private static void onEntityLoad(Entity entity, ServerLevel level) {
		var manager = get(level.getServer());
		if (entity instanceof Mob mob
			&& !manager.mobSpawningAllowed
			&& manager.claim != null
			&& manager.claim.contains(level, entity.blockPosition())
			&& !mob.isPersistenceRequired()) {
			entity.discard();
		}
	}

	/**
	 * Acts only when the chunk is loaded, so an unloaded chunk never looks like a missing block.
	 */
	private void clearMissingControlBlock() {
		if (controlBlock == null)
			return;
		var level = levelFor(controlBlock.dimension);
		if (level == null || !isChunkLoaded(level, controlBlock.pos()))
			return;
		if (!level.getBlockState(controlBlock.pos()).is(ModBlocks.STADIUM_CLAIM_BLOCK)) {
			controlBlock = null;
			save();
		}
	}

	/**
	 * Unlinks any role whose block is no longer a valid control block, in loaded chunks only, and
	 * removes its hologram.
	 */
	private void clearMissingButtons() {
		boolean changed = false;
		var iterator = buttons.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			var point = entry.getValue();
			var level = levelFor(point.dimension);
			if (level != null && isChunkLoaded(level, point.pos())
				&& !isValidRoleBlock(entry.getKey(), level.getBlockState(point.pos()))) {
				removeButtonHolograms(point, entry.getKey());
				iterator.remove();
				changed = true;
			}
		}
		if (changed)
			save();
	}

	/**
	 * Drops records whose controller block is gone and sets the open state of the others, in
	 * loaded chunks only.
	 */
	private void syncGates() {
		boolean changed = false;
		var iterator = gates.iterator();
		while (iterator.hasNext()) {
			var point = iterator.next();
			var level = levelFor(point.dimension);
			if (level == null || !isChunkLoaded(level, point.pos()))
				continue;
			var state = level.getBlockState(point.pos());
			if (!StadiumGateBlock.isController(state)) {
				iterator.remove();
				changed = true;
				continue;
			}
			StadiumGateBlock.setStructureOpen(level, point.pos(), stadiumOpen);
		}
		if (changed)
			save();
	}

	/**
	 * First removes tagged text displays in every level that are not at a current, valid button
	 * position, then makes sure each button has its hologram.
	 */
	private void syncButtonHolograms() {
		for (var level : server.getAllLevels()) {
			for (var display : level.getEntities(EntityTypes.TEXT_DISPLAY,
				entity -> entity.entityTags().contains(HOLOGRAM_TAG))) {
				if (!isExpectedButtonHologram(level, display))
					display.discard();
			}
		}
		buttons.forEach(this::syncButtonHologram);
	}

	/**
	 * A display is expected when it carries the role tag and sits within 0.5 blocks (squared
	 * distance under 0.25) of the point 1.35 blocks above the button's centre.
	 */
	private boolean isExpectedButtonHologram(ServerLevel level,
											 Display.TextDisplay display) {
		for (var entry : buttons.entrySet()) {
			var point = entry.getValue();
			if (!display.entityTags().contains(hologramRoleTag(entry.getKey()))
				|| !point.dimension.equals(level.dimension().identifier().toString())
				|| !isChunkLoaded(level, point.pos())
				|| !isValidRoleBlock(entry.getKey(), level.getBlockState(point.pos()))) {
				continue;
			}
			double dx = display.getX() - (point.x + 0.5D);
			double dy = display.getY() - (point.y + 1.35D);
			double dz = display.getZ() - (point.z + 0.5D);
			if (dx * dx + dy * dy + dz * dz < 0.25D)
				return true;
		}
		return false;
	}

	/**
	 * Searches 2 blocks around the button for displays tagged with the role. Nothing is spawned
	 * while the chunk is unloaded or the block is invalid.
	 */
	private void syncButtonHologram(ButtonRole role, ConfiguredPoint point) {
		var level = levelFor(point.dimension);
		if (level == null || !isChunkLoaded(level, point.pos())
			|| !isValidRoleBlock(role, level.getBlockState(point.pos())))
			return;
		double x = point.x + 0.5D;
		double y = point.y + 1.35D;
		double z = point.z + 0.5D;
		var searchBox = new AABB(point.pos()).inflate(2.0D);
		var displays = level.getEntitiesOfClass(Display.TextDisplay.class, searchBox,
			display -> display.entityTags().contains(hologramRoleTag(role)));
		// Keep the first hologram at the expected spot and drop any duplicates or strays.
		Display.TextDisplay hologram = null;
		for (var display : displays) {
			double dx = display.getX() - x;
			double dy = display.getY() - y;
			double dz = display.getZ() - z;
			if (hologram == null && dx * dx + dy * dy + dz * dz < 0.25D)
				hologram = display;
			else
				display.discard();
		}
		if (hologram == null) {
			hologram = new Display.TextDisplay(EntityTypes.TEXT_DISPLAY, level);
			hologram.setPos(x, y, z);
			hologram.addTag(HOLOGRAM_TAG);
			hologram.addTag(hologramRoleTag(role));
			level.addFreshEntity(hologram);
		}
		// The settings are applied to found displays too, so existing holograms pick up current
		// text and style.
		configureButtonHologram(hologram, role);
	}

	/**
	 * Removes only this role's holograms near the point, and only when its chunk is loaded.
	 */
	private void removeButtonHolograms(ConfiguredPoint point, ButtonRole role) {
		var level = levelFor(point.dimension);
		if (level == null || !isChunkLoaded(level, point.pos()))
			return;
		for (var display : level.getEntitiesOfClass(Display.TextDisplay.class,
			new AABB(point.pos()).inflate(2.0D),
			entity -> entity.entityTags().contains(hologramRoleTag(role)))) {
			display.discard();
		}
	}

	/**
	 * Static text facing the viewer, with no gravity and no damage.
	 */
	private static void configureButtonHologram(Display.TextDisplay hologram,
												ButtonRole role) {
		hologram.setText(Component.literal(role.hologramText())
			.withStyle(role.hologramColor(), ChatFormatting.BOLD));
		hologram.setBillboardConstraints(Display.BillboardConstraints.CENTER);
		hologram.setLineWidth(120);
		hologram.setBackgroundColor(0x70000000);
		hologram.setTextOpacity((byte) -1);
		hologram.setFlags((byte) 1);
		hologram.setViewRange(0.75F);
		hologram.setNoGravity(true);
		hologram.setInvulnerable(true);
	}

	/**
	 * For example, the Red role gives "thoriumsmp_stadium_hologram_red".
	 */
	private static String hologramRoleTag(ButtonRole role) {
		return HOLOGRAM_TAG + "_" + role.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Shifting by 4 gives chunk coordinates. For example, block x = -1 lies in chunk -1, and x =
	 * 17 in chunk 1.
	 */
	private static boolean isChunkLoaded(ServerLevel level, BlockPos pos) {
		return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	/**
	 * Any button block is valid for every role. The repair role also accepts the repair station
	 * block.
	 */
	private static boolean isValidRoleBlock(ButtonRole role, BlockState state) {
		return state.getBlock() instanceof ButtonBlock
			|| role == ButtonRole.REPAIR && state.is(ModBlocks.STADIUM_REPAIR_STATION);
	}

	private static boolean isCustomStadiumControl(BlockState state) {
		return state.is(ModBlocks.STADIUM_RED_BUTTON)
			|| state.is(ModBlocks.STADIUM_BLUE_BUTTON)
			|| state.is(ModBlocks.STADIUM_START_BUTTON)
			|| state.is(ModBlocks.STADIUM_CLEANUP_BUTTON)
			|| state.is(ModBlocks.STADIUM_REPAIR_STATION)
			|| state.is(ModBlocks.STADIUM_GATE)
			|| state.is(ModBlocks.STADIUM_SMOKE_MACHINE)
			|| state.getBlock() instanceof StadiumScreenBlock;
	}

	/**
	 * Only live fighters are handled. A totem in either hand lets the death go ahead, so the totem
	 * can fire. Otherwise the death is cancelled and the player is knocked out. If knockOut fails,
	 * it has already healed the player.
	 */
	private static boolean allowDeath(LivingEntity entity, DamageSource source, float amount) {
		if (!(entity instanceof ServerPlayer player))
			return true;
		var manager = get(player.level().getServer());
		if (!manager.isLiveFighter(player.getUUID()))
			return true;
		if (player.getMainHandItem().is(Items.TOTEM_OF_UNDYING)
			|| player.getOffhandItem().is(Items.TOTEM_OF_UNDYING))
			return true;
		manager.knockOut(player, "was knocked out");
		return false;
	}

	private @Nullable ButtonRole buttonAt(Level level, BlockPos pos) {
		for (var entry : buttons.entrySet()) {
			if (entry.getValue().matches(level, pos))
				return entry.getKey();
		}
		return null;
	}

	private @Nullable Side queuedSide(UUID playerId) {
		for (var side : Side.values()) {
			if (queues.get(side).contains(playerId))
				return side;
		}
		return null;
	}

	/**
	 * Walks the queue in join order and skips offline players, so the limit counts only online
	 * ones.
	 */
	private List<ServerPlayer> queuedPlayers(Side side, int limit) {
		var players = new ArrayList<ServerPlayer>();
		for (var playerId : queues.get(side)) {
			var player = server.getPlayerList().getPlayer(playerId);
			if (player != null)
				players.add(player);
			if (players.size() >= limit)
				break;
		}
		return players;
	}

	/**
	 * Runs every 100 ticks and drops players who are no longer online.
	 */
	private void removeOfflineQueuePlayers() {
		if (server.getTickCount() % 100 != 0)
			return;
		for (var queue : queues.values())
			queue.removeIf(playerId -> server.getPlayerList().getPlayer(playerId) == null);
	}

	/**
	 * Matches need claim and battle zone with the zone inside the claim, both exits, and both
	 * locker buttons.
	 */
	private boolean readyForMatches() {
		return claim != null && battleZone != null && claim.contains(battleZone)
			&& exits.containsKey(Side.RED) && exits.containsKey(Side.BLUE)
			&& buttons.containsKey(ButtonRole.RED) && buttons.containsKey(ButtonRole.BLUE);
	}

	private String rebuildClaim() {
		if (claimFirst == null || claimSecond == null) {
			claim = null;
			return "Set the other corner to finish the claim.";
		}
		if (!claimFirst.dimension.equals(claimSecond.dimension)) {
			claim = null;
			return "Claim corners must share a dimension.";
		}
		var level = levelFor(claimFirst.dimension);
		if (level == null) {
			claim = null;
			return "That dimension is not loaded.";
		}
		// The claim spans the full build height of its horizontal area.
		var horizontal = StadiumBounds.between(level, claimFirst.pos(), claimSecond.pos());
		var candidate = new StadiumBounds(
			horizontal.dimension(), horizontal.minX(), level.getMinY(),
			horizontal.minZ(), horizontal.maxX(), level.getMaxY(),
			horizontal.maxZ()
		);
		// A claim that would no longer contain the battle zone is refused, and the old claim is
		// cleared as well.
		if (battleZone != null && !candidate.contains(battleZone)) {
			claim = null;
			return "Claim must contain the battle zone.";
		}
		claim = candidate;
		// A Claim Block outside the new claim loses its link.
		if (controlBlock != null && !candidate.contains(level, controlBlock.pos()))
			controlBlock = null;
		TeamClaimManager.get(server).syncBordersNow();
		return "The stadium claim is ready.";
	}

	/**
	 * The zone's height comes from StadiumBounds.between, unlike the claim, which is stretched to
	 * the full build height. The zone must stay within the area limit and, if a claim exists,
	 * inside it.
	 */
	private String rebuildBattleZone() {
		if (battleFirst == null || battleSecond == null) {
			battleZone = null;
			return "Set the other battle zone corner.";
		}
		if (!battleFirst.dimension.equals(battleSecond.dimension)) {
			battleZone = null;
			return "Battle zone corners must share a dimension.";
		}
		var level = levelFor(battleFirst.dimension);
		if (level == null) {
			battleZone = null;
			return "That dimension is not loaded.";
		}
		var candidate = StadiumBounds.between(level, battleFirst.pos(), battleSecond.pos());
		if (candidate.horizontalArea() > MAX_BATTLE_AREA) {
			battleZone = null;
			return "Battle zone limit: 2 million floor blocks.";
		}
		if (claim != null && !claim.contains(candidate)) {
			battleZone = null;
			return "Battle zone must fit inside the stadium claim.";
		}
		battleZone = candidate;
		TeamClaimManager.get(server).syncBordersNow();
		return "The battle zone is ready.";
	}

	/**
	 * Matches on the dimension ID string as stored in the records. Returns null for dimensions
	 * that are not loaded.
	 */
	private @Nullable ServerLevel levelFor(String dimension) {
		for (var level : server.getAllLevels()) {
			if (level.dimension().identifier().toString().equals(dimension))
				return level;
		}
		return null;
	}

	/**
	 * With no claim, everyone on the server hears it. Otherwise only players in the claim and live
	 * fighters do.
	 */
	private void broadcastStadium(Component message) {
		for (var player : server.getPlayerList().getPlayers()) {
			if (claim == null || claim.contains(player.level(), player.blockPosition())
				|| isLiveFighter(player.getUUID()))
				player.sendSystemMessage(message);
		}
	}

	/**
	 * Counts how many items would fit, without changing anything. Empty slots take a full stack,
	 * and matching stacks take what they have room for. For example, 8 cobwebs fit as soon as one
	 * empty slot is found, since 64 covers 8.
	 */
	private static boolean canReceive(Inventory inventory, ItemStack stack) {
		int remaining = stack.getCount();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			var existing = inventory.getItem(slot);
			if (existing.isEmpty())
				remaining -= Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize(stack));
			else if (ItemStack.isSameItemSameComponents(existing, stack))
				remaining -= Math.max(0, Math.min(existing.getMaxStackSize(),
					inventory.getMaxStackSize(existing)) - existing.getCount());
			if (remaining <= 0)
				return true;
		}
		return false;
	}

	private void closeBossBar() {
		if (activeMatch != null) {
			activeMatch.bar.removeAllPlayers();
			activeMatch.bar.setVisible(false);
		}
	}

	/**
	 * A missing file keeps the defaults. Gates, trust entries and recovery records are skipped one
	 * by one on error, so one bad record does not lose the rest. If the file as a whole cannot be
	 * read, the error is logged and an unreadable copy is kept.
	 */
	private void read() {
		if (!Files.exists(path))
			return;
		try (Reader reader = Files.newBufferedReader(path)) {
			var root = JsonParser.parseReader(reader).getAsJsonObject();
			claimFirst = readPoint(root, "claimFirst");
			claimSecond = readPoint(root, "claimSecond");
			battleFirst = readPoint(root, "battleFirst");
			battleSecond = readPoint(root, "battleSecond");
			controlBlock = readPoint(root, "controlBlock");
			claim = root.has("claim") ? StadiumBounds.read(root.getAsJsonObject("claim")) : null;
			battleZone = root.has("battleZone")
				? StadiumBounds.read(root.getAsJsonObject("battleZone")) : null;
			// Borders and crowd default to on when absent, and the other flags default to off.
			borderVisible = !root.has("borderVisible")
				|| root.get("borderVisible").getAsBoolean();
			mobSpawningAllowed = root.has("mobSpawningAllowed")
				&& root.get("mobSpawningAllowed").getAsBoolean();
			blockBreakingAllowed = root.has("blockBreakingAllowed")
				&& root.get("blockBreakingAllowed").getAsBoolean();
			keepItems = root.has("keepItems") && root.get("keepItems").getAsBoolean();
			stadiumOpen = root.has("stadiumOpen") && root.get("stadiumOpen").getAsBoolean();
			// The duel size is kept between 1 and 4 and the capacity between 0 and 100, whatever
			// the file holds.
			selectedDuelSize = root.has("selectedDuelSize")
				? Math.max(1, Math.min(MAX_TEAM_SIZE, root.get("selectedDuelSize").getAsInt()))
				: 1;
			crowdVisible = !root.has("crowdVisible") || root.get("crowdVisible").getAsBoolean();
			crowdCapacity = root.has("crowdCapacity")
				? Math.clamp(root.get("crowdCapacity").getAsInt(), 0, 100)
				: 100;
			smokeEnabled = root.has("smokeEnabled") && root.get("smokeEnabled").getAsBoolean();
			if (root.has("scoreboardResult")) {
				try {
					lastScore = StadiumScore.read(root.getAsJsonObject("scoreboardResult"));
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped an invalid stadium scoreboard result.", exception);
				}
			}
			var buttonJson = root.has("buttons") ? root.getAsJsonObject("buttons") : new JsonObject();
			for (var role : ButtonRole.values()) {
				String key = role.name().toLowerCase(Locale.ROOT);
				if (buttonJson.has(key))
					buttons.put(role, ConfiguredPoint.read(buttonJson.getAsJsonObject(key)));
			}
			var exitJson = root.has("exits") ? root.getAsJsonObject("exits") : new JsonObject();
			for (var side : Side.values()) {
				String key = side.name().toLowerCase(Locale.ROOT);
				if (exitJson.has(key))
					exits.put(side, ConfiguredLocation.read(exitJson.getAsJsonObject(key)));
			}
			var gateJson = root.has("gates") ? root.getAsJsonArray("gates") : new JsonArray();
			for (var element : gateJson) {
				try {
					gates.add(ConfiguredPoint.read(element.getAsJsonObject()));
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped an invalid stadium gate record.", exception);
				}
			}
			var trustedJson = root.has("trustedPlayers")
				? root.getAsJsonArray("trustedPlayers") : new JsonArray();
			for (var element : trustedJson) {
				try {
					var trusted = element.getAsJsonObject();
					var playerId = UUID.fromString(trusted.get("id").getAsString());
					// Owner IDs are never loaded as trusted entries.
					if (!isStadiumOwner(playerId))
						trustedPlayers.put(playerId, trusted.get("name").getAsString());
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped an invalid stadium trust record.", exception);
				}
			}
			var ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
			var recovery = root.has("recovery")
				? root.getAsJsonArray("recovery") : new JsonArray();
			for (var element : recovery) {
				try {
					var session = FighterSession.read(element.getAsJsonObject(), ops);
					sessions.put(session.playerId, session);
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.error("Skipped an invalid stadium inventory recovery record.",
						exception);
				}
			}
			readLongSet(root, "baselineWater", baselineWater);
			readLongSet(root, "baselineCobweb", baselineCobweb);
			cleanupBaselineCaptured = root.has("cleanupBaselineCaptured")
				&& root.get("cleanupBaselineCaptured").getAsBoolean();
			// A captured baseline on load means a match was interrupted; clean the arena on the next tick.
			recoveryCleanupPending = cleanupBaselineCaptured;
			if (!sessions.isEmpty())
				ThoriumSMP.LOGGER.warn("Loaded {} interrupted stadium inventory recovery record(s).",
					sessions.size());
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not read stadium data from {}.", path, exception);
			AtomicFiles.keepUnreadableCopy(path);
		}
	}

	/**
	 * Writes the whole state on each call. Any exception, including a snapshot item that cannot be
	 * encoded, makes it return false. Match start, match end and recovery rely on that value to
	 * roll back.
	 */
	private boolean save() {
		try {
			var root = new JsonObject();
			writePoint(root, "claimFirst", claimFirst);
			writePoint(root, "claimSecond", claimSecond);
			writePoint(root, "battleFirst", battleFirst);
			writePoint(root, "battleSecond", battleSecond);
			writePoint(root, "controlBlock", controlBlock);
			if (claim != null)
				root.add("claim", claim.write());
			if (battleZone != null)
				root.add("battleZone", battleZone.write());
			root.addProperty("borderVisible", borderVisible);
			root.addProperty("mobSpawningAllowed", mobSpawningAllowed);
			root.addProperty("blockBreakingAllowed", blockBreakingAllowed);
			root.addProperty("keepItems", keepItems);
			root.addProperty("stadiumOpen", stadiumOpen);
			root.addProperty("selectedDuelSize", selectedDuelSize);
			root.addProperty("crowdVisible", crowdVisible);
			root.addProperty("crowdCapacity", crowdCapacity);
			root.addProperty("smokeEnabled", smokeEnabled);
			// The saved result is read back on load, so the scoreboard still shows it after a
			// restart.
			root.add("scoreboardResult", lastScore.write());
			var buttonJson = new JsonObject();
			buttons.forEach((role, point) ->
				buttonJson.add(role.name().toLowerCase(Locale.ROOT), point.write()));
			root.add("buttons", buttonJson);
			var exitJson = new JsonObject();
			exits.forEach((side, location) ->
				exitJson.add(side.name().toLowerCase(Locale.ROOT), location.write()));
			root.add("exits", exitJson);
			var gateJson = new JsonArray();
			gates.forEach(point -> gateJson.add(point.write()));
			root.add("gates", gateJson);
			var trustedJson = new JsonArray();
			trustedPlayers.forEach((id, name) -> {
				var trusted = new JsonObject();
				trusted.addProperty("id", id.toString());
				trusted.addProperty("name", name);
				trustedJson.add(trusted);
			});
			root.add("trustedPlayers", trustedJson);
			var ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
			var recovery = new JsonArray();
			for (var session : sessions.values())
				recovery.add(session.write(ops));
			root.add("recovery", recovery);
			writeLongSet(root, "baselineWater", baselineWater);
			writeLongSet(root, "baselineCobweb", baselineCobweb);
			root.addProperty("cleanupBaselineCaptured", cleanupBaselineCaptured);
			AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
			return true;
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not save stadium data to {}.", path, exception);
			return false;
		}
	}

	private static @Nullable ConfiguredPoint readPoint(JsonObject root, String key) {
		return root.has(key) ? ConfiguredPoint.read(root.getAsJsonObject(key)) : null;
	}

	private static void writePoint(JsonObject root, String key,
								   @Nullable ConfiguredPoint point) {
		if (point != null)
			root.add(key, point.write());
	}

	/**
	 * Adds the packed block positions to the target. A missing key leaves the target as it is.
	 */
	private static void readLongSet(JsonObject root, String key, Set<Long> target) {
		if (!root.has(key))
			return;
		for (var element : root.getAsJsonArray(key))
			target.add(element.getAsLong());
	}

	private static void writeLongSet(JsonObject root, String key, Set<Long> values) {
		var array = new JsonArray();
		values.forEach(array::add);
		root.add(key, array);
	}

	private static String onOff(boolean value) {
		return value ? "ON" : "OFF";
	}

	private static String boundsText(StadiumBounds bounds) {
		return bounds.minX() + "," + bounds.minY() + "," + bounds.minZ()
			+ " to " + bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ();
	}

	/**
	 * The sound is sent only to this player, at their own position.
	 */
	private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		player.connection.send(new ClientboundSoundPacket(
			BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), SoundSource.MASTER,
			player.getX(), player.getY(), player.getZ(), volume, pitch,
			player.getRandom().nextLong()
		));
	}

	/**
	 * State of one match. The sides map is an immutable copy, so fighters cannot be added once the
	 * match starts. Only eliminated, outsideTicks and phase change during the match.
	 */
	private static final class ActiveMatch {
		private final UUID id;
		private final int size;
		private final Map<UUID, Side> sides;
		private final Map<UUID, String> names = new LinkedHashMap<>();
		private final Set<UUID> eliminated = new HashSet<>();
		private final Map<UUID, Integer> outsideTicks = new LinkedHashMap<>();
		private final long countdownEndsAtTick;
		private final boolean keepItems;
		private final ServerBossEvent bar;
		private MatchPhase phase = MatchPhase.COUNTDOWN;

		private ActiveMatch(UUID id, int size, Map<UUID, Side> sides,
							long countdownEndsAtTick, boolean keepItems) {
			this.id = id;
			this.size = size;
			this.sides = Map.copyOf(sides);
			this.countdownEndsAtTick = countdownEndsAtTick;
			this.keepItems = keepItems;
			// The boss bar uses the match ID as its ID.
			this.bar = new ServerBossEvent(id, Component.literal("Stadium match starts in 10 seconds"),
				BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.PROGRESS);
			bar.setDarkenScreen(false);
			bar.setPlayBossMusic(false);
			bar.setCreateWorldFog(false);
		}
	}

	/**
	 * Recovery record tying a snapshot to the match it was taken for, so it is held back while
	 * that match runs.
	 */
	private static final class FighterSession {
		private final UUID playerId;
		private final String playerName;
		private final UUID matchId;
		private final Side side;
		private final PlayerSnapshot snapshot;

		private FighterSession(UUID playerId, String playerName, UUID matchId,
							   Side side, PlayerSnapshot snapshot) {
			this.playerId = playerId;
			this.playerName = playerName;
			this.matchId = matchId;
			this.side = side;
			this.snapshot = snapshot;
		}

		private JsonObject write(RegistryOps<JsonElement> ops) {
			var json = new JsonObject();
			json.addProperty("playerId", playerId.toString());
			json.addProperty("playerName", playerName);
			json.addProperty("matchId", matchId.toString());
			json.addProperty("side", side.name());
			json.add("snapshot", snapshot.write(ops));
			return json;
		}

		/**
		 * The player name is optional in the file. An unknown side name throws, and read skips the
		 * record.
		 */
		private static FighterSession read(JsonObject json, RegistryOps<JsonElement> ops) {
			return new FighterSession(
				UUID.fromString(json.get("playerId").getAsString()),
				json.has("playerName") ? json.get("playerName").getAsString() : "",
				UUID.fromString(json.get("matchId").getAsString()),
				Side.valueOf(json.get("side").getAsString()),
				PlayerSnapshot.read(json.getAsJsonObject("snapshot"), ops)
			);
		}
	}

	/**
	 * Inventory, effects, experience, food and health captured when a match starts.
	 */
	private static final class PlayerSnapshot {
		private final List<ItemStack> items;
		private final List<MobEffectInstance> effects;
		private final int selectedSlot;
		private final int experienceLevel;
		private final float experienceProgress;
		private final int totalExperience;
		private final int foodLevel;
		private final float saturation;
		private final float health;
		private final float absorption;

		private PlayerSnapshot(List<ItemStack> items, List<MobEffectInstance> effects,
							   int selectedSlot, int experienceLevel, float experienceProgress,
							   int totalExperience, int foodLevel, float saturation,
							   float health, float absorption) {
			this.items = items;
			this.effects = effects;
			this.selectedSlot = selectedSlot;
			this.experienceLevel = experienceLevel;
			this.experienceProgress = experienceProgress;
			this.totalExperience = totalExperience;
			this.foodLevel = foodLevel;
			this.saturation = saturation;
			this.health = health;
			this.absorption = absorption;
		}

		/**
		 * Copies every slot and every effect, so later changes to the player do not alter the
		 * snapshot.
		 */
		private static PlayerSnapshot capture(ServerPlayer player) {
			var items = new ArrayList<ItemStack>();
			for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
				items.add(player.getInventory().getItem(slot).copy());
			var effects = player.getActiveEffects().stream()
				.map(MobEffectInstance::new).toList();
			return new PlayerSnapshot(
				List.copyOf(items), effects,
				player.getInventory().getSelectedSlot(),
				player.experienceLevel, player.experienceProgress,
				player.totalExperience,
				player.getFoodData().getFoodLevel(),
				player.getFoodData().getSaturationLevel(),
				player.getHealth(), player.getAbsorptionAmount()
			);
		}

		/**
		 * Only non-empty slots are written, each with its index. Any item or effect that fails to
		 * encode throws, so the save fails instead of writing a partial snapshot.
		 */
		private JsonObject write(RegistryOps<JsonElement> ops) {
			var json = new JsonObject();
			json.addProperty("size", items.size());
			json.addProperty("selectedSlot", selectedSlot);
			json.addProperty("experienceLevel", experienceLevel);
			json.addProperty("experienceProgress", experienceProgress);
			json.addProperty("totalExperience", totalExperience);
			json.addProperty("foodLevel", foodLevel);
			json.addProperty("saturation", saturation);
			json.addProperty("health", health);
			json.addProperty("absorption", absorption);
			var slots = new JsonArray();
			for (int slot = 0; slot < items.size(); slot++) {
				var stack = items.get(slot);
				if (stack.isEmpty())
					continue;
				var encoded = ItemStack.CODEC.encodeStart(ops, stack)
					.resultOrPartial(message -> ThoriumSMP.LOGGER.error(
						"Could not encode a stadium recovery item: {}", message
					));
				if (encoded.isEmpty())
					throw new IllegalStateException("Could not encode every stadium recovery item");
				var slotJson = new JsonObject();
				slotJson.addProperty("slot", slot);
				slotJson.add("stack", encoded.get());
				slots.add(slotJson);
			}
			json.add("slots", slots);
			var effectJson = new JsonArray();
			for (var effect : effects) {
				var encoded = MobEffectInstance.CODEC.encodeStart(ops, effect)
					.resultOrPartial(message -> ThoriumSMP.LOGGER.error(
						"Could not encode a stadium recovery effect: {}", message
					));
				if (encoded.isEmpty())
					throw new IllegalStateException("Could not encode every stadium recovery effect");
				effectJson.add(encoded.get());
			}
			json.add("effects", effectJson);
			return json;
		}

		private static PlayerSnapshot read(JsonObject json, RegistryOps<JsonElement> ops) {
			// The size is kept between 1 and 100. Slot entries outside that range are ignored, and
			// a stack that fails to decode makes the whole record fail.
			int size = Math.clamp(json.get("size").getAsInt(), 1, 100);
			var items = new ArrayList<ItemStack>();
			for (int slot = 0; slot < size; slot++)
				items.add(ItemStack.EMPTY);
			for (var element : json.getAsJsonArray("slots")) {
				var slotJson = element.getAsJsonObject();
				int slot = slotJson.get("slot").getAsInt();
				if (slot < 0 || slot >= size)
					continue;
				var stack = ItemStack.CODEC.parse(ops, slotJson.get("stack"))
					.resultOrPartial(message -> ThoriumSMP.LOGGER.error(
						"Could not decode a stadium recovery item: {}", message
					)).orElseThrow(() -> new IllegalStateException("Could not decode a stadium recovery item"));
				items.set(slot, stack);
			}
			var effects = new ArrayList<MobEffectInstance>();
			if (json.has("effects")) {
				for (var element : json.getAsJsonArray("effects")) {
					effects.add(MobEffectInstance.CODEC.parse(ops, element)
						.resultOrPartial(message -> ThoriumSMP.LOGGER.error(
							"Could not decode a stadium recovery effect: {}", message
						)).orElseThrow(() -> new IllegalStateException("Could not decode a stadium recovery effect")));
				}
			}
			return new PlayerSnapshot(List.copyOf(items), List.copyOf(effects),
				json.has("selectedSlot") ? json.get("selectedSlot").getAsInt() : 0,
				json.get("experienceLevel").getAsInt(),
				json.get("experienceProgress").getAsFloat(),
				json.get("totalExperience").getAsInt(),
				json.get("foodLevel").getAsInt(),
				json.get("saturation").getAsFloat(),
				json.get("health").getAsFloat(),
				json.get("absorption").getAsFloat());
		}
	}

	/**
	 * A block position plus its dimension ID, used for corners, controls and gates.
	 */
	private record ConfiguredPoint(String dimension, int x, int y, int z) {
		private static ConfiguredPoint at(Level level, BlockPos pos) {
			return new ConfiguredPoint(level.dimension().identifier().toString(),
				pos.getX(), pos.getY(), pos.getZ());
		}

		private BlockPos pos() {
			return new BlockPos(x, y, z);
		}

		private boolean matches(Level level, BlockPos pos) {
			return dimension.equals(level.dimension().identifier().toString()) && pos.equals(pos());
		}

		/**
		 * Distance is measured from the block centre and compared squared, so no square root is
		 * needed.
		 */
		private boolean near(ServerPlayer player, double distance) {
			if (!dimension.equals(player.level().dimension().identifier().toString()))
				return false;
			double dx = player.getX() - (x + 0.5D);
			double dy = player.getY() - (y + 0.5D);
			double dz = player.getZ() - (z + 0.5D);
			return dx * dx + dy * dy + dz * dz <= distance * distance;
		}

		private String coordinates() {
			return x + ", " + y + ", " + z;
		}

		private JsonObject write() {
			var json = new JsonObject();
			json.addProperty("dimension", dimension);
			json.addProperty("x", x);
			json.addProperty("y", y);
			json.addProperty("z", z);
			return json;
		}

		private static ConfiguredPoint read(JsonObject json) {
			return new ConfiguredPoint(json.get("dimension").getAsString(),
				json.get("x").getAsInt(), json.get("y").getAsInt(), json.get("z").getAsInt());
		}
	}

	/**
	 * An exact teleport target, including facing.
	 */
	private record ConfiguredLocation(String dimension, double x, double y, double z,
									  float yaw, float pitch) {
		private static ConfiguredLocation at(ServerPlayer player) {
			return new ConfiguredLocation(player.level().dimension().identifier().toString(),
				player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
		}

		private String coordinates() {
			// For example, 10.25, 64, -3.5 is shown as "10.3, 64.0, -3.5".
			return String.format(Locale.ROOT, "%.1f, %.1f, %.1f", x, y, z);
		}

		private JsonObject write() {
			var json = new JsonObject();
			json.addProperty("dimension", dimension);
			json.addProperty("x", x);
			json.addProperty("y", y);
			json.addProperty("z", z);
			json.addProperty("yaw", yaw);
			json.addProperty("pitch", pitch);
			return json;
		}

		private static ConfiguredLocation read(JsonObject json) {
			return new ConfiguredLocation(json.get("dimension").getAsString(),
				json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble(),
				json.get("yaw").getAsFloat(), json.get("pitch").getAsFloat());
		}
	}

	/**
	 * Key of the block change log: dimension ID plus packed position.
	 */
	private record BlockKey(String dimension, long pos) {
	}

	/**
	 * Counts of discarded entities and restored blocks from one cleanup.
	 */
	private record CleanupResult(int entities, int blocks) {
	}
}
