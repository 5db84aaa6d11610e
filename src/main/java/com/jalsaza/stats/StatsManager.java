/*
 * Keeps the season ladder: per-player points, kills, deaths and playtime, held in one in-memory
 * map and saved as a JSON file in the world folder. Server start loads the file into a fresh
 * instance kept in a static field. Each server tick adds playtime and saves at intervals, and
 * server stop saves and drops the instance. Death, armor-upgrade and custom-mob hooks add points
 * only for whitelisted players, and skip the ladder entry when the finale scoring's mirror call
 * reports that it took the points. Finale awards are stored as receipts keyed by id so that
 * resubmitting them is idempotent. The ladder command, the rank lookups and the text ladder all
 * share one ranking.
 */
package com.jalsaza.stats;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.entity.NexusSentinelEntity;
import com.jalsaza.entity.ThoriumColossusEntity;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.item.BladeCraftLimitManager;
import com.jalsaza.network.payload.LadderS2CPayload;
import com.jalsaza.team.TeamManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;

public final class StatsManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_stats.json";
	/**
	 * Sibling file written once, before the migration to rules version 3 recalculates every
	 * player's points.
	 */
	private static final String PRE_RECALCULATION_BACKUP_FILE_NAME =
		"thoriumsmp_stats.before_ladder_recalculation_v3.json";
	private static final String LADDER_RULES_VERSION_KEY = "ladderRulesVersion";
	/**
	 * A file without the version key counts as version 1, and any stored version below 3 triggers
	 * migrateLadderRules during read.
	 */
	private static final int LEGACY_LADDER_RULES_VERSION = 1;
	private static final int CURRENT_LADDER_RULES_VERSION = 3;
	/**
	 * 1200 ticks. Because tick only does work on multiples of 20, the save check is reached on
	 * every 60th working tick.
	 */
	private static final int SAVE_INTERVAL_TICKS = 20 * 60;
	/**
	 * Every 3600 seconds of counted playtime earns 0.1 points.
	 */
	private static final int PLAYTIME_POINT_SECONDS = 60 * 60;
	private static final double PLAYTIME_POINTS_PER_HOUR = 0.1D;
	/**
	 * 6000 ticks must pass between two PvP death penalties for the same victim.
	 */
	private static final int PVP_DEATH_PENALTY_COOLDOWN_TICKS = 5 * 60 * 20;

	/**
	 * Manager for the running server. load replaces it and clear sets it back to null.
	 */
	private static volatile StatsManager current;

	private final MinecraftServer server;
	private final Path path;
	/**
	 * Insertion-ordered, so the file lists players in first-seen order. Ranking always sorts a
	 * separate copy.
	 */
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();
	/**
	 * Snapshot rebuilt by reconcileWhitelist and read by tick and rankedEntries. isWhitelisted
	 * instead scans the live whitelist on every call.
	 */
	private volatile Set<UUID> whitelistedPlayerIds = Set.of();
	/**
	 * Default for a world with no file, so a fresh file is written already at the current rules.
	 */
	private int ladderRulesVersion = CURRENT_LADDER_RULES_VERSION;
	/**
	 * Set by every mutation and cleared only by a successful save.
	 */
	private boolean dirty;

	/**
	 * id is the idempotency key and run groups the awards of one finale. A kind of "kill" is what
	 * finaleTotals counts as a kill.
	 */
	public record FinaleAward(String id, UUID run, UUID player, String name, String kind, double points, int kills, int deaths) {}
	public record FinaleTotals(double points, int kills, int deaths) {}

	public boolean applyFinaleAward(FinaleAward award) { return applyFinaleAwards(List.of(award)) > 0; }

	/**
	 * All-or-nothing: every award is validated, the new ones are applied, and then the file is
	 * saved. If the save fails, all changes are undone and an exception is thrown. Returns how
	 * many awards were newly applied; an award equal to a stored receipt is skipped, so
	 * resubmitting the same batch returns 0.
	 */
	public int applyFinaleAwards(List<FinaleAward> awards) {
		LinkedHashMap<String, FinaleAward> pending = new LinkedHashMap<>();
		for (FinaleAward award : awards) {
			if (award.id() == null || award.run() == null || award.player() == null || award.name() == null
				|| award.kind() == null || !Double.isFinite(award.points()) || award.kills() < 0 || award.deaths() < 0) {
				throw new IllegalArgumentException("Invalid finale award");
			}
			// An id that is already stored must match exactly. A different record under that id is
			// rejected before any entry changes.
			FinaleAward existing = finaleAwards.get(award.id());
			if (existing != null) {
				if (existing.equals(award)) continue;
				throw new IllegalStateException("Conflicting finale award: " + award.id());
			}
			// Equal duplicates inside one batch collapse into one, so two identical awards with
			// the same id are applied once. Differing ones abort the batch.
			FinaleAward duplicate = pending.putIfAbsent(award.id(), award);
			if (duplicate != null && !duplicate.equals(award)) {
				throw new IllegalStateException("Conflicting batch award: " + award.id());
			}
		}
		if (pending.isEmpty()) return 0;
		// Values of an entry before its first award in this batch. putIfAbsent keeps the earliest
		// snapshot when one player receives several awards.
		record EntrySnapshot(Entry entry, boolean existed, double points, int kills, int deaths, String name) {}
		LinkedHashMap<UUID, EntrySnapshot> before = new LinkedHashMap<>();
		boolean wasDirty = dirty;
		for (FinaleAward award : pending.values()) {
			Entry prior = entries.get(award.player());
			// New players are created with the award's name. prior records whether a rollback has
			// to remove the entry again.
			Entry entry = entries.computeIfAbsent(award.player(), id -> new Entry(id, award.name()));
			before.putIfAbsent(award.player(), new EntrySnapshot(entry, prior != null,
				entry.points, entry.kills, entry.deaths, entry.name));
			entry.name = award.name();
			entry.points += award.points();
			entry.kills += award.kills();
			entry.deaths += award.deaths();
			// The receipt is recorded in memory before saving, so it is written in the same file
			// as the updated totals.
			finaleAwards.put(award.id(), award);
		}
		dirty = true;
		if (!save()) {
			// Rollback: drops the new receipts and restores each touched entry to its snapshot,
			// removing entries this batch created.
			pending.keySet().forEach(finaleAwards::remove);
			for (EntrySnapshot row : before.values()) {
				Entry entry = row.entry();
				entry.points = row.points(); entry.kills = row.kills(); entry.deaths = row.deaths();
				entry.name = row.name();
				if (!row.existed()) entries.remove(entry.id);
			}
			// Restores the earlier flag, so unrelated unsaved changes are still written by a later
			// save.
			this.dirty = wasDirty;
			throw new IllegalStateException("Could not commit finale ladder awards");
		}
		return pending.size();
	}

	/**
	 * Sums the receipts for one run and player. kills counts one per receipt whose kind is "kill",
	 * while deaths adds each receipt's deaths field.
	 */
	public FinaleTotals finaleTotals(UUID run, UUID player) {
		double points = 0D; int kills = 0; int deaths = 0;
		for (FinaleAward award : finaleAwards.values()) if (award.run().equals(run) && award.player().equals(player)) {
			points += award.points(); if (award.kind().equals("kill")) kills++; deaths += award.deaths();
		}
		return new FinaleTotals(points, kills, deaths);
	}

	/**
	 * Raw stored total with no whitelist check. Players without an entry get 0.
	 */
	public double seasonPoints(UUID player) {
		Entry entry = entries.get(player); return entry == null ? 0D : entry.points;
	}
	public int finaleReceiptCount(UUID run) {
		return (int)finaleAwards.values().stream().filter(award -> award.run().equals(run)).count();
	}
	/**
	 * Receipts keyed by award id, read from and written to the file's finaleAwards array.
	 * rankedEntries also treats any player named here as eligible for the ladder.
	 */
	private final Map<String, FinaleAward> finaleAwards = new LinkedHashMap<>();

	/**
	 * The path hangs off the world root, so each world keeps its own file.
	 */
	private StatsManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	/**
	 * Wires the payload type, lifecycle hooks, tick hook and commands. /ladder is open to all,
	 * while its points set and reset subcommands require admin permission.
	 */
	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(LadderS2CPayload.TYPE, LadderS2CPayload.CODEC);
		ServerLifecycleEvents.SERVER_STARTED.register(StatsManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(StatsManager::clear);
		// Goes through get, so a tick also loads a manager if none belongs to this server.
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("ladder")
			.executes(context -> showLadder(context.getSource()))
			.then(Commands.literal("points")
				.requires(StatsManager::canReset)
				.then(Commands.argument("player", StringArgumentType.word())
					.then(Commands.literal("set")
						.then(Commands.argument("amount", DoubleArgumentType.doubleArg())
							.executes(context -> setPlayerPoints(
								context.getSource(),
								StringArgumentType.getString(context, "player"),
								DoubleArgumentType.getDouble(context, "amount")))))))
			.then(Commands.literal("reset")
				.requires(StatsManager::canReset)
				.then(Commands.argument("player", StringArgumentType.word())
					.executes(context -> resetPlayer(context.getSource(), StringArgumentType.getString(context, "player")))))));
	}

	/**
	 * Returns the cached manager when it belongs to the same server object. Otherwise it loads
	 * from disk and replaces the cache.
	 */
	public static StatsManager get(MinecraftServer server) {
		StatsManager manager = current;
		if (manager == null || manager.server != server) manager = load(server);
		return manager;
	}

	/**
	 * read throws IllegalStateException for an unreadable file, in which case current keeps its
	 * old value.
	 */
	public static StatsManager load(MinecraftServer server) {
		StatsManager manager = new StatsManager(server);
		manager.read();
		manager.reconcileWhitelist();
		current = manager;
		return manager;
	}

	/**
	 * Acts only for the manager of this server. The save result is not checked before the instance
	 * is dropped.
	 */
	public static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.save();
			current = null;
		}
	}

	public static void recordPlayerDeath(ServerPlayer victim, DamageSource source) {
		get(victim.level().getServer()).onPlayerDeath(victim, source);
	}

	public static void recordArmorUpgrade(ServerPlayer player, ThoriumFuelTier tier) {
		get(player.level().getServer()).award(player, armorUpgradePoints(tier));
	}

	/**
	 * Checks run in order: finale state, spawner juggernauts, zero-point mobs, whitelist, then the
	 * finale mirror.
	 */
	public static void recordCustomMobKill(ServerPlayer player, LivingEntity target) {
		FinaleManager finale = FinaleManager.get(player.level().getServer());
		// Players taking part in a finale but not active in it earn nothing from mob kills.
		if (finale.participating(player) && !finale.active(player)) return;
		// Juggernauts from player spawners earn no ladder points.
		if (target instanceof ThoriumJuggernautEntity && target.entityTags().contains("thoriumsmp_player_spawner_juggernaut")) return;
		double points = customMobKillPoints(target);
		if (points <= 0D) return;

		StatsManager manager = get(player.level().getServer());
		if (!manager.isWhitelisted(player.getUUID())) return;
		// The mirror key carries the target's UUID and the call reports one kill. If the mirror
		// takes it, the ladder entry is left unchanged.
		if (FinaleManager.get(player.level().getServer()).scoring().mirror(player, "mob:" + target.getUUID(), points, 1)) return;
		Entry entry = manager.entry(player);
		entry.kills++;
		entry.points += points;
		// Not saved at once. The next interval save in tick writes it.
		manager.dirty = true;
	}

	/**
	 * The command result is the number of rows sent or shown, with a minimum of 1 when sending to
	 * a client.
	 */
	private static int showLadder(CommandSourceStack source) {
		StatsManager manager = get(source.getServer());
		manager.reconcileWhitelist();
		List<LadderS2CPayload.Row> rows = manager.ladderRows();
		ServerPlayer player = source.getPlayer();
		// Clients that can receive the payload get the full list. Everyone else, the console
		// included, gets at most 15 chat lines.
		if (player != null && ServerPlayNetworking.canSend(player, LadderS2CPayload.TYPE)) {
			ServerPlayNetworking.send(player, new LadderS2CPayload(rows));
			// The client shows the ladder itself, so no chat feedback is sent.
			return Math.max(1, rows.size());
		}
		source.sendSystemMessage(Component.literal("Thorium SMP Ladder").withStyle(ChatFormatting.LIGHT_PURPLE));
		if (rows.isEmpty()) {
			source.sendSystemMessage(Component.literal("No stats have been recorded yet.").withStyle(ChatFormatting.GRAY));
			return 1;
		}

		// Example: 40 ranked players show ranks 1 to 15, and the command returns 15.
		int count = Math.min(15, rows.size());
		for (int index = 0; index < count; index++) {
			LadderS2CPayload.Row row = rows.get(index);
			ChatFormatting nameColor = row.thoriumBladeHolder()
				? ChatFormatting.GOLD
				: ChatFormatting.WHITE;
			source.sendSystemMessage(Component.literal("#" + row.rank() + " ").withStyle(ChatFormatting.GOLD)
				.append(Component.literal(row.playerName() + "  ").withStyle(nameColor))
				.append(Component.literal(formatPoints(row.points()) + " Pts").withStyle(ChatFormatting.AQUA))
				.append(Component.literal("  " + formatPlaytime(row.playtimeSeconds())).withStyle(ChatFormatting.DARK_GRAY)));
		}
		return count;
	}

	private List<LadderS2CPayload.Row> ladderRows() {
		List<Entry> sorted = rankedEntries();
		// At most 4096 rows go into one payload.
		int count = Math.min(LadderS2CPayload.MAX_ROWS, sorted.size());
		List<LadderS2CPayload.Row> rows = new ArrayList<>(count);
		// Looked up once per call. Only the matching entry gets the holder flag set.
		UUID thoriumBladeHolderId = BladeCraftLimitManager.currentThoriumBladeHolderId(server);
		for (int index = 0; index < count; index++) {
			Entry entry = sorted.get(index);
			rows.add(new LadderS2CPayload.Row(
				index + 1,
				entry.name,
				entry.points,
				entry.kills,
				entry.deaths,
				entry.playtimeSeconds,
				entry.id.equals(thoriumBladeHolderId)));
		}
		return rows;
	}
	/** Rows are ordered identically to the public /ladder command. */
	public String discordLadderMessage() {
		// Reads the whitelist snapshot as it was last rebuilt, since this method does not call
		// reconcileWhitelist itself.
		List<LadderS2CPayload.Row> rows = ladderRows();
		StringBuilder message = new StringBuilder("**Thorium SMP Ladder**\n");
		if (rows.isEmpty()) return message.append("No stats have been recorded yet.").toString();
		int count = Math.min(15, rows.size());
		for (int index = 0; index < count; index++) {
			LadderS2CPayload.Row row = rows.get(index);
			// In plain text the blade holder is marked by a name prefix rather than a colour.
			message.append(row.rank()).append(". ").append(row.thoriumBladeHolder()
				? "[Thorium Blade] " + row.playerName() : row.playerName())
				.append(" — ").append(formatPoints(row.points())).append(" Pts — ")
				.append(formatPlaytime(row.playtimeSeconds())).append('\n');
		}
		return message.toString();
	}

	/**
	 * Rank is 1-based and 0 means not ranked, for example a player who is off the whitelist and
	 * has no finale receipts.
	 */
	public int ladderRank(UUID playerId) {
		reconcileWhitelist();
		List<Entry> sorted = rankedEntries();
		for (int index = 0; index < sorted.size(); index++) {
			if (sorted.get(index).id.equals(playerId)) return index + 1;
		}
		return 0;
	}

	/**
	 * Non-whitelisted players always get 0, even when an entry is stored for them.
	 */
	public int deathCount(UUID playerId) {
		if (!isWhitelisted(playerId)) return 0;
		Entry entry = entries.get(playerId);
		return entry == null ? 0 : entry.deaths;
	}

	public boolean saveNow() {
		return save();
	}

	/** Removes all ladder stats of one player and saves immediately. */
	public void resetPlayerData(UUID playerId) {
		// Does nothing when no entry exists. If the save fails it throws, but the entry stays
		// removed in memory.
		if (entries.remove(playerId) != null) {
			dirty = true;
			if (!save()) throw new IllegalStateException("Could not save the ladder reset for " + playerId);
		}
	}

	/**
	 * Matches the first stored name ignoring case. Names change only when entry() sees the player,
	 * so this is the last known name.
	 */
	private static int resetPlayer(CommandSourceStack source, String playerName) {
		StatsManager manager = get(source.getServer());
		Optional<Map.Entry<UUID, Entry>> match = manager.entries.entrySet().stream()
			.filter(entry -> entry.getValue().name.equalsIgnoreCase(playerName))
			.findFirst();
		if (match.isEmpty()) {
			source.sendFailure(Component.literal("No ladder stats found for " + playerName + "."));
			return 0;
		}
		// Removed whether or not the player is whitelisted.
		manager.entries.remove(match.get().getKey());
		manager.dirty = true;
		if (!manager.save()) {
			source.sendFailure(Component.literal("Could not save the ladder reset for " + match.get().getValue().name + "."));
			return 0;
		}
		source.sendSuccess(() -> Component.literal("Reset ladder stats for " + match.get().getValue().name + ".")
			.withStyle(ChatFormatting.YELLOW), true);
		return 1;
	}

	/**
	 * Prefers an online whitelisted player, creating an entry if needed, and otherwise searches
	 * stored names. The amount replaces the total; it is not added to it.
	 */
	private static int setPlayerPoints(CommandSourceStack source, String playerName, double points) {
		StatsManager manager = get(source.getServer());
		Entry entry = null;
		ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
		if (onlinePlayer != null && manager.isWhitelisted(onlinePlayer.getUUID())) entry = manager.entry(onlinePlayer);
		if (entry == null) {
			Optional<Entry> match = manager.entries.values().stream()
				.filter(candidate -> candidate.name.equalsIgnoreCase(playerName))
				.findFirst();
			if (match.isEmpty()) {
				source.sendFailure(Component.literal("No ladder stats found for " + playerName + "."));
				return 0;
			}
			entry = match.get();
		}
		entry.points = points;
		manager.dirty = true;
		if (!manager.save()) {
			source.sendFailure(Component.literal("Could not save ladder points for " + entry.name + "."));
			return 0;
		}
		String formattedPoints = formatPoints(points);
		String targetName = entry.name;
		source.sendSuccess(() -> Component.literal("Set " + targetName + "'s ladder points to "
			+ formattedPoints + ".").withStyle(ChatFormatting.YELLOW), true);
		return 1;
	}

	private static boolean canReset(CommandSourceStack source) {
		return PermissionChecks.canUseAdminCommands(source);
	}

	/**
	 * Called every tick, but the body runs once per 20 ticks, so each run counts as one second of
	 * playtime.
	 */
	private void tick() {
		if (server.getTickCount() % 20 != 0) return;

		reconcileWhitelist();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Online players who are not whitelisted accrue nothing and get no entry.
			if (!whitelistedPlayerIds.contains(player.getUUID())) continue;
			Entry entry = entry(player);
			entry.playtimeSeconds++;
			entry.playtimePointRemainderSeconds++;
			dirty = true;
			// Example: a remainder of 3599 becomes 3600 on the next second, drops back to 0, and
			// earns one 0.1-point award.
			if (entry.playtimePointRemainderSeconds >= PLAYTIME_POINT_SECONDS) {
				entry.playtimePointRemainderSeconds -= PLAYTIME_POINT_SECONDS;
				// The key includes total playtime, so each hourly award gets a distinct key. If
				// the mirror takes it, playtime and remainder still advance but the points are not
				// added here.
				if (!FinaleManager.get(server).scoring().mirror(player,
					"playtime:" + entry.playtimeSeconds, PLAYTIME_POINTS_PER_HOUR, 0)) entry.points += PLAYTIME_POINTS_PER_HOUR;
			}
		}
		// Periodic save, and only when something has changed since the last successful save.
		if (dirty && server.getTickCount() % SAVE_INTERVAL_TICKS == 0) save();
	}

	/**
	 * Finale participants are skipped entirely, economy hook included. A whitelisted victim's
	 * death counts for any cause, but kill credit and the penalty need a killer who is another
	 * player on a different team.
	 */
	private void onPlayerDeath(ServerPlayer victim, DamageSource source) {
		if (FinaleManager.get(server).participating(victim)) return;
		ThoriumEconomyManager.get(server).onPlayerDeath(victim);
		Entry victimEntry = null;
		if (isWhitelisted(victim.getUUID())) {
			victimEntry = entry(victim);
			victimEntry.deaths++;
			dirty = true;
		}
		// Suicides, non-player killers and teammate kills stop here, after the death has already
		// been counted.
		if (!(source.getEntity() instanceof ServerPlayer attacker) || attacker == victim || sameTeam(attacker, victim)) return;

		if (isWhitelisted(attacker.getUUID())) {
			Entry attackerEntry = entry(attacker);
			attackerEntry.kills++;
			attackerEntry.points += 1D;
			dirty = true;
		}
		int tick = server.getTickCount();
		// lastPvpPenaltyTick starts at -6000, so a first PvP death at tick 0 gives 6000 >= 6000
		// and costs a point. Another at tick 3000 gives only 3000 and costs nothing. The
		// attacker's whitelist status plays no part.
		if (victimEntry != null && (tick < victimEntry.lastPvpPenaltyTick
			|| tick - victimEntry.lastPvpPenaltyTick >= PVP_DEATH_PENALTY_COOLDOWN_TICKS)) {
			victimEntry.points -= 1D;
			victimEntry.lastPvpPenaltyTick = tick;
		}
		// Runs for every kill that reaches this point, whether or not either player is
		// whitelisted.
		ThoriumEconomyManager.get(server).onLegitimatePvpKill(attacker, victim);
	}

	/**
	 * Same finale and whitelist gates as mob kills. Zero or negative amounts are ignored.
	 */
	private void award(ServerPlayer player, double points) {
		FinaleManager finale = FinaleManager.get(server);
		if (finale.participating(player) && !finale.active(player)) return;
		if (points <= 0D || !isWhitelisted(player.getUUID())) return;
		// Each call uses a fresh random key, so no two awards share a mirror key.
		if (FinaleManager.get(server).scoring()
			.mirror(player, "existing:" + UUID.randomUUID(), points, 0)) return;
		entry(player).points += points;
		dirty = true;
	}

	/**
	 * Creates entries on demand and keeps the stored name in step with the player's current name.
	 * A rename marks the data dirty.
	 */
	private Entry entry(ServerPlayer player) {
		Entry entry = entries.computeIfAbsent(player.getUUID(), id -> new Entry(id, player.getName().getString()));
		String currentName = player.getName().getString();
		if (!entry.name.equals(currentName)) {
			entry.name = currentName;
			dirty = true;
		}
		return entry;
	}

	/**
	 * A player with no team membership is never on the same team as anyone.
	 */
	private boolean sameTeam(ServerPlayer first, ServerPlayer second) {
		TeamManager manager = TeamManager.get(server);
		Optional<TeamManager.TeamMembership> firstTeam = manager.membershipOf(first.getUUID());
		Optional<TeamManager.TeamMembership> secondTeam = manager.membershipOf(second.getUUID());
		return firstTeam.isPresent()
			&& secondTeam.isPresent()
			&& firstTeam.get().teamId().equals(secondTeam.get().teamId());
	}

	/** Returns the top-ranked player of the current ladder, if any. */
	public Optional<NameAndId> seasonLeader() {
		reconcileWhitelist();
		List<Entry> ranked = rankedEntries();
		return ranked.isEmpty()
			? Optional.empty()
			: Optional.of(new NameAndId(ranked.getFirst().id, ranked.getFirst().name));
	}

	/**
	 * Eligible entries are those in the whitelist snapshot or named by any finale receipt. Sorting
	 * is by points descending, then lower-case name: 3.0 "bob" ranks above 2.5 "Amy", and at equal
	 * points "amy" comes before "Bob".
	 */
	private List<Entry> rankedEntries() {
		List<Entry> sorted = new ArrayList<>(entries.size());
		for (Entry entry : entries.values()) {
			if (whitelistedPlayerIds.contains(entry.id)
				|| finaleAwards.values().stream().anyMatch(award -> award.player().equals(entry.id))) {
				sorted.add(entry);
			}
		}
		sorted.sort(Comparator.<Entry>comparingDouble(entry -> entry.points)
			.reversed()
			.thenComparing(entry -> entry.name.toLowerCase(Locale.ROOT)));
		return sorted;
	}

	/**
	 * Rebuilds the snapshot from the live whitelist, skipping entries without a user, and
	 * publishes an immutable copy to the volatile field.
	 */
	private void reconcileWhitelist() {
		Set<UUID> currentWhitelist = new HashSet<>();
		for (UserWhiteListEntry whitelistEntry : server.getPlayerList().getWhiteList().getEntries()) {
			NameAndId player = whitelistEntry.getUser();
			if (player != null) currentWhitelist.add(player.id());
		}
		whitelistedPlayerIds = Set.copyOf(currentWhitelist);
	}

	/**
	 * Live scan of the whitelist on every call, independent of the cached snapshot.
	 */
	private boolean isWhitelisted(UUID playerId) {
		for (UserWhiteListEntry whitelistEntry : server.getPlayerList().getWhiteList().getEntries()) {
			NameAndId player = whitelistEntry.getUser();
			if (player != null && player.id().equals(playerId)) return true;
		}
		return false;
	}

	/**
	 * A missing file leaves an empty manager at the current rules version. Any parse or validation
	 * error aborts the load with an exception instead of starting with partial data.
	 */
	private void read() {
		if (!Files.exists(path)) return;
		try {
			JsonObject root;
			try (Reader reader = Files.newBufferedReader(path)) {
				root = JsonParser.parseReader(reader).getAsJsonObject();
			}
			ladderRulesVersion = root.has(LADDER_RULES_VERSION_KEY)
				? root.get(LADDER_RULES_VERSION_KEY).getAsInt()
				: LEGACY_LADDER_RULES_VERSION;
			JsonArray array = root.has("players") ? root.getAsJsonArray("players") : new JsonArray();
			for (JsonElement element : array) {
				// Non-object elements are skipped, but a malformed player object makes Entry.read
				// throw and aborts the load.
				if (!element.isJsonObject()) continue;
				Entry entry = Entry.read(element.getAsJsonObject());
				entries.put(entry.id, entry);
			}
			// Each receipt must have its required fields and a finite points value. A repeated id
			// aborts the load.
			if (root.has("finaleAwards")) for (JsonElement existing : root.getAsJsonArray("finaleAwards")) {
				FinaleAward award = GSON.fromJson(existing, FinaleAward.class);
				if (award.id() == null || award.run() == null || award.player() == null
					|| !Double.isFinite(award.points()) || finaleAwards.putIfAbsent(award.id(), award) != null)
					throw new IOException("Invalid/duplicate finale receipt");
			}
			// Runs only after every player and receipt has been read, so the backup and any
			// recalculated save see the complete data.
			migrateLadderRules();
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not read ladder stats from {}.", path, exception);
			throw new IllegalStateException("Cannot load season ladder safely: " + path, exception);
		}
	}

	/**
	 * Replaces every player's points with a total derived only from playtime, keeping kills,
	 * deaths and playtime. Without a backup it returns early and leaves the version old, so the
	 * next load tries again.
	 */
	private void migrateLadderRules() {
		if (ladderRulesVersion >= CURRENT_LADDER_RULES_VERSION) return;
		if (!createPreRecalculationBackup()) {
			ThoriumSMP.LOGGER.error("Ladder point recalculation was skipped because the existing stats backup could not be created.");
			return;
		}
		for (Entry entry : entries.values()) {
			// Example: 9000 seconds gives 2 completed hours, so 0.2 points, and a remainder of
			// 1800 seconds.
			long playtimeSeconds = Math.max(0L, entry.playtimeSeconds);
			long completedHours = playtimeSeconds / PLAYTIME_POINT_SECONDS;
			// Eliminate floating-point drift before storing the recalculated point total.
			entry.points = Math.round((completedHours * PLAYTIME_POINTS_PER_HOUR) * 10D) / 10D;
			entry.playtimePointRemainderSeconds = (int)(playtimeSeconds % PLAYTIME_POINT_SECONDS);
		}
		ladderRulesVersion = CURRENT_LADDER_RULES_VERSION;
		dirty = true;
		// On failure dirty stays true, so the interval save in tick writes the result later.
		if (save()) {
			ThoriumSMP.LOGGER.info("Recalculated ladder points from playtime for {} stored players. Playtime and combat records were preserved. Backup saved to {}.",
				entries.size(), path.resolveSibling(PRE_RECALCULATION_BACKUP_FILE_NAME));
		} else {
			// Keep the in-memory result, but the next save attempt must still happen.
			ThoriumSMP.LOGGER.error("Recalculated ladder points could not be saved. The server will retry while running.");
		}
	}

	/**
	 * An existing regular file is kept as is, so the first backup is never overwritten. Anything
	 * else at that path blocks the migration.
	 */
	private boolean createPreRecalculationBackup() {
		Path backupPath = path.resolveSibling(PRE_RECALCULATION_BACKUP_FILE_NAME);
		if (Files.isRegularFile(backupPath)) return true;
		if (Files.exists(backupPath)) {
			ThoriumSMP.LOGGER.error("Ladder backup path exists but is not a file: {}.", backupPath);
			return false;
		}
		try {
			// Copies the file as it was read, since nothing has been written to it yet during this
			// load.
			Files.copy(path, backupPath);
			return true;
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not back up ladder stats to {}.", backupPath, exception);
			return false;
		}
	}

	/**
	 * Returns true only after the write completes, and only then clears dirty. The whole JSON tree
	 * is built from memory before any file access.
	 */
	private boolean save() {
		JsonObject root = new JsonObject();
		root.addProperty(LADDER_RULES_VERSION_KEY, ladderRulesVersion);
		JsonArray array = new JsonArray();
		for (Entry entry : entries.values()) array.add(entry.write());
		root.add("players", array);
		// Receipts are written in insertion order.
		root.add("finaleAwards", GSON.toJsonTree(new ArrayList<>(finaleAwards.values())));
		// The JSON tree is built first, then written through an atomic file replacement.
		try {
			// Up to four attempts, and only access-denied errors are retried. Any other
			// IOException ends the save at once.
			for (int attempt = 0;; attempt++) {
				try {
					AtomicFiles.write(path, output -> GSON.toJson(root, output));
					break;
				} catch (AccessDeniedException transientSharingViolation) {
					// Another process may briefly hold the file open; retry with a growing delay.
					if (attempt >= 3) throw transientSharingViolation;
					// Waits 5, 10 and then 20 ms (5 << attempt). On interrupt it restores the flag
					// and gives up with the original error.
					try { Thread.sleep(5L << attempt); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); throw transientSharingViolation; }
				}
			}
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save ladder stats to {}.", path, exception);
			return false;
		}
		dirty = false;
		return true;
	}

	/**
	 * The switch must cover every tier, or it does not compile. Example: a DIAMOND upgrade is
	 * worth 1.5 points.
	 */
	private static double armorUpgradePoints(ThoriumFuelTier tier) {
		return switch (tier) {
			case IRON, GOLD -> 0.5D;
			case DIAMOND -> 1.5D;
			case FROST_CRYSTAL, LAPIS_NEXUS -> 2D;
			case NETHERITE -> 3D;
		};
	}

	/**
	 * Mobs of any other type are worth 0, and recordCustomMobKill ignores them.
	 */
	private static double customMobKillPoints(LivingEntity target) {
		if (target instanceof ThoriumColossusEntity) return 10D;
		if (target instanceof ThoriumJuggernautEntity) return 3D;
		if (target instanceof NexusSentinelEntity) return 2D;
		return 0D;
	}

	/**
	 * Near-whole values print without decimals: 2.9996 rounds to 3 with a gap of 0.0004, giving
	 * "3", while 2.5 gives "2.5".
	 */
	private static String formatPoints(double points) {
		double rounded = Math.rint(points);
		if (Math.abs(points - rounded) < 0.001D) return Integer.toString((int)rounded);
		return String.format(Locale.ROOT, "%.1f", points);
	}

	/**
	 * Example: 3725 seconds gives "1h 2m". Under a minute shows "1m", so 59 seconds does not print
	 * as zero.
	 */
	private static String formatPlaytime(long seconds) {
		long hours = seconds / 3_600L;
		long minutes = (seconds % 3_600L) / 60L;
		if (hours > 0L) return hours + "h " + minutes + "m";
		return Math.max(1L, minutes) + "m";
	}

	/**
	 * Mutable per-player record. Callers change fields in place and then set dirty on the manager.
	 */
	private static final class Entry {
		private final UUID id;
		private String name;
		private double points;
		private int kills;
		private int deaths;
		private long playtimeSeconds;
		private int playtimePointRemainderSeconds;
		/**
		 * Starts one full cooldown in the past, so a player's first PvP death can already be
		 * penalised.
		 */
		private int lastPvpPenaltyTick = -PVP_DEATH_PENALTY_COOLDOWN_TICKS;

		private Entry(UUID id, String name) {
			this.id = id;
			this.name = name;
		}

		private JsonObject write() {
			JsonObject json = new JsonObject();
			json.addProperty("id", id.toString());
			json.addProperty("name", name);
			json.addProperty("points", points);
			json.addProperty("kills", kills);
			json.addProperty("deaths", deaths);
			json.addProperty("playtimeSeconds", playtimeSeconds);
			json.addProperty("playtimePointRemainderSeconds", playtimePointRemainderSeconds);
			json.addProperty("lastPvpPenaltyTick", lastPvpPenaltyTick);
			return json;
		}

		/**
		 * id and name are required, and a missing one throws and aborts read. Every other missing
		 * field takes its default.
		 */
		private static Entry read(JsonObject json) {
			Entry entry = new Entry(UUID.fromString(json.get("id").getAsString()), json.get("name").getAsString());
			entry.points = json.has("points") ? json.get("points").getAsDouble() : 0D;
			entry.kills = json.has("kills") ? json.get("kills").getAsInt() : 0;
			entry.deaths = json.has("deaths") ? json.get("deaths").getAsInt() : 0;
			entry.playtimeSeconds = json.has("playtimeSeconds") ? json.get("playtimeSeconds").getAsLong() : 0L;
			entry.playtimePointRemainderSeconds = json.has("playtimePointRemainderSeconds")
				? json.get("playtimePointRemainderSeconds").getAsInt()
				: 0;
			entry.lastPvpPenaltyTick = json.has("lastPvpPenaltyTick")
				? json.get("lastPvpPenaltyTick").getAsInt()
				: -PVP_DEATH_PENALTY_COOLDOWN_TICKS;
			return entry;
		}
	}
}
