// Stand-in for the host (Minecraft 26.2): level view handed to world generation features.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface WorldGenLevel extends ServerLevelAccessor {
	default boolean ensureCanWrite(BlockPos pos) { return true; }
}
