// Stand-in for the host (Minecraft 26.2): click action attached to chat text.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
	Action action();

	enum Action { OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

	record RunCommand(String command) implements ClickEvent {
		public Action action() { return Action.RUN_COMMAND; }
	}

	record SuggestCommand(String command) implements ClickEvent {
		public Action action() { return Action.SUGGEST_COMMAND; }
	}

	record OpenUrl(URI uri) implements ClickEvent {
		public Action action() { return Action.OPEN_URL; }
	}

	record CopyToClipboard(String value) implements ClickEvent {
		public Action action() { return Action.COPY_TO_CLIPBOARD; }
	}
}
