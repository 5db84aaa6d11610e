// Stand-in for the host (Minecraft 26.2): the in-game HUD; keeps title/subtitle/action bar text.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Hud {
	private final Minecraft minecraft;
	private Component title;
	private Component subtitle;

	public Hud(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	/**
	 * Only the title step runs here; the real HUD also draws the hotbar, crosshair and chat.
	 */
	public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) { extractTitle(graphics, delta); }
	private void extractTitle(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (title == null) return;
		graphics.pose().pushMatrix();
		graphics.pose().scale(4.0F, 4.0F);
		graphics.pose().popMatrix();
	}
}
