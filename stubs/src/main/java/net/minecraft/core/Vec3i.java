// Stand-in for the host (Minecraft 26.2): immutable integer 3D vector.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
	public static final Vec3i ZERO = new Vec3i(0, 0, 0);
	protected int x, y, z;

	public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

	public int getX() { return x; }
	public int getY() { return y; }
	public int getZ() { return z; }

	public Vec3i offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz); }
	public Vec3i above() { return above(1); }
	public Vec3i above(int n) { return relative(Direction.UP, n); }
	public Vec3i below() { return below(1); }
	public Vec3i below(int n) { return relative(Direction.DOWN, n); }
	public Vec3i relative(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n); }

	public double distSqr(Vec3i v) { return distToLowCornerSqr(v.getX(), v.getY(), v.getZ()); }
	public double distToLowCornerSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }

	public String toShortString() { return x + ", " + y + ", " + z; }
	@Override public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
	@Override public boolean equals(Object o) { return this == o || o instanceof Vec3i v && x == v.getX() && y == v.getY() && z == v.getZ(); }
	@Override public int hashCode() { return (y + z * 31) * 31 + x; }

	@Override public int compareTo(Vec3i v) {
		if (y != v.getY()) return Integer.compare(y, v.getY());
		if (z != v.getZ()) return Integer.compare(z, v.getZ());
		return Integer.compare(x, v.getX());
	}
}
