// Stand-in for the host (Minecraft 26.2): Brigadier list of completions for one range.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Suggestions {
	private static final Suggestions EMPTY = new Suggestions(StringRange.at(0), List.of());
	private final StringRange range;
	private final List<Suggestion> suggestions;
	public Suggestions(StringRange range, List<Suggestion> suggestions) { this.range = range; this.suggestions = suggestions; }
	public List<Suggestion> getList() { return suggestions; }
	public static Suggestions create(String command, Collection<Suggestion> suggestions) {
		if (suggestions.isEmpty()) return EMPTY;
		int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
		for (Suggestion s : suggestions) { start = Math.min(s.getRange().start(), start); end = Math.max(s.getRange().end(), end); }
		StringRange range = new StringRange(start, end);
		Set<Suggestion> texts = new LinkedHashSet<>();
		for (Suggestion s : suggestions) texts.add(s.expand(command, range));
		List<Suggestion> sorted = new ArrayList<>(texts);
		// Natural order uses this stub's case-insensitive compareTo, matching Brigadier's
		// compareToIgnoreCase sort.
		sorted.sort(null);
		return new Suggestions(range, sorted);
	}
	@Override public String toString() { return "Suggestions{" + range + ", " + suggestions + "}"; }
}
