// Stand-in for the host (Minecraft 26.2): builds the context slot displays are resolved in.
package net.minecraft.world.item.crafting.display;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.Level;

public final class SlotDisplayContext {
	private SlotDisplayContext() {}

	public static ContextMap fromLevel(Level level) { return new ContextMap(java.util.Map.of("level", level)); }
}
