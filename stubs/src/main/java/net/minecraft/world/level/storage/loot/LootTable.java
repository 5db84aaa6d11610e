// Stand-in for the host (Minecraft 26.2): a loot table (identity only; no rolls).
package net.minecraft.world.level.storage.loot;

public class LootTable {
	public static final LootTable EMPTY = new LootTable();
}
