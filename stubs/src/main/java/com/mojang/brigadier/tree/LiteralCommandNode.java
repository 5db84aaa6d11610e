// Stand-in for the host (Minecraft 26.2): Brigadier fixed word node.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;
	private final String literalLowerCase;
	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, boolean forks) {
		super(command, requirement, redirect, forks);
		this.literal = literal; this.literalLowerCase = literal.toLowerCase(Locale.ROOT);
	}
	@Override public String getName() { return literal; }
	@Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		int end = start + literal.length();
		if (reader.canRead(literal.length()) && reader.getString().startsWith(literal, start) && (end == reader.getTotalLength() || reader.getString().charAt(end) == ' ')) {
			reader.setCursor(end);
			contextBuilder.withNode(this, StringRange.between(start, end));
			return;
		}
		// Thrown with a null type and a plain message; Brigadier throws its built-in
		// literalIncorrect type.
		throw CommandSyntaxException.at(reader, "Expected literal " + literal);
	}
	@Override public String getUsageText() { return literal; }
	@Override public LiteralArgumentBuilder<S> createBuilder() {
		LiteralArgumentBuilder<S> builder = LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement()).executes(getCommand());
		if (getRedirect() != null) builder.forward(getRedirect(), isFork());
		return builder;
	}
	@Override protected String getSortedKey() { return literal; }
	@Override public String toString() { return "<literal " + literal + ">"; }
}
