// Stand-in for the host (Minecraft 26.2): game rule values of a level (map-backed).
package net.minecraft.world.level.gamerules;

import java.util.HashMap;
import java.util.Map;

/**
 * No method writes values, so get always returns the rule's default, while the game's GameRules
 * lets rules be changed.
 */
public class GameRules {
	public static final GameRule<Boolean> PVP = new GameRule<>("pvp", true);
	public static final GameRule<Boolean> KEEP_INVENTORY = new GameRule<>("keep_inventory", false);
	public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);
	public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("advance_time", true);
	public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("advance_weather", true);
	public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("show_death_messages", true);
	public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("show_advancement_messages", true);
	public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("respawn_radius", 10);
	private final Map<GameRule<?>, Object> values = new HashMap<>();

	@SuppressWarnings("unchecked")
	public <T> T get(GameRule<T> rule) { return (T) values.getOrDefault(rule, rule.defaultValue()); }
}
