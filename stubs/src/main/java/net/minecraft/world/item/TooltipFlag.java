// Stand-in for the host (Minecraft 26.2): whether tooltips show advanced details.
package net.minecraft.world.item;

public interface TooltipFlag {
}
