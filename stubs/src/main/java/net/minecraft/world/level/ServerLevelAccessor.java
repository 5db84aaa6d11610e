// Stand-in for the host (Minecraft 26.2): a level accessor that can reach its ServerLevel.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public interface ServerLevelAccessor extends LevelReader {
	ServerLevel getLevel();
	boolean setBlock(BlockPos pos, BlockState state, int flags);
}
