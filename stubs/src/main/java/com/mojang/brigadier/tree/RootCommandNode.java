// Stand-in for the host (Minecraft 26.2): Brigadier root of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;

public class RootCommandNode<S> extends CommandNode<S> {
	/**
	 * Brigadier also gives the root a modifier yielding its source; not here.
	 */
	public RootCommandNode() { super(null, s -> true, null, false); }
	@Override public String getName() { return ""; }
	@Override public String getUsageText() { return ""; }
	@Override public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) {}
	@Override public ArgumentBuilder<S, ?> createBuilder() { throw new IllegalStateException("Cannot convert root into a builder"); }
	@Override protected String getSortedKey() { return ""; }
	@Override public String toString() { return "<root>"; }
}
