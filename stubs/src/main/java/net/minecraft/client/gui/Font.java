// Stand-in for the host (Minecraft 26.2): text metrics (every character 6 px wide, lines 9 px high).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	public static final int CHAR_WIDTH = 6;
	public final int lineHeight = 9;

	/**
	 * Each code point counts as a fixed 6 px here, while Minecraft's Font sums per-glyph advances
	 * from the loaded font, so real widths vary by character and style.
	 */
	public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
	public int width(Component text) { return text == null ? 0 : width(text.getString()); }
	public int width(FormattedCharSequence text) {
		int[] count = {0};
		text.accept((index, style, codePoint) -> {
			count[0]++;
			return true;
		});
		return count[0] * CHAR_WIDTH;
	}
	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / CHAR_WIDTH);
		if (text.codePointCount(0, text.length()) <= chars) return text;
		return text.substring(0, text.offsetByCodePoints(0, chars));
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
