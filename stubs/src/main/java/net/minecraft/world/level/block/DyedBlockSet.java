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
	private Block named(String name) { return blocks.get(name); }
	public Block green() { return named("GREEN"); }
	public Block red() { return named("RED"); }
}
