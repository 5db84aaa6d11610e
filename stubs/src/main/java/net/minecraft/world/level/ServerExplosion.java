// Stand-in for the host (Minecraft 26.2): an explosion on the server; removes the blocks it is given.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion {
	private final ServerLevel level;
	private final Entity source;
	private final Vec3 center;
	private final float radius;
	private final boolean fire;

	public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius, boolean fire) { this.level = level; this.source = source; this.center = center; this.radius = radius; this.fire = fire; }
	public ServerLevel level() { return level; }
	public Entity getDirectSourceEntity() { return source; }
	public Vec3 center() { return center; }
	public float radius() { return radius; }
	public boolean isFire() { return fire; }

	public int explode(boolean breakBlocks) {
		List<BlockPos> positions = new ArrayList<>();
		if (breakBlocks) {
			int r = (int) Math.ceil(radius);
			BlockPos c = BlockPos.containing(center.x, center.y, center.z);
			for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
				if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
				BlockPos p = new BlockPos(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
				var state = level.getBlockState(p);
				if (!state.isAir() && state.getBlock().getExplosionResistance() < radius * 4 && state.getBlock().defaultDestroyTime() >= 0) positions.add(p);
			}
		}
		interactWithBlocks(positions);
		return positions.size();
	}
	private void interactWithBlocks(List<BlockPos> positions) {
		for (BlockPos p : positions) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
	}
}
