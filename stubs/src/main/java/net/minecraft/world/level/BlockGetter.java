// Stand-in for the host (Minecraft 26.2): read access to blocks, block entities and build height.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
	BlockEntity getBlockEntity(BlockPos pos);
	BlockState getBlockState(BlockPos pos);
	FluidState getFluidState(BlockPos pos);
	int getHeight();
	int getMinY();

	default int getMaxY() { return getMinY() + getHeight() - 1; }
	default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
	default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
	default boolean isInsideBuildHeight(BlockPos pos) { return !isOutsideBuildHeight(pos); }

	default BlockHitResult clip(ClipContext context) {
		Vec3 from = context.getFrom(), to = context.getTo();
		Vec3 delta = to.subtract(from);
		double length = delta.length();
		if (length < 1.0E-7) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
		// Samples eight points per block of length instead of visiting every crossed block as
		// Minecraft does, so a grazed corner can be missed.
		int steps = (int) Math.ceil(length * 8);
		BlockPos last = null;
		for (int i = 0; i <= steps; i++) {
			Vec3 p = from.add(delta.scale(i / (double) steps));
			BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
			if (pos.equals(last)) continue;
			last = pos;
			BlockState state = getBlockState(pos);
			VoxelShape shape = context.getBlockShape(state, this, pos);
			boolean fluidHit = context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty();
			if (shape.isEmpty() && !fluidHit) continue;
			Vec3 best = null;
			for (AABB box : fluidHit && shape.isEmpty() ? java.util.List.of(new AABB(pos)) : shape.move(pos).toAabbs()) {
				Optional<Vec3> hit = box.clip(from, to);
				if (hit.isPresent() && (best == null || from.distanceToSqr(hit.get()) < from.distanceToSqr(best))) best = hit.get();
			}
			// Picks the face by largest offset from the block centre, not the face the ray entered
			// as Minecraft reports.
			if (best != null) return new BlockHitResult(best, faceOf(best, pos), pos, false);
		}
		return BlockHitResult.miss(to, faceOf(to, BlockPos.containing(to.x, to.y, to.z)), BlockPos.containing(to.x, to.y, to.z));
	}
	private static Direction faceOf(Vec3 hit, BlockPos pos) {
		double dx = hit.x - (pos.getX() + 0.5), dy = hit.y - (pos.getY() + 0.5), dz = hit.z - (pos.getZ() + 0.5);
		double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
		if (ay >= ax && ay >= az) return dy > 0 ? Direction.UP : Direction.DOWN;
		if (ax >= az) return dx > 0 ? Direction.EAST : Direction.WEST;
		return dz > 0 ? Direction.SOUTH : Direction.NORTH;
	}
}
