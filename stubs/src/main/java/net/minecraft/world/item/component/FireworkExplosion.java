// Stand-in for the host (Minecraft 26.2): one firework explosion (shape, colours, trail, twinkle).
package net.minecraft.world.item.component;

import it.unimi.dsi.fastutil.ints.IntList;

public record FireworkExplosion(Shape shape, IntList colors, IntList fadeColors, boolean hasTrail, boolean hasTwinkle) {
	public enum Shape { SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST }
}
