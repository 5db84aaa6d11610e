// Stand-in for the host (Minecraft 26.2): StoredUserList, a user list kept in a JSON file read and written with gson.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class StoredUserList<K, V extends StoredUserEntry<K>> {
	protected static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private final Path file;
	private final Map<String, V> map = new LinkedHashMap<>();

	public StoredUserList(Path file) { this.file = file; }
	protected abstract V createEntry(JsonObject json);
	protected String getKeyForUser(K user) { return user instanceof NameAndId n ? n.id().toString() : String.valueOf(user); }

	public boolean add(V entry) {
		V previous = map.put(getKeyForUser(entry.getUser()), entry);
		if (previous == entry) return false;
		trySave();
		return true;
	}
	public V get(K user) { removeExpired(); return map.get(getKeyForUser(user)); }
	public boolean remove(K user) {
		boolean removed = map.remove(getKeyForUser(user)) != null;
		if (removed) trySave();
		return removed;
	}
	public boolean contains(K user) { removeExpired(); return map.containsKey(getKeyForUser(user)); }
	public Collection<V> getEntries() { return Collections.unmodifiableCollection(map.values()); }
	public String[] getUserList() {
		List<String> names = new ArrayList<>();
		for (V entry : map.values()) if (entry.getUser() instanceof NameAndId n) names.add(n.name()); else if (entry.getUser() != null) names.add(String.valueOf(entry.getUser()));
		return names.toArray(new String[0]);
	}
	/**
	 * No entry counts as expired unless a subclass overrides this, and this list never calls an
	 * entry's own hasExpired. Minecraft's list drops entries whose hasExpired is true, so an
	 * expired ban is removed there but kept here.
	 */
	protected boolean isExpired(V entry) { return false; }
	private void removeExpired() { map.values().removeIf(this::isExpired); }

	public void save() throws IOException {
		JsonArray array = new JsonArray();
		for (V entry : map.values()) {
			JsonObject json = new JsonObject();
			entry.serialize(json);
			array.add(json);
		}
		if (file.getParent() != null) Files.createDirectories(file.getParent());
		try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { GSON.toJson(array, writer); }
	}
	public void load() throws IOException {
		if (!Files.exists(file)) return;
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			JsonElement root = JsonParser.parseReader(reader);
			map.clear();
			if (root != null && root.isJsonArray()) for (JsonElement element : root.getAsJsonArray()) {
				if (!element.isJsonObject()) continue;
				V entry = createEntry(element.getAsJsonObject());
				if (entry != null && entry.getUser() != null) map.put(getKeyForUser(entry.getUser()), entry);
			}
		}
	}
	private void trySave() {
		try { save(); } catch (IOException exception) { System.err.println("Could not save " + file + ": " + exception); }
	}

	protected static NameAndId readUser(JsonObject json) {
		if (!json.has("uuid") || !json.has("name")) return null;
		try { return new NameAndId(UUID.fromString(json.get("uuid").getAsString()), json.get("name").getAsString()); }
		catch (IllegalArgumentException exception) { return null; }
	}
	protected static void writeUser(NameAndId user, JsonObject json) {
		json.addProperty("uuid", user.id().toString());
		json.addProperty("name", user.name());
	}
}
