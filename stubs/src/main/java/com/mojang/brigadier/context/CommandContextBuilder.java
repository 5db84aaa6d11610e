// Stand-in for the host (Minecraft 26.2): Brigadier command context under construction while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private final CommandDispatcher<S> dispatcher;
	private S source;
	private Command<S> command;
	private CommandContextBuilder<S> child;
	private StringRange range;
	public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
		this.dispatcher = dispatcher; this.source = source; this.rootNode = rootNode; this.range = StringRange.at(start);
	}
	public S getSource() { return source; }
	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) { arguments.put(name, argument); return this; }
	public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }
	/**
	 * Brigadier's withNode also takes the node's redirect modifier and fork flag into the builder;
	 * this stub records only the node and widens the range.
	 */
	public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
		nodes.add(new ParsedCommandNode<>(node, range));
		this.range = StringRange.encompassing(this.range, range);
		return this;
	}
	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.start());
		copy.command = command; copy.arguments.putAll(arguments); copy.nodes.addAll(nodes); copy.child = child; copy.range = range;
		return copy;
	}
	public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) { this.child = child; return this; }
	public StringRange getRange() { return range; }
	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes), range, child == null ? null : child.build(input));
	}
	public SuggestionContext<S> findSuggestionContext(int cursor) {
		if (range.start() > cursor) throw new IllegalStateException("Can't find node before cursor");
		if (range.end() < cursor) {
			if (child != null) return child.findSuggestionContext(cursor);
			if (!nodes.isEmpty()) { ParsedCommandNode<S> last = nodes.get(nodes.size() - 1); return new SuggestionContext<>(last.getNode(), last.getRange().end() + 1); }
			return new SuggestionContext<>(rootNode, range.start());
		}
		CommandNode<S> prev = rootNode;
		for (ParsedCommandNode<S> node : nodes) {
			if (node.getRange().start() <= cursor && cursor <= node.getRange().end()) return new SuggestionContext<>(prev, node.getRange().start());
			prev = node.getNode();
		}
		return new SuggestionContext<>(prev, range.start());
	}
}
