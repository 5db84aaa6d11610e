// Stand-in for the host (Minecraft 26.2): double tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
	/**
	 * Never returns ZERO, unlike Minecraft, which reuses it for 0.0.
	 */
	public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
	public static final DoubleTag ZERO = new DoubleTag(0.0);

	public byte getId() { return TAG_DOUBLE; }
	public DoubleTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeDouble(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value) + "d"; }
}
