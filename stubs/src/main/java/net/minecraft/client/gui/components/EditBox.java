// Stand-in for the host (Minecraft 26.2): a text field that keeps its text, limit, hint and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private Component hint;
	private Consumer<String> responder;
	private Predicate<String> filter = text -> true;
	private boolean editable = true;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public EditBox(Font font, int width, int height, Component message) {
		this(font, 0, 0, width, height, message);
	}

	public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
		this(font, x, y, width, height, message);
		if (previous != null) setValue(previous.getValue());
	}

	public String getValue() { return value; }
	public void setValue(String text) {
		if (!filter.test(text)) return;
		String next = text.length() > maxLength ? text.substring(0, maxLength) : text;
		boolean changed = !next.equals(value);
		value = next;
		// The responder fires only when the text changes; Minecraft's EditBox calls it after every
		// accepted setValue, even with the same text.
		if (changed && responder != null) responder.accept(next);
	}
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
		if (value.length() > maxLength) setValue(value.substring(0, maxLength));
	}
	public void setResponder(Consumer<String> responder) { this.responder = responder; }
	public void setHint(Component hint) { this.hint = hint; }
	public Component getHint() { return hint; }
	public boolean isEditable() { return editable; }
}
