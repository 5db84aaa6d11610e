// Stand-in for the host (Minecraft 26.2): chat message type and its bound form (type, sender name, target).
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;

public record ChatType(String translationKey) {
	public static final ChatType CHAT = new ChatType("chat.type.text");

	public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
	}
}
