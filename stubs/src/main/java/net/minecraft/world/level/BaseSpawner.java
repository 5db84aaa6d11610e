// Stand-in for the host (Minecraft 26.2): mob spawner logic holder (not driven).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public abstract class BaseSpawner {
	private SpawnData nextSpawnData;

	protected void setNextSpawnData(Level level, BlockPos pos, SpawnData data) { this.nextSpawnData = data; }
}
