// Stand-in for the host (Minecraft 26.2): Brigadier one completion.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion implements Comparable<Suggestion> {
	private final StringRange range;
	private final String text;
	private final Message tooltip;
	public Suggestion(StringRange range, String text) { this(range, text, null); }
	public Suggestion(StringRange range, String text, Message tooltip) { this.range = range; this.text = text; this.tooltip = tooltip; }
	public StringRange getRange() { return range; }
	public Suggestion expand(String command, StringRange range) {
		if (range.equals(this.range)) return this;
		StringBuilder result = new StringBuilder();
		if (range.start() < this.range.start()) result.append(command, range.start(), this.range.start());
		result.append(text);
		if (range.end() > this.range.end()) result.append(command, this.range.end(), range.end());
		return new Suggestion(range, result.toString(), tooltip);
	}
	/**
	 * Ignores case, unlike Brigadier's compareTo, which is case-sensitive; Brigadier offers
	 * compareToIgnoreCase separately.
	 */
	@Override public int compareTo(Suggestion o) { return text.compareToIgnoreCase(o.text); }
	/**
	 * The tooltip is ignored here, unlike Brigadier's equals.
	 */
	@Override public boolean equals(Object o) { return o instanceof Suggestion s && s.range.equals(range) && s.text.equals(text); }
	@Override public int hashCode() { return range.hashCode() * 31 + text.hashCode(); }
	@Override public String toString() { return text; }
}
