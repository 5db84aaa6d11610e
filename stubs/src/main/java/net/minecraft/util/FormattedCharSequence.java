// Stand-in for the host (Minecraft 26.2): styled text as a sequence of code points.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	FormattedCharSequence EMPTY = sink -> true;

	boolean accept(FormattedCharSink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return sink -> {
			for (int i = 0; i < text.length(); ) {
				int cp = text.codePointAt(i);
				if (!sink.accept(i, style, cp)) return false;
				i += Character.charCount(cp);
			}
			return true;
		};
	}

	static FormattedCharSequence codepoint(int codePoint, Style style) { return sink -> sink.accept(0, style, codePoint); }

	static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
		return sink -> {
			for (FormattedCharSequence part : parts) if (!part.accept(sink)) return false;
			return true;
		};
	}

	static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) { return composite(List.of(first, second)); }

	static String toPlainString(FormattedCharSequence sequence) {
		StringBuilder out = new StringBuilder();
		sequence.accept((index, style, cp) -> { out.appendCodePoint(cp); return true; });
		return out.toString();
	}
}
