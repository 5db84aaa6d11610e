// Stand-in for the host (Minecraft 26.2): block and sky light levels (0..15).
package net.minecraft.util;

public record Brightness(int block, int sky) {
	public static final Brightness FULL_BRIGHT = new Brightness(15, 15);

}
