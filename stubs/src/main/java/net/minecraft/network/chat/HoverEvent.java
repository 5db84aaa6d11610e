// Stand-in for the host (Minecraft 26.2): hover tooltip attached to chat text.
package net.minecraft.network.chat;

public interface HoverEvent {
	Action action();

	enum Action { SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY }

	record ShowText(Component value) implements HoverEvent {
		public Action action() { return Action.SHOW_TEXT; }
	}
}
