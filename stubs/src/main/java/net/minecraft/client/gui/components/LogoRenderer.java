// Stand-in for the host (Minecraft 26.2): title-screen logo drawing (no-op).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LogoRenderer {
	public void extractRenderState(GuiGraphicsExtractor graphics, int screenWidth, float alpha) {}
}
