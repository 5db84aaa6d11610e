/*
 * Defines the fixed set of team colours, each pairing a lowercase id, a chat formatting style and
 * a packed colour int that the accessors return unchanged. displayName turns the id into a styled
 * label, and fromId maps a stored or typed id back to its constant.
 */
package com.jalsaza.team;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

public enum TeamColor {
	RED("red", ChatFormatting.RED, 0xFFFF5555),
	GOLD("gold", ChatFormatting.GOLD, 0xFFFFAA00),
	YELLOW("yellow", ChatFormatting.YELLOW, 0xFFFFFF55),
	GREEN("green", ChatFormatting.GREEN, 0xFF55FF55),
	DARK_GREEN("dark_green", ChatFormatting.DARK_GREEN, 0xFF00AA00),
	AQUA("aqua", ChatFormatting.AQUA, 0xFF55FFFF),
	DARK_AQUA("dark_aqua", ChatFormatting.DARK_AQUA, 0xFF00AAAA),
	BLUE("blue", ChatFormatting.BLUE, 0xFF5555FF),
	DARK_BLUE("dark_blue", ChatFormatting.DARK_BLUE, 0xFF0000AA),
	LIGHT_PURPLE("light_purple", ChatFormatting.LIGHT_PURPLE, 0xFFFF55FF),
	DARK_PURPLE("dark_purple", ChatFormatting.DARK_PURPLE, 0xFFAA00AA),
	WHITE("white", ChatFormatting.WHITE, 0xFFFFFFFF),
	GRAY("gray", ChatFormatting.GRAY, 0xFFAAAAAA);

	private final String id;
	private final ChatFormatting formatting;
	private final int argb;

	TeamColor(String id, ChatFormatting formatting, int argb) {
		this.id = id;
		this.formatting = formatting;
		this.argb = argb;
	}

	public String id() {
		return id;
	}

	public ChatFormatting formatting() {
		return formatting;
	}

	public int argb() {
		return argb;
	}

	/**
	 * Splits the id on underscores, upper-cases the first letter of each part and joins the parts
	 * with spaces, so "light_purple" becomes "Light Purple" and "red" becomes "Red". The label is
	 * then styled with this colour's own formatting.
	 */
	public Component displayName() {
		String label = Arrays.stream(id.split("_"))
			.map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1))
			.reduce((left, right) -> left + " " + right)
			.orElse(id);
		return Component.literal(label).withStyle(formatting);
	}

	/**
	 * Matches the id exactly and case-sensitively against each constant's id, so "red" finds RED
	 * while "RED" or null give an empty Optional.
	 */
	public static Optional<TeamColor> fromId(String id) {
		return Arrays.stream(values())
			.filter(color -> color.id.equals(id))
			.findFirst();
	}
}
