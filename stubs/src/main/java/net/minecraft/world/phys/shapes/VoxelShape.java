// Stand-in for the host (Minecraft 26.2): block shape as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
	private final List<AABB> boxes;

	public VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
	public boolean isEmpty() { return boxes.isEmpty(); }
	/**
	 * Returns the boxes as given, unmerged; Minecraft's VoxelShape derives them from its voxel
	 * grid.
	 */
	public List<AABB> toAabbs() { return boxes; }
	public double max(Direction.Axis axis) { return boxes.stream().mapToDouble(b -> b.max(axis)).max().orElse(Double.NEGATIVE_INFINITY); }
	public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
	public VoxelShape move(BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }
}
