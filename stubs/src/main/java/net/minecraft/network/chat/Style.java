// Stand-in for the host (Minecraft 26.2): text style (colour, bold, click and hover events) kept as data.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Colour here is a plain RGB Integer, while the game's Style holds a TextColor. This stub also
 * lacks the game's font and insertion fields, so equals, hashCode and the with-methods cover only
 * the eight fields shown.
 */
public final class Style {
	public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
	private final Integer color;
	private final Boolean bold, italic, underlined, strikethrough, obfuscated;
	private final ClickEvent clickEvent;
	private final HoverEvent hoverEvent;

	private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
		this.color = color; this.bold = bold; this.italic = italic; this.underlined = underlined; this.strikethrough = strikethrough;
		this.obfuscated = obfuscated; this.clickEvent = clickEvent; this.hoverEvent = hoverEvent;
	}

	public Integer getColor() { return color; }

	public Style withColor(Integer rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
	public Style withColor(ChatFormatting formatting) { return formatting == null ? withColor((Integer) null) : withColor(formatting.getColor()); }
	public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
	public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }
	public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent); }
	public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent); }
	public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent); }
	public Style withClickEvent(ClickEvent event) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, event, hoverEvent); }
	public Style withHoverEvent(HoverEvent event) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, event); }

	public Style applyFormat(ChatFormatting f) {
		return switch (f) {
			case BOLD -> withBold(true);
			case ITALIC -> withItalic(true);
			case UNDERLINE -> withUnderlined(true);
			case STRIKETHROUGH -> withStrikethrough(true);
			case OBFUSCATED -> withObfuscated(true);
			case RESET -> EMPTY;
			default -> withColor(f);
		};
	}

	public Style applyFormats(ChatFormatting... formats) {
		Style s = this;
		for (ChatFormatting f : formats) s = s.applyFormat(f);
		return s;
	}

	@Override public boolean equals(Object o) {
		return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
			&& Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
			&& Objects.equals(clickEvent, s.clickEvent) && Objects.equals(hoverEvent, s.hoverEvent);
	}

	@Override public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

	@Override public String toString() {
		return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
			+ ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
	}
}
