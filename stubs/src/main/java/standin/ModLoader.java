// Stand-in for the host: Fabric Loader's part of the launcher (reads fabric.mod.json, runs entrypoints, checks mixin configs).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModLoader {
	public record Mod(String id, String name, String version, Path root, JsonObject json) {}

	private final ClassLoader loader;
	private final Consumer<String> log;
	private final List<Mod> mods = new ArrayList<>();
	private int mixinClasses;

	public ModLoader(ClassLoader loader, Consumer<String> log) { this.loader = loader; this.log = log; }

	/** Finds every fabric.mod.json on the classpath and registers the mods (plus the host's own) with FabricLoader. */
	public void discover() throws IOException {
		FabricLoader fabric = FabricLoader.getInstance();
		// fabric-api and geckolib are marked loaded without being found; Fabric Loader reports
		// such mods only when their jars are present.
		for (String[] builtin : new String[][] {{"java", "Java", System.getProperty("java.specification.version", "25")}, {"minecraft", "Minecraft", "26.2"},
				{"fabricloader", "Fabric Loader", "0.19.3"}, {"fabric-api", "Fabric API", "1.0.0"}, {"geckolib", "GeckoLib", "5.0.0"}})
			if (!fabric.isModLoaded(builtin[0])) fabric.addMod(ModContainer.of(ModMetadata.of(builtin[0], builtin[1], builtin[2], "stand-in"), List.of()));
		for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
			JsonObject json;
			try (InputStream in = url.openStream()) { json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); }
			String id = str(json, "id", "unknown");
			if (mods.stream().anyMatch(m -> m.id.equals(id))) continue;
			// Dependency fields such as depends and breaks are not read, so an unmet dependency
			// does not stop loading as it does in Fabric Loader.
			Mod mod = new Mod(id, str(json, "name", id), str(json, "version", "0.0.0"), rootOf(url), json);
			mods.add(mod);
			fabric.addMod(ModContainer.of(ModMetadata.of(mod.id, mod.name, mod.version, str(json, "description", "")), mod.root == null ? List.of() : List.of(mod.root)));
			log.accept("mod found: " + id + " " + mod.version + " (" + url + ")");
		}
	}

	/** Creates each listed entrypoint of the key ("main", "client", "server") in every mod and calls its initializer. */
	public int runEntrypoints(String key) throws ReflectiveOperationException {
		int count = 0;
		for (Mod mod : mods) {
			JsonObject entrypoints = mod.json.has("entrypoints") ? mod.json.getAsJsonObject("entrypoints") : new JsonObject();
			if (!entrypoints.has(key)) continue;
			for (JsonElement element : entrypoints.getAsJsonArray(key)) {
				// An entry's adapter key is ignored and every value is loaded as a Java class or
				// member, unlike Fabric Loader, which hands it to the named language adapter.
				String value = element.isJsonObject() ? element.getAsJsonObject().get("value").getAsString() : element.getAsString();
				Object entrypoint = create(value);
				FabricLoader.getInstance().addEntrypoint(key, entrypoint);
				switch (key) {
					case "main" -> ((ModInitializer) entrypoint).onInitialize();
					case "client" -> ((ClientModInitializer) entrypoint).onInitializeClient();
					default -> invokeNoArg(entrypoint, "onInitializeServer");
				}
				log.accept(key + " entrypoint ran: " + value + " (" + mod.id + ")");
				count++;
			}
		}
		return count;
	}

	private Object create(String value) throws ReflectiveOperationException {
		String className = value, member = null;
		int sep = value.indexOf("::");
		if (sep >= 0) { className = value.substring(0, sep); member = value.substring(sep + 2); }
		Class<?> type = Class.forName(className, true, loader);
		if (member == null) return type.getDeclaredConstructor().newInstance();
		// A method member is called once and its return value becomes the entrypoint; Fabric's
		// default adapter instead wraps the method as an implementation of the entrypoint
		// interface.
		try { return type.getField(member).get(null); }
		catch (NoSuchFieldException e) { return type.getMethod(member).invoke(null); }
	}

	private static void invokeNoArg(Object target, String method) throws ReflectiveOperationException {
		target.getClass().getMethod(method).invoke(target);
	}

	/** Loads every class listed in every mixin config of every mod; throws listing the missing ones. */
	public int checkMixins() throws IOException {
		List<String> missing = new ArrayList<>();
		int checked = 0;
		for (Mod mod : mods) {
			if (!mod.json.has("mixins")) continue;
			for (JsonElement element : mod.json.getAsJsonArray("mixins")) {
				String config = element.isJsonObject() ? element.getAsJsonObject().get("config").getAsString() : element.getAsString();
				URL url = loader.getResource(config);
				if (url == null) { missing.add("mixin config " + config + " (" + mod.id + ")"); continue; }
				JsonObject json;
				try (InputStream in = url.openStream()) { json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject(); }
				String pkg = str(json, "package", "");
				for (String list : new String[] {"mixins", "client", "server"}) {
					if (!json.has(list)) continue;
					for (JsonElement name : json.getAsJsonArray(list)) {
						String className = pkg.isEmpty() ? name.getAsString() : pkg + "." + name.getAsString();
						try { Accessors.scan(loader, Class.forName(className, false, loader)); checked++; }
						catch (ClassNotFoundException | LinkageError e) { missing.add(className + " (" + config + ": " + e + ")"); }
					}
				}
			}
		}
		mixinClasses = checked;
		if (!missing.isEmpty()) throw new IllegalStateException("Missing mixin classes:\n  " + String.join("\n  ", missing));
		log.accept("mixin configs checked: " + checked + " classes");
		return checked;
	}

	private static String str(JsonObject json, String key, String fallback) {
		return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : fallback;
	}

	private static Path rootOf(URL url) {
		try {
			URI uri = url.toURI();
			if ("file".equals(uri.getScheme())) return Path.of(uri).getParent();
			if ("jar".equals(uri.getScheme())) {
				String spec = uri.toString();
				URI jar = URI.create(spec.substring(0, spec.indexOf("!/")));
				FileSystem fs;
				try { fs = FileSystems.newFileSystem(jar, Map.of()); }
				catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(jar); }
				return fs.getPath("/");
			}
		} catch (Exception ignored) {}
		return null;
	}
}
