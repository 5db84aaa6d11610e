// Stand-in for the host (Minecraft 26.2): the in-game menu with Back to Game and Disconnect buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
	private final boolean showPauseMenu;

	public PauseScreen(boolean showPauseMenu) {
		super(Component.translatable(showPauseMenu ? "menu.game" : "menu.paused"));
		this.showPauseMenu = showPauseMenu;
	}

	/**
	 * Only two buttons are built here; the real pause menu also offers options, advancements,
	 * statistics and more.
	 */
	@Override
	protected void init() {
		if (!showPauseMenu) return;
		int left = width / 2 - 102;
		addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> onClose())
				.bounds(left, height / 4 + 24 - 16, 204, 20).build());
		addRenderableWidget(Button.builder(CommonComponents.disconnectButtonLabel(minecraft.isLocalServer()),
				button -> minecraft.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE))
				.bounds(left, height / 4 + 120 - 16, 204, 20).build());
	}
}
