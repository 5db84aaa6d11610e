// Stand-in for the host (Minecraft 26.2): a chunk column coordinate with real math.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
	public static final ChunkPos ZERO = new ChunkPos(0, 0);

	public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
	public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }
	public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4); }
	public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
	public int getMinBlockX() { return x << 4; }
	public int getMinBlockZ() { return z << 4; }
	public int getMiddleBlockX() { return (x << 4) + 8; }
	public int getMiddleBlockZ() { return (z << 4) + 8; }
	public int getBlockX(int offset) { return (x << 4) + offset; }
	public int getBlockZ(int offset) { return (z << 4) + offset; }
	public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }
	@Override public String toString() { return "[" + x + ", " + z + "]"; }
}
