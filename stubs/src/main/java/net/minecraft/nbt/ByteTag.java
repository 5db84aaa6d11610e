// Stand-in for the host (Minecraft 26.2): byte tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
	/**
	 * Allocates a new tag on each call, where Minecraft returns cached instances.
	 */
	public static ByteTag valueOf(byte value) { return new ByteTag(value); }
	public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
	public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

	public byte getId() { return TAG_BYTE; }
	public ByteTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeByte(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value) + "b"; }
}
