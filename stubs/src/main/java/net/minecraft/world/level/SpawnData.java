// Stand-in for the host (Minecraft 26.2): what a spawner spawns next (entity NBT).
package net.minecraft.world.level;

import net.minecraft.nbt.CompoundTag;

public class SpawnData {
	private final CompoundTag entityToSpawn;

	public SpawnData() { this(new CompoundTag()); }
	public SpawnData(CompoundTag entityToSpawn) { this.entityToSpawn = entityToSpawn; }
}
