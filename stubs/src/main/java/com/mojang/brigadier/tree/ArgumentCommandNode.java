// Stand-in for the host (Minecraft 26.2): Brigadier node holding a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
	private final String name;
	private final ArgumentType<T> type;
	private final SuggestionProvider<S> customSuggestions;
	/**
	 * Takes no redirect modifier, which Brigadier's constructor does.
	 */
	public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, boolean forks, SuggestionProvider<S> customSuggestions) {
		super(command, requirement, redirect, forks);
		this.name = name; this.type = type; this.customSuggestions = customSuggestions;
	}
	@Override public String getName() { return name; }
	@Override public String getUsageText() { return "<" + name + ">"; }
	@Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		T result = type.parse(reader, contextBuilder.getSource());
		ParsedArgument<S, T> parsed = new ParsedArgument<>(start, reader.getCursor(), result);
		contextBuilder.withArgument(name, parsed);
		contextBuilder.withNode(this, parsed.getRange());
	}
	@Override public RequiredArgumentBuilder<S, T> createBuilder() {
		RequiredArgumentBuilder<S, T> builder = RequiredArgumentBuilder.<S, T>argument(name, type).requires(getRequirement()).executes(getCommand()).suggests(customSuggestions);
		if (getRedirect() != null) builder.forward(getRedirect(), isFork());
		return builder;
	}
	@Override protected String getSortedKey() { return name; }
	@Override public String toString() { return "<argument " + name + ":" + type + ">"; }
}
