// Stand-in for the host (Minecraft 26.2): helpers that turn candidate strings into suggestions.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
	default Collection<String> getOnlinePlayerNames() { return List.of(); }
	static boolean matchesSubStr(String input, String candidate) {
		for (int i = 0; !candidate.startsWith(input, i); i++) {
			i = candidate.indexOf('_', i);
			if (i < 0) return false;
		}
		return true;
	}
	static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String value : values) if (matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
		return builder.buildFuture();
	}
	static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
		String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
		values.filter(value -> matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))).forEach(builder::suggest);
		return builder.buildFuture();
	}
	static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) { return suggest(Stream.of(values), builder); }
}
