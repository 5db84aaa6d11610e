// Stand-in for the host (Minecraft 26.2): Brigadier cursor over the command input.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * This stub lacks Brigadier's readBoolean, readLong, readFloat, readQuotedString, expect and
 * skipWhitespace; the methods it keeps move the cursor and throw as Brigadier's do.
 */
public class StringReader implements ImmutableStringReader {
	private final String string;
	private int cursor;
	public StringReader(String string) { this.string = string; }
	public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }
	public String getString() { return string; }
	public int getCursor() { return cursor; }
	public void setCursor(int cursor) { this.cursor = cursor; }
	public int getTotalLength() { return string.length(); }
	public String getRemaining() { return string.substring(cursor); }
	public boolean canRead(int length) { return cursor + length <= string.length(); }
	public boolean canRead() { return canRead(1); }
	public char peek() { return string.charAt(cursor); }
	public char read() { return string.charAt(cursor++); }
	public void skip() { cursor++; }
	public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
	public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
	public static boolean isAllowedInUnquotedString(char c) {
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
	}
	private String readNumber() {
		int start = cursor;
		while (canRead() && isAllowedNumber(peek())) skip();
		return string.substring(start, cursor);
	}
	public int readInt() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber();
		if (number.isEmpty()) throw CommandSyntaxException.at(this, "Expected integer");
		try { return Integer.parseInt(number); }
		catch (NumberFormatException e) { cursor = start; throw CommandSyntaxException.at(this, "Invalid integer '" + number + "'"); }
	}
	public double readDouble() throws CommandSyntaxException {
		int start = cursor;
		String number = readNumber();
		if (number.isEmpty()) throw CommandSyntaxException.at(this, "Expected double");
		try { return Double.parseDouble(number); }
		catch (NumberFormatException e) { cursor = start; throw CommandSyntaxException.at(this, "Invalid double '" + number + "'"); }
	}
	public String readUnquotedString() {
		int start = cursor;
		while (canRead() && isAllowedInUnquotedString(peek())) skip();
		return string.substring(start, cursor);
	}
	public String readStringUntil(char terminator) throws CommandSyntaxException {
		StringBuilder result = new StringBuilder();
		boolean escaped = false;
		while (canRead()) {
			char c = read();
			if (escaped) {
				if (c == terminator || c == '\\') { result.append(c); escaped = false; }
				else { cursor--; throw CommandSyntaxException.at(this, "Invalid escape sequence '" + c + "' in quoted string"); }
			} else if (c == '\\') escaped = true;
			else if (c == terminator) return result.toString();
			else result.append(c);
		}
		throw CommandSyntaxException.at(this, "Unclosed quoted string");
	}
	public String readString() throws CommandSyntaxException {
		if (!canRead()) return "";
		char next = peek();
		if (isQuotedStringStart(next)) { skip(); return readStringUntil(next); }
		return readUnquotedString();
	}
}
