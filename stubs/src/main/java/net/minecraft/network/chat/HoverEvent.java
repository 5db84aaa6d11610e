// Stand-in for the host (Minecraft 26.2): hover tooltip attached to chat text.
package net.minecraft.network.chat;

public interface HoverEvent {

	record ShowText(Component value) implements HoverEvent {
	}
}
