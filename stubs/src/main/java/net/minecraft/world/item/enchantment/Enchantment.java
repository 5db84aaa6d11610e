// Stand-in for the host (Minecraft 26.2): an enchantment (data-driven in the game; here just a description).
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description, int maxLevel) {
}
