// Stand-in for the host (Minecraft 26.2): the in-game HUD; keeps title/subtitle/action bar text.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Hud {
	private final Minecraft minecraft;
	private Component title;
	private Component subtitle;
	private Component overlayMessage;

	public Hud(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void setTitle(Component title) { this.title = title; }
	public void setSubtitle(Component subtitle) { this.subtitle = subtitle; }
	public void setOverlayMessage(Component message, boolean animate) { this.overlayMessage = message; }
	public Component getTitle() { return title; }
	public Component getSubtitle() { return subtitle; }
	public Component getOverlayMessage() { return overlayMessage; }
	public void clearTitles() { title = null; subtitle = null; }
	public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) { extractTitle(graphics, delta); }
	private void extractTitle(GuiGraphicsExtractor graphics, DeltaTracker delta) {
		if (title == null) return;
		graphics.pose().pushMatrix();
		graphics.pose().scale(4.0F, 4.0F);
		graphics.pose().popMatrix();
	}
}
