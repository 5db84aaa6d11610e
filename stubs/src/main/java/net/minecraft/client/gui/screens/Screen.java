// Stand-in for the host (Minecraft 26.2): a GUI screen that keeps a real list of its widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.Music;

public abstract class Screen {
	protected final Component title;
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<AbstractWidget> widgets = new ArrayList<>();
	private AbstractWidget focused;

	protected Screen(Component title) {
		this.title = title;
	}

	public Component getTitle() { return title; }

	public final void init(Minecraft minecraft, int width, int height) {
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		ScreenEvents.BEFORE_INIT.invoker().beforeInit(minecraft, this, width, height);
		clearWidgets();
		init();
		ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, this, width, height);
	}

	protected void init() {}

	protected void rebuildWidgets() {
		clearWidgets();
		init();
	}

	protected void clearWidgets() {
		widgets.clear();
		focused = null;
	}

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		widgets.add(widget);
		return widget;
	}

	public List<AbstractWidget> widgets() { return widgets; }

	public void setFocused(AbstractWidget widget) {
		if (focused != null) focused.setFocused(false);
		focused = widget;
		if (widget != null) widget.setFocused(true);
	}

	protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

	public void added() {}

	public void removed() {}

	public void tick() {}

	public void onClose() {
		if (minecraft != null) minecraft.setScreen(null);
	}

	public boolean isPauseScreen() { return true; }

	public Music getBackgroundMusic() { return null; }

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		for (AbstractWidget widget : widgets) {
			if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
		}
	}

	/**
	 * Draws only the background and widgets; the real method also draws the tooltip deferred to
	 * this frame.
	 */
	public void extractRenderStateWithTooltipAndSubtitles(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractBackground(graphics, mouseX, mouseY, partialTick);
		extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (minecraft == null || minecraft.level == null) extractPanorama(graphics, partialTick);
		else extractTransparentBackground(graphics);
	}

	/**
	 * Empty here, while Minecraft draws the rotating title panorama.
	 */
	protected void extractPanorama(GuiGraphicsExtractor graphics, float partialTick) {}

	public void extractTransparentBackground(GuiGraphicsExtractor graphics) {
		graphics.fill(0, 0, width, height, 0x80101010);
	}
}
