// Stand-in for the host (Minecraft 26.2): a chunk column view over its level's block map.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Every block, fluid and block entity read goes to the whole level, while the game's chunk reads
 * its own section storage.
 */
public abstract class ChunkAccess implements BlockGetter {
	protected final Level level;
	protected final ChunkPos chunkPos;

	protected ChunkAccess(Level level, ChunkPos chunkPos) { this.level = level; this.chunkPos = chunkPos; }
	@Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
	@Override public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }
	@Override public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
	@Override public int getHeight() { return level.getHeight(); }
	@Override public int getMinY() { return level.getMinY(); }
	public boolean isYSpaceEmpty(int minY, int maxY) {
		int bx = chunkPos.getMinBlockX(), bz = chunkPos.getMinBlockZ();
		// Checks the full 16 by 16 column through the level, with Y clamped to the level's height
		// range.
		return level.isRegionEmpty(bx, Math.max(minY, getMinY()), bz, bx + 15, Math.min(maxY, getMaxY()), bz + 15);
	}
}
