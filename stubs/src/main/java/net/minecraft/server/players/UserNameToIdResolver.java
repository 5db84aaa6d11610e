// Stand-in for the host (Minecraft 26.2): UserNameToIdResolver, the name/UUID cache of players seen (usercache.json).
package net.minecraft.server.players;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UserNameToIdResolver {
	private final Path file;
	private final Map<String, NameAndId> byName = new ConcurrentHashMap<>();
	private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

	public UserNameToIdResolver(Path file) { this.file = file; load(); }
	public void add(NameAndId player) {
		NameAndId old = byId.put(player.id(), player);
		if (old != null) byName.remove(old.name().toLowerCase(Locale.ROOT));
		byName.put(player.name().toLowerCase(Locale.ROOT), player);
		save();
	}
	/**
	 * This lookup only reads the local map, while the game's resolver can also look up an unknown
	 * name through the profile service and cache what it finds.
	 */
	public Optional<NameAndId> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
	public Optional<NameAndId> get(UUID id) { return Optional.ofNullable(byId.get(id)); }

	public void load() {
		if (file == null || !Files.exists(file)) return;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);
			if (root != null && root.isJsonArray()) for (JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) continue;
				JsonObject json = element.getAsJsonObject();
				try {
					NameAndId player = new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString());
					byId.put(player.id(), player);
					byName.put(player.name().toLowerCase(Locale.ROOT), player);
				} catch (RuntimeException ignored) {}
			}
		} catch (IOException | RuntimeException exception) { System.err.println("Could not read " + file + ": " + exception); }
	}
	public synchronized void save() {
		if (file == null) return;
		JsonArray array = new JsonArray();
		for (NameAndId player : byId.values()) {
			JsonObject json = new JsonObject();
			// No expiry date is written here, unlike entries in the game's usercache.json, which
			// each carry one.
			json.addProperty("name", player.name());
			json.addProperty("uuid", player.id().toString());
			array.add(json);
		}
		try {
			if (file.getParent() != null) Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { StoredUserList.GSON.toJson(array, writer); }
		} catch (IOException exception) { System.err.println("Could not save " + file + ": " + exception); }
	}
}
