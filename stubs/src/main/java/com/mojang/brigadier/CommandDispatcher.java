// Stand-in for the host (Minecraft 26.2): Brigadier registers, parses and runs commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
	public static final String ARGUMENT_SEPARATOR = " ";
	public static final char ARGUMENT_SEPARATOR_CHAR = ' ';
	private final RootCommandNode<S> root;
	public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
	public CommandDispatcher() { this(new RootCommandNode<>()); }
	public RootCommandNode<S> getRoot() { return root; }
	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
		LiteralCommandNode<S> build = command.build();
		root.addChild(build);
		// Returns whatever node the root holds under that name; Brigadier returns the freshly
		// built node, which differs when a command of the same name was already registered.
		return (LiteralCommandNode<S>) root.getChild(build.getName());
	}
	public int execute(ParseResults<S> parse) throws CommandSyntaxException {
		if (parse.getReader().canRead()) {
			if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
			if (parse.getContext().getRange().isEmpty()) throw CommandSyntaxException.at(parse.getReader(), "Unknown command");
			throw CommandSyntaxException.at(parse.getReader(), "Incorrect argument for command");
		}
		String command = parse.getReader().getString();
		CommandContext<S> context = parse.getContext().build(command);
		int result = 0;
		boolean found = false;
		List<CommandContext<S>> contexts = List.of(context);
		while (!contexts.isEmpty()) {
			List<CommandContext<S>> next = new ArrayList<>();
			for (CommandContext<S> current : contexts) {
				CommandContext<S> child = current.getChild();
				if (child != null) {
					if (!child.hasNodes()) continue;
					found = true;
					// Each child runs with the current source here; Brigadier applies the
					// context's redirect modifier, which may change the source or fork to several
					// sources.
					next.add(child.copyFor(current.getSource()));
				} else if (current.getCommand() != null) {
					found = true;
					// A failing command always propagates here and no result consumer is told.
					// Brigadier swallows failures inside forked branches, and in that case it
					// returns the count of successful forks instead of the summed results.
					result += current.getCommand().run(current);
				}
			}
			contexts = next;
		}
		if (!found) throw CommandSyntaxException.at(parse.getReader(), "Unknown or incomplete command, see below for error");
		return result;
	}
	public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
	public ParseResults<S> parse(StringReader command, S source) {
		CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
		return parseNodes(root, command, context);
	}
	private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader, CommandContextBuilder<S> contextSoFar) {
		S source = contextSoFar.getSource();
		Map<CommandNode<S>, CommandSyntaxException> errors = null;
		List<ParseResults<S>> potentials = null;
		int cursor = originalReader.getCursor();
		for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
			if (!child.canUse(source)) continue;
			CommandContextBuilder<S> context = contextSoFar.copy();
			StringReader reader = new StringReader(originalReader);
			try {
				child.parse(reader, context);
				if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR)
					throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
			} catch (CommandSyntaxException ex) {
				if (errors == null) errors = new LinkedHashMap<>();
				errors.put(child, ex);
				reader.setCursor(cursor);
				continue;
			}
			context.withCommand(child.getCommand());
			if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
				reader.skip();
				if (child.getRedirect() != null) {
					CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source, child.getRedirect(), reader.getCursor());
					ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
					context.withChild(parse.getContext());
					return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
				}
				ParseResults<S> parse = parseNodes(child, reader, context);
				if (potentials == null) potentials = new ArrayList<>(1);
				potentials.add(parse);
			} else {
				if (potentials == null) potentials = new ArrayList<>(1);
				potentials.add(new ParseResults<>(context, reader, Map.of()));
			}
		}
		if (potentials != null) {
			if (potentials.size() > 1) potentials.sort((a, b) -> {
				if (!a.getReader().canRead() && b.getReader().canRead()) return -1;
				if (a.getReader().canRead() && !b.getReader().canRead()) return 1;
				if (a.getExceptions().isEmpty() && !b.getExceptions().isEmpty()) return -1;
				if (!a.getExceptions().isEmpty() && b.getExceptions().isEmpty()) return 1;
				return 0;
			});
			return potentials.get(0);
		}
		return new ParseResults<>(contextSoFar, originalReader, errors == null ? Map.of() : errors);
	}
	private void collectUsage(CommandNode<S> node, S source, List<String> result, String prefix, boolean restricted) {
		if (restricted && !node.canUse(source)) return;
		if (node.getCommand() != null && !prefix.isEmpty()) result.add(prefix);
		if (node.getRedirect() != null) { result.add(prefix.isEmpty() ? "-> " + node.getRedirect().getUsageText() : prefix + " -> " + node.getRedirect().getUsageText()); return; }
		for (CommandNode<S> child : node.getChildren())
			collectUsage(child, source, result, prefix.isEmpty() ? child.getUsageText() : prefix + ARGUMENT_SEPARATOR + child.getUsageText(), restricted);
	}
}
