// Stand-in for the host (Minecraft 26.2): long array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {
	private long[] data;

	public LongArrayTag(long[] data) { this.data = data; }

	public byte getId() { return TAG_LONG_ARRAY; }
	public LongArrayTag copy() { return new LongArrayTag(data.clone()); }

	public void write(DataOutput output) throws IOException {
		output.writeInt(data.length);
		for (long v : data) output.writeLong(v);
	}

	@Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(data, t.data); }
	@Override public int hashCode() { return Arrays.hashCode(data); }

	@Override public String toString() {
		StringBuilder out = new StringBuilder("[L;");
		for (int i = 0; i < data.length; i++) out.append(i == 0 ? "" : ",").append(data[i]).append("L");
		return out.append(']').toString();
	}
}
