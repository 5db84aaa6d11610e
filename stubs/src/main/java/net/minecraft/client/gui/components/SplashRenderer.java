// Stand-in for the host (Minecraft 26.2): title-screen splash text (no-op drawing).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class SplashRenderer {
	private final String splash;

	public SplashRenderer(String splash) { this.splash = splash; }

	public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, Font font, float alpha) {}
}
