// Stand-in for the host (Minecraft 26.2): long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
	/**
	 * Never caches, unlike the game's small-value instance cache.
	 */
	public static LongTag valueOf(long value) { return new LongTag(value); }

	public byte getId() { return TAG_LONG; }
	public LongTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeLong(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value) + "L"; }
}
