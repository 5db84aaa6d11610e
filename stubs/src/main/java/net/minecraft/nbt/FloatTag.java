// Stand-in for the host (Minecraft 26.2): float tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
	/**
	 * Never returns ZERO, unlike Minecraft, which reuses it for 0.0F.
	 */
	public static FloatTag valueOf(float value) { return new FloatTag(value); }
	public static final FloatTag ZERO = new FloatTag(0.0F);

	public byte getId() { return TAG_FLOAT; }
	public FloatTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeFloat(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value) + "f"; }
}
