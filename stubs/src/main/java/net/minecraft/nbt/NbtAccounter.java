// Stand-in for the host (Minecraft 26.2): byte and depth budget while reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
	private final long quota;
	private final int maxDepth;
	private long usage;
	private int depth;

	public NbtAccounter(long quota, int maxDepth) { this.quota = quota; this.maxDepth = maxDepth; }

	public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

	public void accountBytes(long bytes) {
		if (usage + bytes > quota) throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " + " + bytes + " bytes where max allowed: " + quota);
		usage += bytes;
	}

	public void pushDepth() {
		if (depth >= maxDepth) throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
		depth++;
	}

	/**
	 * No underflow check here; the game's accounter throws when popped at top level.
	 */
	public void popDepth() { depth--; }
}
