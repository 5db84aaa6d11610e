// Stand-in for the host (Minecraft 26.2): Fabric Loader the loader: mods, config and game folders (set by the launcher).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.fabricmc.api.EnvType;

public class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private final Map<String, ModContainer> mods = new LinkedHashMap<>();
	private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
	private Path gameDir = Path.of(".");
	private Path configDir = Path.of("config");
	private EnvType environmentType = EnvType.SERVER;
	public static FabricLoader getInstance() { return INSTANCE; }
	public Path getGameDir() { return gameDir.toAbsolutePath().normalize(); }
	public Path getConfigDir() {
		Path dir = configDir.isAbsolute() ? configDir : getGameDir().resolve(configDir);
		// A directory that cannot be created is ignored here and the path is still returned, while
		// Fabric Loader throws in that case.
		try { java.nio.file.Files.createDirectories(dir); } catch (java.io.IOException ignored) {}
		return dir;
	}
	public void setGameDir(Path gameDir) { this.gameDir = gameDir; }
	public void setConfigDir(Path configDir) { this.configDir = configDir; }
	public void setEnvironmentType(EnvType environmentType) { this.environmentType = environmentType; }
	public Collection<ModContainer> getAllMods() { return Collections.unmodifiableCollection(new ArrayList<>(mods.values())); }
	public boolean isModLoaded(String id) { return mods.containsKey(id); }
	public void addMod(ModContainer mod) { mods.put(mod.getMetadata().getId(), mod); }
	public void addEntrypoint(String key, Object entrypoint) { entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(entrypoint); }
}
