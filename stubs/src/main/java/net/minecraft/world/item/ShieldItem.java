// Stand-in for the host (Minecraft 26.2): a shield item.
package net.minecraft.world.item;

public class ShieldItem extends Item {
	public ShieldItem(Item.Properties properties) { super(properties); }
}
