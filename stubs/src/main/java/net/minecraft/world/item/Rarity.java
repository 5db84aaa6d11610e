// Stand-in for the host (Minecraft 26.2): item rarity, which colours the name.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

public enum Rarity {
	COMMON("common", ChatFormatting.WHITE), UNCOMMON("uncommon", ChatFormatting.YELLOW), RARE("rare", ChatFormatting.AQUA), EPIC("epic", ChatFormatting.LIGHT_PURPLE);

	private final String name;
	private final ChatFormatting color;

	Rarity(String name, ChatFormatting color) {
		this.name = name;
		this.color = color;
	}
}
