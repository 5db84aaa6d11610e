// Stand-in for the host (Minecraft 26.2): string tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record StringTag(String value) implements Tag {
	public static final StringTag EMPTY = new StringTag("");

	public static StringTag valueOf(String value) { return value.isEmpty() ? EMPTY : new StringTag(value); }

	public byte getId() { return TAG_STRING; }
	public StringTag copy() { return this; }
	public void write(DataOutput output) throws IOException { output.writeUTF(value); }
	@Override public Optional<String> asString() { return Optional.of(value); }
	@Override public String toString() { return quoteAndEscape(value); }

	/**
	 * Always double-quotes and escapes only backslash and double quote; the game may pick single
	 * quotes instead.
	 */
	public static String quoteAndEscape(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '"') out.append('\\');
			out.append(c);
		}
		return out.append('"').toString();
	}
}
