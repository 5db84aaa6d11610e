/*
 * Keeps one 18-slot shared container per team id and stores them as JSON in the world root folder.
 * One instance is cached in a volatile static: get reads from disk when the cache is empty or
 * belongs to another server, load replaces the cache, and clear saves and drops it. Edits mark the
 * manager dirty through TeamStorage.setChanged, tick writes every 100 ticks while dirty, and
 * remove and saveNow write at once. Reading skips bad slots or team entries with a warning. A file
 * that cannot be read at all leaves storage empty and is handed to AtomicFiles.keepUnreadableCopy.
 */
package com.jalsaza.team;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class TeamStorageManager {
	private static final int STORAGE_SIZE = 18;
	/**
	 * At the vanilla rate of 20 ticks per second, this is a save check every 5 seconds.
	 */
	private static final int SAVE_INTERVAL_TICKS = 100;
	private static final String FILE_NAME = "thoriumsmp_team_storage.json";
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static volatile TeamStorageManager current;

	private final MinecraftServer server;
	private final Path path;
	private final Map<UUID, TeamStorage> storageByTeam = new LinkedHashMap<>();
	private boolean dirty;

	private TeamStorageManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	public static TeamStorageManager get(MinecraftServer server) {
		TeamStorageManager manager = current;
		if (manager == null || manager.server != server) {
			manager = load(server);
		}
		return manager;
	}

	public static TeamStorageManager load(MinecraftServer server) {
		TeamStorageManager manager = new TeamStorageManager(server);
		manager.read();
		current = manager;
		return manager;
	}

	/**
	 * A stop event for a server other than the cached one leaves the cache untouched.
	 */
	public static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.save();
			current = null;
		}
	}

	/**
	 * Returns "" after opening the menu, or a refusal reason. The checks run in order: feature
	 * toggles, team membership, then the PvP combat lock.
	 */
	public String open(ServerPlayer player) {
		if (!AdminState.get(server).isEnabled(ServerFeature.TEAMS) || !AdminState.get(server).isEnabled(ServerFeature.TEAM_STORAGE)) {
			return "Team Storage is disabled.";
		}
		TeamManager.TeamMembership membership = TeamManager.get(server).membershipOf(player.getUUID()).orElse(null);
		if (membership == null) {
			return "Join a team first.";
		}
		int lockSeconds = CombatTagManager.teamStorageLockSeconds(player);
		if (lockSeconds > 0) {
			return "Team Storage is locked for " + lockSeconds + " more seconds after PvP combat.";
		}
		// Containers are created on first open. An untouched new one is still written on the next
		// save as a team entry with an empty slots array.
		TeamStorage storage = storageByTeam.computeIfAbsent(membership.teamId(), TeamStorage::new);
		// The menu wraps this same TeamStorage object, so player edits land directly in it and set
		// dirty through setChanged. The title key receives the team name as its argument.
		player.openMenu(new SimpleMenuProvider((syncId, inventory, menuPlayer) -> new TeamStorageMenu(syncId, inventory, storage),
				Component.translatable("screen.thoriumsmp.team.storage.title", membership.teamName())));
		return "";
	}

	public void remove(UUID teamId) {
		// A file write happens only if the team actually had a container.
		if (storageByTeam.remove(teamId) != null) {
			save();
		}
	}

	public void saveNow() {
		save();
	}

	public void tick() {
		// Saves fall only on ticks that are multiples of 100: an edit at tick 301 is written at
		// tick 400, and tick 399 does nothing.
		if (dirty && server.getTickCount() % SAVE_INTERVAL_TICKS == 0) {
			save();
		}
	}

	private void read() {
		if (!Files.exists(path)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			// A file without "teams" loads as no storage at all.
			JsonArray teams = root.has("teams") ? root.getAsJsonArray("teams") : new JsonArray();
			// RegistryOps lets the ItemStack codec resolve registry entries such as items against
			// this server's registries.
			RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
			for (JsonElement teamElement : teams) {
				try {
					JsonObject teamJson = teamElement.getAsJsonObject();
					UUID teamId = UUID.fromString(teamJson.get("teamId").getAsString());
					TeamStorage storage = new TeamStorage(teamId);
					JsonArray slots = teamJson.has("slots") ? teamJson.getAsJsonArray("slots") : new JsonArray();
					for (JsonElement slotElement : slots) {
						try {
							JsonObject slotJson = slotElement.getAsJsonObject();
							int slot = slotJson.get("slot").getAsInt();
							// Indices outside 0..17, for example 18 or -1, and slots without a
							// stack are skipped.
							if (slot < 0 || slot >= STORAGE_SIZE || !slotJson.has("stack")) {
								continue;
							}
							// resultOrPartial logs the codec error and still keeps a partial
							// result if the codec produced one.
							ItemStack.CODEC.parse(ops, slotJson.get("stack"))
									.resultOrPartial(message -> ThoriumSMP.LOGGER.warn("Skipped a Team Storage item for {}: {}", teamId, message))
									.ifPresent(stack -> storage.setItemSilently(slot, stack));
						} catch (Exception exception) {
							ThoriumSMP.LOGGER.warn("Skipped an invalid Team Storage slot for {}.", teamId, exception);
						}
					}
					storageByTeam.put(teamId, storage);
				} catch (Exception exception) {
					ThoriumSMP.LOGGER.warn("Skipped an invalid Team Storage entry in {}.", path, exception);
				}
			}
		} catch (Exception exception) {
			// A failure of the whole file discards any entries already parsed, so the manager
			// starts empty rather than half-loaded.
			ThoriumSMP.LOGGER.error("Could not read Team Storage data from {}.", path, exception);
			storageByTeam.clear();
			AtomicFiles.keepUnreadableCopy(path);
		}
	}

	private void save() {
		JsonObject root = new JsonObject();
		JsonArray teams = new JsonArray();
		RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
		for (var entry : storageByTeam.entrySet()) {
			JsonObject teamJson = new JsonObject();
			teamJson.addProperty("teamId", entry.getKey().toString());
			JsonArray slots = new JsonArray();
			// Empty slots are not written, so the file lists only occupied slots with their index.
			// read restores each one to that same index.
			for (int slot = 0; slot < STORAGE_SIZE; slot++) {
				ItemStack stack = entry.getValue().getItem(slot);
				if (stack.isEmpty()) {
					continue;
				}
				// A final copy of the loop counter, so the lambda below can use it.
				int slotIndex = slot;
				ItemStack.CODEC.encodeStart(ops, stack)
						.resultOrPartial(error -> ThoriumSMP.LOGGER.warn("Could not save a Team Storage item for {}: {}", entry.getKey(), error))
						.ifPresent(encoded -> {
							JsonObject slotJson = new JsonObject();
							slotJson.addProperty("slot", slotIndex);
							slotJson.add("stack", encoded);
							slots.add(slotJson);
						});
			}
			teamJson.add("slots", slots);
			teams.add(teamJson);
		}
		root.add("teams", teams);
		try {
			AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
			// dirty is reset only after a successful write, so a failed save is retried at the
			// next interval.
			dirty = false;
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save Team Storage data to {}.", path, exception);
		}
	}

	/**
	 * A non-static inner class, so it can set the manager's dirty flag and reach server for its
	 * validity checks.
	 */
	private final class TeamStorage extends SimpleContainer {
		private final UUID teamId;
		private boolean loading;

		private TeamStorage(UUID teamId) {
			super(STORAGE_SIZE);
			this.teamId = teamId;
		}

		private void setItemSilently(int slot, ItemStack stack) {
			loading = true;
			setItem(slot, stack);
			loading = false;
		}

		@Override
		public void setChanged() {
			super.setChanged();
			// While loading is set, changes made during read do not trigger a save.
			if (!loading) {
				dirty = true;
			}
		}

		/**
		 * A player who is not a ServerPlayer is not subject to the combat-lock part of the check.
		 */
		@Override
		public boolean stillValid(Player player) {
			// Closes the menu when the feature is off, the player left the team or is combat-locked.
			return AdminState.get(server).isEnabled(ServerFeature.TEAMS)
					&& AdminState.get(server).isEnabled(ServerFeature.TEAM_STORAGE)
					&& TeamManager.get(server).isTeamMember(teamId, player.getUUID())
					&& (!(player instanceof ServerPlayer serverPlayer)
					|| CombatTagManager.teamStorageLockSeconds(serverPlayer) == 0);
		}
	}
}
