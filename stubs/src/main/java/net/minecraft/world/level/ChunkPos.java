// Stand-in for the host (Minecraft 26.2): a chunk column coordinate with real math.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
	public static final ChunkPos ZERO = new ChunkPos(0, 0);

	public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
	public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }
	public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
	public static ChunkPos unpack(long packed) { return new ChunkPos(packed); }
	public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
	public long toLong() { return asLong(x, z); }
	public int getMinBlockX() { return x << 4; }
	public int getMinBlockZ() { return z << 4; }
	public int getMaxBlockX() { return (x << 4) + 15; }
	public int getMaxBlockZ() { return (z << 4) + 15; }
	public int getMiddleBlockX() { return (x << 4) + 8; }
	public int getMiddleBlockZ() { return (z << 4) + 8; }
	public int getBlockX(int offset) { return (x << 4) + offset; }
	public int getBlockZ(int offset) { return (z << 4) + offset; }
	public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }
	public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
	public BlockPos getBlockAt(int dx, int y, int dz) { return new BlockPos(getBlockX(dx), y, getBlockZ(dz)); }
	public int getRegionX() { return x >> 5; }
	public int getRegionZ() { return z >> 5; }
	public int getChessboardDistance(ChunkPos o) { return Math.max(Math.abs(x - o.x), Math.abs(z - o.z)); }
	public int distanceSquared(ChunkPos o) { int dx = x - o.x, dz = z - o.z; return dx * dx + dz * dz; }
	@Override public String toString() { return "[" + x + ", " + z + "]"; }
}
