// Stand-in for the host (Minecraft 26.2): ServerStatsCounter, a player's statistic values by name, kept in a JSON file.
package net.minecraft.stats;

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
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.server.MinecraftServer;

public class ServerStatsCounter {
	private final MinecraftServer server;
	private final Path file;
	/**
	 * Stats are read and written here as flat name-to-number pairs, while the game's stats file
	 * nests them by stat type under "stats" and also stores a data version.
	 */
	private final Map<String, Integer> values = new TreeMap<>();

	public ServerStatsCounter(MinecraftServer server, Path file) {
		this.server = server;
		this.file = file;
		load();
	}

	private void load() {
		if (file == null || !Files.exists(file)) return;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);
			if (root != null && root.isJsonObject() && root.getAsJsonObject().has("stats"))
				for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().getAsJsonObject("stats").entrySet()) values.put(entry.getKey(), entry.getValue().getAsInt());
		} catch (IOException | RuntimeException exception) { System.err.println("Could not read " + file + ": " + exception); }
	}
	public void save() {
		if (file == null) return;
		JsonObject root = new JsonObject();
		JsonObject stats = new JsonObject();
		values.forEach(stats::addProperty);
		root.add("stats", stats);
		try {
			if (file.getParent() != null) Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { new GsonBuilder().setPrettyPrinting().create().toJson(root, writer); }
		} catch (IOException exception) { System.err.println("Could not save " + file + ": " + exception); }
	}
}
