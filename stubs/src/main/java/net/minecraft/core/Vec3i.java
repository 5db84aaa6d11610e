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
	public Vec3i offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }
	public Vec3i subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }
	public Vec3i multiply(int scale) { return scale == 1 ? this : new Vec3i(x * scale, y * scale, z * scale); }
	public Vec3i above() { return above(1); }
	public Vec3i above(int n) { return relative(Direction.UP, n); }
	public Vec3i below() { return below(1); }
	public Vec3i below(int n) { return relative(Direction.DOWN, n); }
	public Vec3i relative(Direction d, int n) { return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n); }
	public Vec3i cross(Vec3i v) { return new Vec3i(y * v.getZ() - z * v.getY(), z * v.getX() - x * v.getZ(), x * v.getY() - y * v.getX()); }

	public double distSqr(Vec3i v) { return distToLowCornerSqr(v.getX(), v.getY(), v.getZ()); }
	public double distToCenterSqr(double px, double py, double pz) { double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz; return dx * dx + dy * dy + dz * dz; }
	public double distToLowCornerSqr(double px, double py, double pz) { double dx = x - px, dy = y - py, dz = z - pz; return dx * dx + dy * dy + dz * dz; }
	public int distManhattan(Vec3i v) { return Math.abs(v.getX() - x) + Math.abs(v.getY() - y) + Math.abs(v.getZ() - z); }
	public int distChessboard(Vec3i v) { return Math.max(Math.max(Math.abs(x - v.getX()), Math.abs(y - v.getY())), Math.abs(z - v.getZ())); }
	public boolean closerThan(Vec3i v, double distance) { return distSqr(v) < distance * distance; }
	public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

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
