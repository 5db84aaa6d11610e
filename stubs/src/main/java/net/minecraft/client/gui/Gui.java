// Stand-in for the host (Minecraft 26.2): the client's GUI holder: the open screen and the HUD.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private final Minecraft minecraft;
	public final Hud hud;
	private Screen screen;

	public Gui(Minecraft minecraft) {
		this.minecraft = minecraft;
		this.hud = new Hud(minecraft);
	}

	public Screen screen() { return screen; }

	public void setScreen(Screen next) {
		Screen old = screen;
		if (old != null && old != next) old.removed();
		screen = next;
		if (next != null) {
			if (old != next) next.added();
			next.init(minecraft, minecraft.windowWidth, minecraft.windowHeight);
		}
	}
}
