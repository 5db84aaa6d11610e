// Stand-in for the host (Minecraft 26.2): short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
	/**
	 * Never caches, unlike the game's small-value instance cache.
	 */
	public static ShortTag valueOf(short value) { return new ShortTag(value); }

	public byte getId() { return TAG_SHORT; }
	public ShortTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeShort(value); }
	public Number box() { return value; }
	@Override public String toString() { return String.valueOf(value) + "s"; }
}
