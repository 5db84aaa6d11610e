// Stand-in for the host (Minecraft 26.2): chat message type and its bound form (type, sender name, target).
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;

public record ChatType(String translationKey) {
	public static final ChatType CHAT = new ChatType("chat.type.text");

	public static Bound bind(Holder<ChatType> chatType, Component name) { return new Bound(chatType, name, Optional.empty()); }

	public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
		public Component decorate(Component content) {
			String key = chatType == null || !chatType.isBound() ? CHAT.translationKey() : chatType.value().translationKey();
			return Component.translatableWithFallback(key, "<%s> %s", name, content);
		}
	}
}
