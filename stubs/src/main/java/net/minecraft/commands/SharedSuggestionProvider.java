// Stand-in for the host (Minecraft 26.2): helpers that turn candidate strings into suggestions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Only the static suggestion helpers are kept; the game's interface also declares per-source
 * queries such as online player names, which are absent here.
 */
public interface SharedSuggestionProvider {
	static boolean matchesSubStr(String input, String candidate) {
		for (int i = 0; !candidate.startsWith(input, i); i++) {
			i = candidate.indexOf('_', i);
			if (i < 0) return false;
		}
		return true;
	}
	static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		values.filter(value -> matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
		return builder.buildFuture();
	}
}
