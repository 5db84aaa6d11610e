// Stand-in for the host (Minecraft 26.2): player game modes.
package net.minecraft.world.level;


public enum GameType {
	SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

	private final int id;
	private final String name;

	GameType(int id, String name) { this.id = id; this.name = name; }
	public String getName() { return name; }
	public static GameType byName(String name, GameType fallback) { for (GameType t : values()) if (t.name.equals(name)) return t; return fallback; }
}
