// Stand-in for the host (Minecraft 26.2): an explosion on the server; removes the blocks it is given.
package net.minecraft.world.level;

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

	private void interactWithBlocks(List<BlockPos> positions) {
		// Blocks just turn to air here; Minecraft runs each block's explosion hook, which drops
		// items.
		for (BlockPos p : positions) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
	}
}
