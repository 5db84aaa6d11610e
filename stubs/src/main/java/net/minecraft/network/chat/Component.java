// Stand-in for the host (Minecraft 26.2): chat text (literal or translatable, with style and siblings).
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component {
	Style getStyle();
	List<Component> getSiblings();
	String getContentsString();
	MutableComponent plainCopy();

	default String getString() {
		StringBuilder out = new StringBuilder(getContentsString());
		for (Component sibling : getSiblings()) out.append(sibling.getString());
		return out.toString();
	}

	default MutableComponent copy() {
		MutableComponent c = plainCopy().setStyle(getStyle());
		for (Component sibling : getSiblings()) c.append(sibling.copy());
		return c;
	}

	/**
	 * The whole flattened text gets only the root style here, so sibling styles are lost; the game
	 * keeps each part's style.
	 */
	default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString(), getStyle()); }

	static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }
	static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null, new Object[0]); }
	static MutableComponent translatable(String key, Object... args) { return MutableComponent.ofTranslatable(key, null, args); }
	static MutableComponent translatableWithFallback(String key, String fallback) { return MutableComponent.ofTranslatable(key, fallback, new Object[0]); }
	static MutableComponent empty() { return MutableComponent.ofLiteral(""); }
}
