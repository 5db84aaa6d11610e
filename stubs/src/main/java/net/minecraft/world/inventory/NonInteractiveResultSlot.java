// Stand-in for the host (Minecraft 26.2): a result slot that only shows its item.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class NonInteractiveResultSlot extends Slot {
	public NonInteractiveResultSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }

	@Override public boolean mayPlace(ItemStack stack) { return false; }

	@Override public boolean mayPickup(Player player) { return false; }

	@Override public Optional<ItemStack> tryRemove(int amount, int maxAmount, Player player) { return Optional.empty(); }

	@Override public ItemStack safeTake(int amount, int maxAmount, Player player) { return ItemStack.EMPTY; }
}
