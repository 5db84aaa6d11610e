// Stand-in for the host (Minecraft 26.2): one block per dye colour (stained glass, terracotta ...).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

public final class DyedBlockSet {
	private final Map<String, Block> blocks = new LinkedHashMap<>();

	DyedBlockSet(Function<String, Block> factory) {
		for (DyeColor color : DyeColor.values()) blocks.put(color.name(), factory.apply(color.name().toLowerCase(Locale.ROOT)));
	}
	public Block pick(DyeColor color) { return blocks.get(color.name()); }
	public Map<String, Block> all() { return blocks; }
	private Block named(String name) { return blocks.get(name); }
	public Block white() { return named("WHITE"); }
	public Block orange() { return named("ORANGE"); }
	public Block magenta() { return named("MAGENTA"); }
	public Block lightBlue() { return named("LIGHT_BLUE"); }
	public Block yellow() { return named("YELLOW"); }
	public Block lime() { return named("LIME"); }
	public Block pink() { return named("PINK"); }
	public Block gray() { return named("GRAY"); }
	public Block lightGray() { return named("LIGHT_GRAY"); }
	public Block cyan() { return named("CYAN"); }
	public Block purple() { return named("PURPLE"); }
	public Block blue() { return named("BLUE"); }
	public Block brown() { return named("BROWN"); }
	public Block green() { return named("GREEN"); }
	public Block red() { return named("RED"); }
	public Block black() { return named("BLACK"); }
}
