// Stand-in for the host (Minecraft 26.2): the output slot of a crafting grid.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
	private final CraftingContainer craftSlots;
	private final Player player;
	private int removeCount;

	public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
		super(container, slot, x, y);
		this.player = player;
		this.craftSlots = craftSlots;
	}

	@Override public boolean mayPlace(ItemStack stack) { return false; }

	@Override
	public ItemStack remove(int amount) {
		if (hasItem()) this.removeCount += Math.min(amount, getItem().getCount());
		return super.remove(amount);
	}

	@Override
	public void onTake(Player player, ItemStack stack) {
		checkTakeAchievements(stack);
		// Unlike the game, recipe remainders such as empty buckets are not returned; occupied grid
		// slots each lose one.
		for (int i = 0; i < this.craftSlots.getContainerSize(); i++)
			if (!this.craftSlots.getItem(i).isEmpty()) this.craftSlots.removeItem(i, 1);
		this.removeCount = 0;
		super.onTake(player, stack);
	}
}
