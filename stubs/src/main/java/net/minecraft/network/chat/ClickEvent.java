// Stand-in for the host (Minecraft 26.2): click action attached to chat text.
package net.minecraft.network.chat;


public interface ClickEvent {

	record RunCommand(String command) implements ClickEvent {
	}
}
