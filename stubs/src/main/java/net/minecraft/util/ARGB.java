// Stand-in for the host (Minecraft 26.2): packed ARGB colour helpers.
package net.minecraft.util;

/**
 * Packs four 8-bit channels into one int, alpha highest.
 */
public final class ARGB {
	private ARGB() {}

	public static int color(int alpha, int red, int green, int blue) { return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF; }
	public static int white(float alpha) { return color(as8BitChannel(alpha), 255, 255, 255); }
	public static int as8BitChannel(float value) { return (int) Math.floor(Math.clamp(value, 0.0F, 1.0F) * 255.0F); }
}
