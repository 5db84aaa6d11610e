// Stand-in for the host (Minecraft 26.2): context of a loot table roll (level + random).
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
	private final ServerLevel level;
	private final RandomSource random;

	public LootContext(ServerLevel level, RandomSource random) { this.level = level; this.random = random; }
	public ServerLevel getLevel() { return level; }
	public RandomSource getRandom() { return random; }
}
