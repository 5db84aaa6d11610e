// Stand-in for the host (Minecraft 26.2): a widget tooltip holding its text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
	private final Component message;
	private final Component narration;

	private Tooltip(Component message, Component narration) {
		this.message = message;
		this.narration = narration;
	}

	public static Tooltip create(Component message) { return new Tooltip(message, message); }
}
