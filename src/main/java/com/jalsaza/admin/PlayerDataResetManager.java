/*
 * Lets an in-game admin wipe one player's saved progress after a timed confirmation, backing up
 * the affected files first. A command asks for confirmation, and the confirm step saves every
 * subsystem, copies the files into a timestamped backup folder and queues the reset. An offline
 * target is reset at once. An online target is emptied and kicked, and the server tick finishes
 * the reset once they are gone. The joining hook kicks the target again if they reconnect before
 * the reset completes. One instance per running server holds all pending confirmations and queued
 * resets.
 */
package com.jalsaza.admin;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ThoriumArmorFuelManager;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.endfight.EndFightManager;
import com.jalsaza.mixin.PlayerListAccessor;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.stronghold.StrongholdManager;
import com.jalsaza.team.TeamManager;
import com.jalsaza.team.TeamStorageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.ScoreHolder;

public final class PlayerDataResetManager {
	/**
	 * 600 ticks, which is 30 seconds at the normal 20 ticks per second, for the admin to click
	 * confirm.
	 */
	private static final int CONFIRMATION_TICKS = 20 * 30;
	/**
	 * 300 ticks, about 15 seconds, for a kicked target to leave before the queued reset is
	 * abandoned.
	 */
	private static final int DISCONNECT_TIMEOUT_TICKS = 20 * 15;
	/**
	 * Milliseconds and the host's local zone make backup folder names sort by time. Two resets of
	 * the same player in the same second still get different names.
	 */
	private static final DateTimeFormatter BACKUP_TIME = DateTimeFormatter
			.ofPattern("yyyyMMdd_HHmmss_SSS", Locale.ROOT)
			.withZone(ZoneId.systemDefault());
	/**
	 * Paths relative to the world root, copied into every backup. Any file that does not exist is
	 * skipped, so listing both scoreboard locations does no harm.
	 */
	private static final List<Path> SHARED_BACKUP_FILES = List.of(
			Path.of("data", "scoreboard.dat"),
			Path.of("data", "minecraft", "scoreboard.dat"),
			Path.of("thoriumsmp_stats.json"),
			Path.of("thoriumsmp_economy.json"),
			Path.of("thoriumsmp_armor_fuel.json"),
			Path.of("thoriumsmp_teams.json"),
			Path.of("thoriumsmp_claims.json"),
			Path.of("thoriumsmp_team_storage.json"),
			Path.of("thoriumsmp_stadium.json"),
			Path.of("thoriumsmp_stronghold.json"),
			Path.of("thoriumsmp_end_fight.json")
	);

	/**
	 * Volatile, so a lookup on any thread sees the instance stored by the most recent load.
	 */
	private static volatile PlayerDataResetManager current;

	private final MinecraftServer server;
	private final Path worldRoot;
	/**
	 * Keyed by the admin's UUID, so each admin has at most one pending confirmation. A newer
	 * request replaces the older one.
	 */
	private final Map<UUID, Confirmation> confirmations = new LinkedHashMap<>();
	/**
	 * Keyed by the target's UUID. An entry blocks new requests and rejoins until completeReset or
	 * the timeout in tick removes it.
	 */
	private final Map<UUID, QueuedReset> queuedResets = new LinkedHashMap<>();

	private PlayerDataResetManager(MinecraftServer server) {
		this.server = server;
		this.worldRoot = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
	}

	public static void initialize() {
		ServerLifecycleEvents.SERVER_STARTED.register(PlayerDataResetManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(PlayerDataResetManager::clear);
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
				get(server).handleJoin(handler.getPlayer()));
	}

	public static LiteralArgumentBuilder<CommandSourceStack> command() {
		return Commands.literal("resetplayer")
				.then(Commands.argument("player", StringArgumentType.word())
						.executes(context -> get(context.getSource().getServer())
								.requestReset(
										context.getSource(),
										StringArgumentType.getString(context, "player")
								))
						.then(Commands.literal("confirm")
								.executes(context -> get(context.getSource().getServer())
										.confirmReset(
												context.getSource(),
												StringArgumentType.getString(context, "player")
										))));
	}

	/**
	 * Builds a fresh instance if none exists or if the stored one belongs to a different server
	 * object. Callers never see null.
	 */
	private static PlayerDataResetManager get(MinecraftServer server) {
		PlayerDataResetManager manager = current;
		if (manager == null || manager.server != server) {
			manager = load(server);
		}
		return manager;
	}

	private static PlayerDataResetManager load(MinecraftServer server) {
		PlayerDataResetManager manager = new PlayerDataResetManager(server);
		current = manager;
		return manager;
	}

	/**
	 * Only clears when the stopping server owns the stored instance, so a stale stop cannot wipe a
	 * newer server's state.
	 */
	private static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.confirmations.clear();
			current.queuedResets.clear();
			current = null;
		}
	}

	/**
	 * Checks the target only enough to warn and show the button; nothing is changed until
	 * confirmReset runs. Console senders are refused because the confirmation is keyed by a player
	 * UUID.
	 */
	private int requestReset(CommandSourceStack source, String playerName) {
		ServerPlayer administrator = source.getPlayer();
		if (administrator == null) {
			source.sendFailure(Component.literal("Confirm in game as an admin."));
			return 0;
		}

		NameAndId target = resolvePlayer(playerName).orElse(null);
		if (target == null) {
			source.sendFailure(Component.literal("Player not found or name is ambiguous. Use UUID."));
			return 0;
		}
		if (queuedResets.containsKey(target.id())) {
			source.sendFailure(Component.literal("A reset is already running for " + target.name() + "."));
			return 0;
		}

		// The deadline is stored as an absolute tick. A request at tick 1000 can be confirmed up
		// to and including tick 1600.
		confirmations.put(
				administrator.getUUID(),
				new Confirmation(target, server.getTickCount() + CONFIRMATION_TICKS)
		);
		source.sendSystemMessage(Component.literal("PLAYER DATA RESET")
				.withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
		source.sendSystemMessage(Component.literal(
				"Permanently reset " + target.name() + "?\n" +
						"Wipes inventory, Ender Chest, XP and advancements.\n" +
						"Wipes stats, Coins, ladder, team and mod progress."
		).withStyle(ChatFormatting.YELLOW));
		source.sendSystemMessage(Component.literal(
				"Keeps whitelist, OP and weapon craft limits.\n" +
						"A backup is made first."
		).withStyle(ChatFormatting.GRAY));
		if (server.getPlayerList().getPlayer(target.id()) != null) {
			source.sendSystemMessage(Component.literal("Online player will be disconnected first.")
					.withStyle(ChatFormatting.GOLD));
		}
		source.sendSystemMessage(confirmButton(target));
		return 1;
	}

	private int confirmReset(CommandSourceStack source, String playerName) {
		ServerPlayer administrator = source.getPlayer();
		if (administrator == null) {
			source.sendFailure(Component.literal("Confirm in game as an admin."));
			return 0;
		}

		// The confirmation is removed before it is checked, so a wrong name or a late click uses
		// it up and the admin must request again.
		Confirmation confirmation = confirmations.remove(administrator.getUUID());
		if (confirmation == null
				|| confirmation.expiresAtTick < server.getTickCount()
				|| !matches(confirmation.target, playerName)) {
			source.sendFailure(Component.literal("Confirmation expired. Run reset again."));
			return 0;
		}
		if (queuedResets.containsKey(confirmation.target.id())) {
			source.sendFailure(Component.literal("A reset is already running for " + confirmation.target.name() + "."));
			return 0;
		}

		// Saves run before the backup so the copies hold current data. Any exception here or later
		// in this block is reported to the admin as a backup failure.
		try {
			flushForBackup();
			Path backup = createBackup(confirmation.target, administrator);
			QueuedReset reset = new QueuedReset(
					confirmation.target,
					administrator.getUUID(),
					administrator.getName().getString(),
					backup,
					server.getTickCount() + DISCONNECT_TIMEOUT_TICKS
			);
			// The reset is queued before the kick, so a rejoin during the disconnect is already
			// caught by handleJoin.
			queuedResets.put(confirmation.target.id(), reset);

			CombatTagManager.resetPlayerData(confirmation.target.id());
			ServerPlayer online = server.getPlayerList().getPlayer(confirmation.target.id());
			// For an online target, the cleared inventories are what the disconnect saves.
			// Deleting files and wiping stores then waits for tick, after the player has left the
			// list.
			if (online != null) {
				StadiumManager.get(server).preparePlayerDataReset(online);
				wipeLoadedInventories(online);
				online.connection.disconnect(Component.literal("An admin is resetting your player data."));
				source.sendSuccess(
						() -> Component.literal("Disconnected " + confirmation.target.name() + ". Reset finishing."),
						false
				);
				return 1;
			}

			// An offline target is reset immediately, and the command result reflects whether that
			// worked.
			return completeReset(reset) ? 1 : 0;
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error(
					"Could not prepare the player data reset for {}.",
					confirmation.target,
					exception
			);
			source.sendFailure(Component.literal("Reset stopped. Backup failed."));
			return 0;
		}
	}

	private void tick() {
		int currentTick = server.getTickCount();
		// Drops stale confirmations every tick, so the pending map cannot grow when admins never
		// click.
		confirmations.entrySet().removeIf(entry -> entry.getValue().expiresAtTick < currentTick);
		// Iterates over a copy because completeReset and the timeout both remove entries from
		// queuedResets during the loop.
		for (QueuedReset reset : List.copyOf(queuedResets.values())) {
			ServerPlayer online = server.getPlayerList().getPlayer(reset.target.id());
			if (online == null) {
				completeReset(reset);
				continue;
			}
			// The comparison is strict, so a deadline of tick 1300 times out at tick 1301. A
			// timed-out reset is dropped without deleting anything, and the backup stays on disk.
			if (currentTick > reset.disconnectDeadlineTick) {
				queuedResets.remove(reset.target.id());
				ThoriumSMP.LOGGER.error(
						"Player data reset for {} timed out waiting for disconnect. Backup: {}",
						reset.target,
						reset.backupDirectory
				);
				notifyAdministrator(reset, Component.literal(
						"Could not reset " + reset.target.name() + "; player still connected. Keep backup. Check logs."
				).withStyle(ChatFormatting.RED));
			}
		}
	}

	/**
	 * Only targets with a queued reset are affected. Clearing the combat tag first lets the kick
	 * go through without combat handling for this player.
	 */
	private void handleJoin(ServerPlayer player) {
		if (!queuedResets.containsKey(player.getUUID())) {
			return;
		}
		CombatTagManager.resetPlayerData(player.getUUID());
		player.connection.disconnect(Component.literal("Reset in progress. Reconnect shortly."));
	}

	/**
	 * Works in order: in-memory vanilla data, files on disk, scoreboard by name, then the mod's
	 * own stores. Any exception stops the remaining steps, and steps already done are not undone.
	 */
	private boolean completeReset(QueuedReset reset) {
		try {
			// Dropping the cached stats and advancements objects means no in-memory copy of the
			// old data survives after the files are deleted.
			clearVanillaCaches(reset.target.id());
			deleteVanillaFiles(reset.target.id());
			resetScoreboard(reset.target.name());
			resetThoriumData(reset.target.id());
			// APPEND without CREATE requires the reset.txt written by createBackup to exist. If
			// that file is missing, the write throws and the reset is reported as failed.
			Files.writeString(
					reset.backupDirectory.resolve("reset.txt"),
					System.lineSeparator() + "Completed: " + Instant.now() + System.lineSeparator(),
					StandardOpenOption.APPEND
			);
			queuedResets.remove(reset.target.id());
			ThoriumSMP.LOGGER.warn(
					"{} reset all player data for {} ({}). Backup: {}",
					reset.administratorName,
					reset.target.name(),
					reset.target.id(),
					reset.backupDirectory
			);
			notifyAdministrator(reset, Component.literal(
					"Reset complete: " + reset.target.name() + ". Backup: " +
							worldRoot.relativize(reset.backupDirectory) + "."
			).withStyle(ChatFormatting.GREEN));
			return true;
		} catch (Exception exception) {
			queuedResets.remove(reset.target.id());
			ThoriumSMP.LOGGER.error(
					"Player data reset failed for {}. Backup: {}",
					reset.target,
					reset.backupDirectory,
					exception
			);
			notifyAdministrator(reset, Component.literal(
					"Reset failed: " + reset.target.name() + ". Keep backup: " +
							worldRoot.relativize(reset.backupDirectory) + ". Check server logs."
			).withStyle(ChatFormatting.RED));
			return false;
		}
	}

	/**
	 * Only the ladder save reports failure, and it stops the reset before any backup is made. The
	 * other saves are called without checking a result.
	 */
	private void flushForBackup() {
		server.getPlayerList().saveAll();
		if (!StatsManager.get(server).saveNow()) {
			throw new IllegalStateException("Could not save ladder data before the reset backup");
		}
		ThoriumEconomyManager.get(server).saveNow();
		ThoriumArmorFuelManager.get(server).saveNow();
		TeamManager.get(server).saveNow();
		TeamClaimManager.get(server).saveNow();
		TeamStorageManager.get(server).saveNow();
		StadiumManager.get(server).saveNow();
		StrongholdManager.get(server).saveNow();
		EndFightManager.get(server).saveNow();
	}

	private Path createBackup(NameAndId target, ServerPlayer administrator) throws IOException {
		// Every character outside letters, digits, dot and underscore becomes an underscore. For
		// example, "a b-c" becomes "a_b_c", which keeps the folder name valid on common file
		// systems.
		String safeName = target.name().replaceAll("[^A-Za-z0-9._]", "_");
		Path backupDirectory = worldRoot.resolve("thoriumsmp_player_reset_backups")
				.resolve(BACKUP_TIME.format(Instant.now()) + "_" + safeName + "_" + target.id());
		Files.createDirectories(backupDirectory);
		for (Path relative : playerFiles(target.id())) {
			copyIfPresent(relative, backupDirectory);
		}
		for (Path relative : SHARED_BACKUP_FILES) {
			copyIfPresent(relative, backupDirectory);
		}
		// A manifest is written last. completeReset later appends a completion line to it, so a
		// manifest without that line marks a reset that never finished.
		String manifest = "Thorium Nexus player data reset backup" + System.lineSeparator() +
				"Player: " + target.name() + System.lineSeparator() +
				"UUID: " + target.id() + System.lineSeparator() +
				"Administrator: " + administrator.getName().getString() + System.lineSeparator() +
				"Created: " + Instant.now() + System.lineSeparator() +
				"Whitelist and operator entries were not changed." + System.lineSeparator();
		Files.writeString(backupDirectory.resolve("reset.txt"), manifest);
		return backupDirectory;
	}

	/**
	 * Mirrors the path under the backup folder. For example, playerdata/<uuid>.dat lands in
	 * backup/playerdata/<uuid>.dat, which lets the copy be restored to the same place. Directories
	 * and missing files are skipped.
	 */
	private void copyIfPresent(Path relative, Path backupDirectory) throws IOException {
		Path source = worldRoot.resolve(relative);
		if (!Files.isRegularFile(source)) {
			return;
		}
		Path destination = backupDirectory.resolve(relative);
		Files.createDirectories(destination.getParent());
		Files.copy(
				source,
				destination,
				StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.COPY_ATTRIBUTES
		);
	}

	/**
	 * Uses the PlayerListAccessor interface, cast from the live player list, to reach its per-UUID
	 * stats and advancements maps.
	 */
	private void clearVanillaCaches(UUID playerId) {
		PlayerListAccessor playerList = (PlayerListAccessor) server.getPlayerList();
		playerList.thoriumsmp$getStats().remove(playerId);
		playerList.thoriumsmp$getAdvancements().remove(playerId);
	}

	/**
	 * deleteIfExists treats a missing file as done, so the fallback paths in playerFiles that do
	 * not exist cause no error.
	 */
	private void deleteVanillaFiles(UUID playerId) throws IOException {
		for (Path relative : playerFiles(playerId)) {
			Files.deleteIfExists(worldRoot.resolve(relative));
		}
	}

	/**
	 * Scores and team membership are keyed by the player's name, so a target resolved under an
	 * outdated name leaves the current name's entries alone.
	 */
	private void resetScoreboard(String playerName) {
		ScoreHolder holder = ScoreHolder.forNameOnly(playerName);
		server.getScoreboard().resetAllPlayerScores(holder);
		server.getScoreboard().removePlayerFromTeam(playerName);
	}

	/**
	 * The combat tag is cleared again here because an offline reset reaches this point from
	 * confirmReset or tick without a kick in between.
	 */
	private void resetThoriumData(UUID playerId) {
		CombatTagManager.resetPlayerData(playerId);
		StadiumManager.get(server).resetPlayerData(playerId);
		StrongholdManager.get(server).resetPlayerData(playerId);
		EndFightManager.get(server).resetPlayerData(playerId);
		TeamClaimManager.get(server).resetPlayerData(playerId);
		TeamManager.get(server).resetPlayerData(playerId);
		ThoriumArmorFuelManager.get(server).resetPlayerData(playerId);
		ThoriumEconomyManager.get(server).resetPlayerData(playerId);
		StatsManager.get(server).resetPlayerData(playerId);
	}

	/**
	 * Clears the cursor, inventory and Ender Chest, closes any open menu, then clears again.
	 * Closing the menu can move items from the cursor or a crafting grid back into the inventory.
	 */
	private static void wipeLoadedInventories(ServerPlayer player) {
		player.containerMenu.setCarried(ItemStack.EMPTY);
		player.getInventory().clearContent();
		player.getEnderChestInventory().clearContent();
		player.closeContainer();
		player.containerMenu.setCarried(ItemStack.EMPTY);
		player.getInventory().clearContent();
		player.getEnderChestInventory().clearContent();
	}

	/**
	 * Lookup order: online players, whitelist, cached profile by UUID, cached profile by name,
	 * then a remote profile lookup by name. The first hit wins, and failures give an empty result.
	 */
	private Optional<NameAndId> resolvePlayer(String playerNameOrId) {
		ServerPlayer online = server.getPlayerList().getPlayerByName(playerNameOrId);
		if (online != null) {
			return Optional.of(online.nameAndId());
		}

		NameAndId whitelisted = null;
		for (UserWhiteListEntry entry : server.getPlayerList().getWhiteList().getEntries()) {
			NameAndId known = entry.getUser();
			if (known != null && matches(known, playerNameOrId)) {
				// Two whitelist entries matching the same input with different UUIDs make the name
				// ambiguous. The method then returns empty instead of guessing.
				if (whitelisted != null && !whitelisted.id().equals(known.id())) {
					return Optional.empty();
				}
				whitelisted = known;
			}
		}
		if (whitelisted != null) {
			return Optional.of(whitelisted);
		}

		try {
			// Input that is not a UUID throws here and continues to the name lookups. A valid UUID
			// missing from the cache also continues, and is then tried as a name.
			UUID playerId = UUID.fromString(playerNameOrId);
			Optional<NameAndId> cached = server.services().nameToIdCache().get(playerId);
			if (cached.isPresent()) {
				return cached;
			}
		} catch (IllegalArgumentException ignored) {
			// Names are resolved below.
		}

		Optional<NameAndId> cached = server.services().nameToIdCache().get(playerNameOrId);
		if (cached.isPresent()) {
			return cached;
		}
		// The remote fetch can fail on network errors. Such a failure is logged and treated the
		// same as an unknown player.
		try {
			return server.services().profileResolver()
					.fetchByName(playerNameOrId)
					.map(NameAndId::new);
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.warn(
					"Could not resolve player profile {} for a data reset.",
					playerNameOrId,
					exception
			);
			return Optional.empty();
		}
	}

	/**
	 * Messages are lost if the admin has logged off by the time a queued reset completes or times
	 * out; only the log keeps the outcome.
	 */
	private void notifyAdministrator(QueuedReset reset, Component message) {
		ServerPlayer administrator = server.getPlayerList().getPlayer(reset.administratorId);
		if (administrator != null) {
			administrator.sendSystemMessage(message);
		}
	}

	private static MutableComponent confirmButton(NameAndId target) {
		// Sends the UUID rather than the name, so clicking still targets the same player if names
		// are ambiguous or have changed.
		String command = "/admin resetplayer " + target.id() + " confirm";
		return Component.literal("[CONFIRM RESET " + target.name() + "]")
				.withStyle(style -> style
						.withColor(ChatFormatting.RED)
						.withBold(true)
						.withClickEvent(new ClickEvent.RunCommand(command))
						.withHoverEvent(new HoverEvent.ShowText(
								Component.literal("Permanently reset this player's data")
						)));
	}

	/**
	 * Both comparisons ignore case. An upper-case UUID typed by hand still matches, because
	 * UUID.toString is lower case.
	 */
	private static boolean matches(NameAndId target, String playerNameOrId) {
		return target.name().equalsIgnoreCase(playerNameOrId)
				|| target.id().toString().equalsIgnoreCase(playerNameOrId);
	}

	/**
	 * Relative paths of the player's data, stats and advancements files. The fixed folders are
	 * added alongside the server-reported ones, and the set removes duplicates when they are the
	 * same.
	 */
	private List<Path> playerFiles(UUID playerId) {
		String id = playerId.toString();
		LinkedHashSet<Path> paths = new LinkedHashSet<>();
		Path data = relativeWorldPath(LevelResource.PLAYER_DATA_DIR);
		paths.add(data.resolve(id + ".dat"));
		paths.add(data.resolve(id + ".dat_old"));

		paths.add(relativeWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json"));
		paths.add(relativeWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"));

		// Also cover the same files directly under the world folder.
		paths.add(Path.of("playerdata", id + ".dat"));
		paths.add(Path.of("playerdata", id + ".dat_old"));
		paths.add(Path.of("stats", id + ".json"));
		paths.add(Path.of("advancements", id + ".json"));
		return List.copyOf(paths);
	}

	/**
	 * Returns a path relative to the world root so it can be reused for backup layout. Anything
	 * outside the root is refused, since relativizing it would yield a path climbing out with
	 * "..".
	 */
	private Path relativeWorldPath(LevelResource resource) {
		Path path = server.getWorldPath(resource).toAbsolutePath().normalize();
		if (!path.startsWith(worldRoot)) {
			throw new IllegalStateException("Player data path is outside the world: " + path);
		}
		return worldRoot.relativize(path);
	}

	/**
	 * One pending request per admin: the chosen target and the last tick at which confirmation is
	 * accepted.
	 */
	private record Confirmation(NameAndId target, int expiresAtTick) {
	}

	/**
	 * Carries what tick needs after the command returns: who to notify, where the backup lives,
	 * and when to stop waiting for the disconnect.
	 */
	private record QueuedReset(
			NameAndId target,
			UUID administratorId,
			String administratorName,
			Path backupDirectory,
			int disconnectDeadlineTick
	) {
	}
}
