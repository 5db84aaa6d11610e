// Stand-in for the host (Minecraft 26.2): the title screen (logo and splash drawing are no-ops).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.client.gui.components.SplashRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
	private final LogoRenderer logoRenderer = new LogoRenderer();
	private SplashRenderer splash;

	public TitleScreen() {
		super(Component.translatable("narrator.screen.title"));
	}

	@Override
	public void added() {
		// The splash text is always empty here; the real screen picks one from the game's splash
		// list.
		if (splash == null) splash = new SplashRenderer("");
	}

	@Override
	public void removed() {}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		logoRenderer.extractRenderState(graphics, width, 1.0F);
		if (splash != null) splash.extractRenderState(graphics, width, font, 1.0F);
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}
}
