// Stand-in for the host (Minecraft 26.2): level read access (chunks, heightmaps, collisions).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
	ChunkAccess getChunk(int x, int z);
	boolean hasChunk(int x, int z);
	int getSeaLevel();
	boolean isClientSide();
	RegistryAccess registryAccess();

	default int getHeight(Heightmap.Types type, int x, int z) {
		for (int y = getMaxY(); y >= getMinY(); y--) if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
		return getMinY();
	}
	default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
	default boolean containsAnyLiquid(AABB box) {
		for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
			for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
				for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
					if (!getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) return true;
		return false;
	}
	default boolean noCollision(AABB box) { return noCollision(null, box); }
	default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
	/**
	 * Only block shapes count here; Minecraft's check also fails on colliding entities such as
	 * boats and on the world border.
	 */
	default boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }
	default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
		CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
		java.util.List<VoxelShape> out = new java.util.ArrayList<>();
		for (int x = (int) Math.floor(box.minX) - 1; x < Math.ceil(box.maxX) + 1; x++)
			for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY) + 1; y++)
				for (int z = (int) Math.floor(box.minZ) - 1; z < Math.ceil(box.maxZ) + 1; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					BlockState state = getBlockState(pos);
					if (state.isAir()) continue;
					VoxelShape shape = state.getCollisionShape(this, pos, context).move(pos);
					for (AABB part : shape.toAabbs()) if (part.intersects(box)) { out.add(shape); break; }
				}
		return out;
	}
	default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) { return true; }
}
