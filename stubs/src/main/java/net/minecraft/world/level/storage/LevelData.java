// Stand-in for the host (Minecraft 26.2): level data holder; only its respawn data record is used.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface LevelData {

	record RespawnData(ResourceKey<Level> dimension, BlockPos pos, float yaw, float pitch) {
	}
}
