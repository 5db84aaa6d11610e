// Stand-in for the host (Minecraft 26.2): en_us translation table read from the mods' lang files on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class Language {
	private static final String[] NAMESPACES = {"minecraft", "thoriumsmp"};
	private static volatile Language instance;
	private final Map<String, String> entries;

	public Language(Map<String, String> entries) { this.entries = entries; }

	public static Language getInstance() {
		Language current = instance;
		if (current == null) {
			synchronized (Language.class) {
				if (instance == null) instance = loadDefault();
				current = instance;
			}
		}
		return current;
	}

	/**
	 * Merges every en_us.json found for both namespaces, later files overwriting earlier keys, and
	 * swallows read errors; Minecraft's default reads only the vanilla file.
	 */
	private static Language loadDefault() {
		Map<String, String> map = new HashMap<>();
		ClassLoader loader = Language.class.getClassLoader();
		for (String namespace : NAMESPACES) {
			try {
				Enumeration<URL> urls = loader.getResources("assets/" + namespace + "/lang/en_us.json");
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
						for (Map.Entry<String, JsonElement> e : json.entrySet())
							if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
					}
				}
			} catch (Exception ignored) {
			}
		}
		return new Language(map);
	}

	public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
