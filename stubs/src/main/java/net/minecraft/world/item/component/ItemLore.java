// Stand-in for the host (Minecraft 26.2): the lore component, extra tooltip lines.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
	public static final ItemLore EMPTY = new ItemLore(List.of());

	public ItemLore(List<Component> lines) { this(List.copyOf(lines), List.copyOf(lines)); }
}
