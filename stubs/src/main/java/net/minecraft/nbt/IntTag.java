// Stand-in for the host (Minecraft 26.2): int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
	/**
	 * Allocates a new tag on each call, where Minecraft caches small values.
	 */
	public static IntTag valueOf(int value) { return new IntTag(value); }

	public byte getId() { return TAG_INT; }
	public IntTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeInt(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value); }
}
