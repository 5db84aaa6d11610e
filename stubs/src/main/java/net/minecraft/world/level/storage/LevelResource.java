// Stand-in for the host (Minecraft 26.2): a named path inside the world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
	public static final LevelResource ROOT = new LevelResource(".");
	public static final LevelResource DATA = new LevelResource("data");
	public static final LevelResource PLAYER_DATA_DIR = new LevelResource("players/data");
	public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("players/advancements");
	public static final LevelResource PLAYER_STATS_DIR = new LevelResource("players/stats");
	public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
	private final String id;

	public LevelResource(String id) { this.id = id; }
	public String id() { return id; }
	@Override public String toString() { return "/" + id; }
}
