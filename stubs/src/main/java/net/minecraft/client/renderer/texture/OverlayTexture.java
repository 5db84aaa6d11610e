// Stand-in for the host (Minecraft 26.2): overlay texture coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_WHITE_U = 0, RED_OVERLAY_V = 3, WHITE_OVERLAY_V = 10;
	public static final int NO_OVERLAY = pack(0, WHITE_OVERLAY_V);

	private OverlayTexture() {
	}

	public static int pack(int u, int v) { return u | v << 16; }
}
