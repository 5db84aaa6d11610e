// Stand-in for the host (Minecraft 26.2): Brigadier command parse or execution error with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.ImmutableStringReader;

public class CommandSyntaxException extends Exception {
	public static final int CONTEXT_AMOUNT = 10;
	private final CommandExceptionType type;
	private final Message message;
	private final String input;
	private final int cursor;
	public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
	public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
		// Stack traces are always off here; Brigadier passes its ENABLE_COMMAND_STACK_TRACES flag,
		// which is on by default.
		super(message.getString(), null, false, false);
		this.type = type; this.message = message; this.input = input; this.cursor = cursor;
	}
	/**
	 * Not in Brigadier; exceptions made here carry a null type.
	 */
	public static CommandSyntaxException at(ImmutableStringReader reader, String text) {
		return new CommandSyntaxException(null, new LiteralMessage(text), reader.getString(), reader.getCursor());
	}
	@Override public String getMessage() {
		String context = getContext();
		return context == null ? message.getString() : message.getString() + " at position " + cursor + ": " + context;
	}
	public Message getRawMessage() { return message; }
	public String getContext() {
		if (input == null || cursor < 0) return null;
		int at = Math.min(input.length(), cursor);
		StringBuilder builder = new StringBuilder();
		if (at > CONTEXT_AMOUNT) builder.append("...");
		builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at).append("<--[HERE]");
		return builder.toString();
	}
	public String getInput() { return input; }
	public int getCursor() { return cursor; }
}
