// Stand-in for the host (Minecraft 26.2): mutable chat text with append and styling kept as data.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
	private final String text;
	private final String key;
	private final String fallback;
	private final Object[] args;
	private final List<Component> siblings = new ArrayList<>();
	private Style style = Style.EMPTY;

	private MutableComponent(String text, String key, String fallback, Object[] args) {
		this.text = text; this.key = key; this.fallback = fallback; this.args = args;
	}

	static MutableComponent ofLiteral(String text) { return new MutableComponent(text == null ? "null" : text, null, null, null); }
	static MutableComponent ofTranslatable(String key, String fallback, Object[] args) { return new MutableComponent(null, key, fallback, args == null ? new Object[0] : args); }

	public boolean isTranslatable() { return key != null; }
	public String getLiteral() { return text; }

	@Override public Style getStyle() { return style; }
	@Override public List<Component> getSiblings() { return siblings; }

	@Override public String getContentsString() {
		if (key == null) return text;
		String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
		return format(pattern, args);
	}

	/**
	 * Only %s, %%, and %n$s are recognised. An out-of-range argument index becomes an empty string
	 * here, and any other % sequence stays as text. The game treats both as format errors and
	 * shows the raw pattern instead. Component arguments are flattened to plain strings, so their
	 * styles are lost.
	 */
	static String format(String pattern, Object[] args) {
		StringBuilder out = new StringBuilder();
		int next = 0;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
			char d = pattern.charAt(i + 1);
			if (d == '%') { out.append('%'); i++; continue; }
			if (d == 's') { out.append(arg(args, next++)); i++; continue; }
			int j = i + 1;
			while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
			if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
				out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
				i = j + 1;
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

	private static String arg(Object[] args, int index) {
		if (args == null || index < 0 || index >= args.length) return "";
		Object a = args[index];
		return a instanceof Component c ? c.getString() : String.valueOf(a);
	}

	@Override public MutableComponent plainCopy() { return new MutableComponent(text, key, fallback, args == null ? null : args.clone()); }

	public MutableComponent setStyle(Style style) { this.style = style == null ? Style.EMPTY : style; return this; }
	public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }
	public MutableComponent append(String text) { return append(Component.literal(text)); }
	public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(this.style)); }
	public MutableComponent withStyle(ChatFormatting format) { return setStyle(this.style.applyFormat(format)); }
	public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(this.style.applyFormats(formats)); }

	@Override public boolean equals(Object o) {
		return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(key, m.key) && Objects.equals(fallback, m.fallback)
			&& Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
	}

	@Override public int hashCode() { return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings); }
	@Override public String toString() { return getString(); }
}
