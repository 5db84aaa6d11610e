/*
 * Caps Nexus Warhammer crafting at two per world and stores each craft as a JSON record of player
 * id and name in the world root folder. initialize hooks server start to load that file and server
 * stop to save it and drop the cached instance. canTake is checked before a result is taken and
 * recordCraft after; both reach the cached manager through get, which reloads from disk when the
 * cache is empty or belongs to another server. Each accepted craft appends records, writes the
 * file at once and broadcasts a progress line, and the dirty flag makes save do nothing unless the
 * list changed.
 */
package com.jalsaza.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.registry.ModItems;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class WarhammerCraftLimitManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_warhammer_crafts.json";
	/**
	 * The limit counts records, and one record is added per item, so a single stack of two would
	 * use both slots.
	 */
	private static final int SERVER_CRAFT_LIMIT = 2;
	/**
	 * Manager for the running server, set by load and reset to null by clear when that server
	 * stops.
	 */
	private static WarhammerCraftLimitManager current;

	private final MinecraftServer server;
	private final Path path;
	private final List<CraftRecord> crafts = new ArrayList<>();
	/**
	 * Set only by record and cleared only after a successful write, so a failed write is tried
	 * again at the next craft or at server stop.
	 */
	private boolean dirty;

	private WarhammerCraftLimitManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	public static void initialize() {
		ServerLifecycleEvents.SERVER_STARTED.register(WarhammerCraftLimitManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(WarhammerCraftLimitManager::clear);
	}

	/**
	 * Non-warhammer outputs always pass; otherwise the stack count must fit the remaining slots,
	 * e.g. one craft recorded leaves one slot, so a count of 1 passes and a count of 2 fails with
	 * a red action-bar message.
	 */
	public static boolean canTake(ServerPlayer player, ItemStack output) {
		if (!output.is(ModItems.NEXUS_WARHAMMER)) {
			return true;
		}

		WarhammerCraftLimitManager manager = get(player.level().getServer());
		if (manager.remainingCrafts() >= output.getCount()) {
			return true;
		}

		player.sendSystemMessage(Component.literal("Warhammer craft limit reached.").withStyle(ChatFormatting.RED), true);
		return false;
	}

	public static void recordCraft(ServerPlayer player, ItemStack stack) {
		if (!stack.is(ModItems.NEXUS_WARHAMMER)) {
			return;
		}

		get(player.level().getServer()).record(player, stack.getCount());
	}

	/**
	 * A null cache or a cache tied to a different server instance causes a fresh read from that
	 * server's world folder.
	 */
	private static WarhammerCraftLimitManager get(MinecraftServer server) {
		WarhammerCraftLimitManager manager = current;
		if (manager == null || manager.server != server) {
			manager = load(server);
		}
		return manager;
	}

	private static WarhammerCraftLimitManager load(MinecraftServer server) {
		WarhammerCraftLimitManager manager = new WarhammerCraftLimitManager(server);
		manager.read();
		current = manager;
		return manager;
	}

	/**
	 * Only the manager of the stopping server is saved and dropped, so a stop event for another
	 * server leaves the cache alone.
	 */
	private static void clear(MinecraftServer server) {
		WarhammerCraftLimitManager manager = current;
		if (manager != null && manager.server == server) {
			manager.save();
			current = null;
		}
	}

	/**
	 * Example: with no records this returns 2, with two it returns 0; the max keeps it from going
	 * negative.
	 */
	private int remainingCrafts() {
		return Math.max(0, SERVER_CRAFT_LIMIT - this.crafts.size());
	}

	private void record(ServerPlayer player, int amount) {
		// Negative amounts become 0 and amounts above the remaining slots are cut, e.g. 3
		// requested with 1 left records only 1; nothing is saved or announced when 0 remain.
		int accepted = Math.min(Math.max(0, amount), this.remainingCrafts());
		if (accepted <= 0) {
			return;
		}

		// The name is taken at craft time and stored next to the UUID, so later renames do not
		// change saved records.
		String playerName = player.getName().getString();
		for (int i = 0; i < accepted; i++) {
			this.crafts.add(new CraftRecord(player.getUUID(), playerName));
		}

		this.dirty = true;
		// The file is written before the broadcast, so the count in the message matches what is on
		// disk when the write succeeds.
		this.save();
		this.announce(player);
	}

	private void announce(ServerPlayer player) {
		int crafted = this.crafts.size();
		Component message = Component.literal("⚡ ").withStyle(ChatFormatting.AQUA)
			.append(Component.literal(player.getName().getString()).withStyle(ChatFormatting.GOLD))
			.append(Component.literal(" forged a Nexus Warhammer "))
			.append(Component.literal("(" + crafted + "/" + SERVER_CRAFT_LIMIT + ")").withStyle(ChatFormatting.BLUE));
		this.server.getPlayerList().broadcastSystemMessage(message, false);

		// Reaching the limit adds a second broadcast marking the last allowed craft.
		if (crafted >= SERVER_CRAFT_LIMIT) {
			this.server.getPlayerList().broadcastSystemMessage(
				Component.literal("Final Nexus Warhammer crafted.").withStyle(ChatFormatting.DARK_PURPLE),
				false
			);
		}
	}

	private void read() {
		// A missing file leaves the list empty, giving the full allowance of two.
		if (!Files.exists(this.path)) {
			return;
		}

		try (Reader reader = Files.newBufferedReader(this.path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			// A root without a crafts array is treated as no crafts; the stored limit value is
			// never read back.
			JsonArray entries = root.has("crafts") ? root.getAsJsonArray("crafts") : new JsonArray();
			for (JsonElement element : entries) {
				JsonObject entry = element.getAsJsonObject();
				UUID playerId = UUID.fromString(entry.get("playerId").getAsString());
				// Entries without a name fall back to "Unknown", but a missing or malformed
				// playerId throws and sends control to the catch below.
				String playerName = entry.has("playerName") ? entry.get("playerName").getAsString() : "Unknown";
				this.crafts.add(new CraftRecord(playerId, playerName));
				// Stops at the limit, so extra entries in the file are ignored.
				if (this.crafts.size() >= SERVER_CRAFT_LIMIT) {
					break;
				}
			}
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.warn("Could not read Nexus Warhammer craft limit data from {}.", this.path, exception);
			AtomicFiles.keepUnreadableCopy(this.path);
			this.crafts.clear();
		}
	}

	private void save() {
		if (!this.dirty) {
			return;
		}

		JsonObject root = new JsonObject();
		root.addProperty("limit", SERVER_CRAFT_LIMIT);
		JsonArray entries = new JsonArray();
		for (CraftRecord craft : this.crafts) {
			JsonObject entry = new JsonObject();
			entry.addProperty("playerId", craft.playerId().toString());
			entry.addProperty("playerName", craft.playerName());
			entries.add(entry);
		}
		root.add("crafts", entries);

		try {
			// Output goes through AtomicFiles.write with pretty-printed JSON; dirty is cleared
			// only when no IOException is thrown.
			AtomicFiles.write(this.path, writer -> GSON.toJson(root, writer));
			this.dirty = false;
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save Nexus Warhammer craft limit data to {}.", this.path, exception);
		}
	}

	private record CraftRecord(UUID playerId, String playerName) {
	}
}
