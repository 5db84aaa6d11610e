// Stand-in for the host (Minecraft 26.2): PlayerAdvancements, a player's awarded criteria per advancement id, kept in a JSON file.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
	private final ServerAdvancementManager manager;
	private final Path file;
	private final Map<Identifier, AdvancementProgress> progress = new LinkedHashMap<>();
	private final List<Identifier> dirty = new ArrayList<>();
	private final List<Identifier> toasts = new ArrayList<>();
	private ServerPlayer player;

	public PlayerAdvancements(ServerAdvancementManager manager, Path file, ServerPlayer player) {
		this.manager = manager;
		this.file = file;
		this.player = player;
		load();
	}
	public void setPlayer(ServerPlayer player) { this.player = player; }

	public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
		AdvancementProgress result = progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress());
		result.update(advancement.value() == null ? List.of() : advancement.value().criteria());
		return result;
	}
	public boolean award(AdvancementHolder advancement, String criterion) {
		AdvancementProgress result = getOrStartProgress(advancement);
		boolean wasDone = result.isDone();
		if (!result.grantProgress(criterion)) return false;
		dirty.add(advancement.id());
		// Completion grants nothing here, while the game's award also hands out the advancement's
		// rewards, such as experience.
		if (!wasDone && result.isDone()) {
			toasts.add(advancement.id());
			// The game shows the player a toast for the completed advancement.
			if (player != null) player.record("advancement", net.minecraft.network.chat.Component.literal(advancement.id().toString()), null);
		}
		return true;
	}
	public boolean revoke(AdvancementHolder advancement, String criterion) {
		AdvancementProgress result = getOrStartProgress(advancement);
		if (!result.revokeProgress(criterion)) return false;
		dirty.add(advancement.id());
		return true;
	}
	public boolean isDone(Identifier id) { AdvancementProgress result = progress.get(id); return result != null && result.isDone(); }
	/**
	 * Only forgets the changed ids and ignores both arguments, while the game's method sends the
	 * changed progress to the player.
	 */
	public void flushDirty(ServerPlayer player, boolean showAdvancements) { dirty.clear(); }

	public void load() {
		progress.clear();
		if (file == null || !Files.exists(file)) return;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);
			if (root == null || !root.isJsonObject()) return;
			for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
				if (!entry.getValue().isJsonObject() || !entry.getValue().getAsJsonObject().has("criteria")) continue;
				Identifier id = Identifier.tryParse(entry.getKey());
				if (id == null) continue;
				AdvancementProgress result = new AdvancementProgress();
				for (Map.Entry<String, JsonElement> criterion : entry.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet())
					result.obtained().put(criterion.getKey(), criterion.getValue().getAsLong());
				// Progress for an id with no loaded advancement is still kept, while the game
				// drops it.
				AdvancementHolder holder = manager.get(id);
				if (holder != null) result.update(holder.value().criteria());
				progress.put(id, result);
			}
		} catch (IOException | RuntimeException exception) { System.err.println("Could not read " + file + ": " + exception); }
	}
	public void save() {
		if (file == null) return;
		JsonObject root = new JsonObject();
		for (Map.Entry<Identifier, AdvancementProgress> entry : progress.entrySet()) {
			if (!entry.getValue().hasProgress()) continue;
			JsonObject json = new JsonObject();
			JsonObject criteria = new JsonObject();
			entry.getValue().obtained().forEach(criteria::addProperty);
			json.add("criteria", criteria);
			json.addProperty("done", entry.getValue().isDone());
			root.add(entry.getKey().toString(), json);
		}
		try {
			if (file.getParent() != null) Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { new GsonBuilder().setPrettyPrinting().create().toJson(root, writer); }
		} catch (IOException exception) { System.err.println("Could not save " + file + ": " + exception); }
	}
}
