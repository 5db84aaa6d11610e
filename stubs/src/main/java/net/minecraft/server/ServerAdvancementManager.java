// Stand-in for the host (Minecraft 26.2): ServerAdvancementManager, advancements by id, read from data/<ns>/advancement/<path>.json on the classpath.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
	private final Map<Identifier, Optional<AdvancementHolder>> advancements = new ConcurrentHashMap<>();

	/**
	 * Each id is read from the classpath on first request and cached, with a missing or unreadable
	 * file cached as empty for good. The game's manager holds the advancements loaded from data
	 * packs at reload.
	 */
	public AdvancementHolder get(Identifier id) { return advancements.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null); }

	private static Optional<AdvancementHolder> load(Identifier id) {
		String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
		ClassLoader loader = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : ServerAdvancementManager.class.getClassLoader();
		try (InputStream in = loader.getResourceAsStream(path)) {
			if (in == null) return Optional.empty();
			JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			if (root == null || !root.isJsonObject()) return Optional.empty();
			JsonObject json = root.getAsJsonObject();
			Optional<Identifier> parent = json.has("parent") ? Optional.of(Identifier.parse(json.get("parent").getAsString())) : Optional.empty();
			List<String> criteria = json.has("criteria") && json.get("criteria").isJsonObject() ? List.copyOf(json.getAsJsonObject("criteria").keySet()) : List.of();
			return Optional.of(new AdvancementHolder(id, new Advancement(parent, criteria)));
		} catch (Exception exception) {
			return Optional.empty();
		}
	}
}
