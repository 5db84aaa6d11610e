// Stand-in for the host (Minecraft 26.2): a fixed-size inventory of item stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface Container extends Iterable<ItemStack> {

	int getContainerSize();

	boolean isEmpty();

	ItemStack getItem(int slot);

	ItemStack removeItem(int slot, int amount);

	ItemStack removeItemNoUpdate(int slot);

	void setItem(int slot, ItemStack stack);

	default int getMaxStackSize() { return 99; }

	default int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

	void setChanged();

	boolean stillValid(Player player);

	default void startOpen(Player player) {}

	default void stopOpen(Player player) {}

	default boolean canPlaceItem(int slot, ItemStack stack) { return true; }

	default boolean canTakeItem(Container target, int slot, ItemStack stack) { return true; }

	void clearContent();

	default int countItem(net.minecraft.world.item.Item item) {
		int count = 0;
		for (ItemStack stack : this) if (stack.is(item)) count += stack.getCount();
		return count;
	}

	default boolean hasAnyMatching(java.util.function.Predicate<ItemStack> predicate) {
		for (ItemStack stack : this) if (predicate.test(stack)) return true;
		return false;
	}

	@Override
	default Iterator<ItemStack> iterator() {
		List<ItemStack> items = new ArrayList<>();
		for (int i = 0; i < getContainerSize(); i++) items.add(getItem(i));
		return items.iterator();
	}

	/**
	 * Only the removed flag is checked here, while the game's method also requires the block
	 * entity to still be at its position and the player to be within reach.
	 */
	static boolean stillValidBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity, Player player) {
		return !blockEntity.isRemoved();
	}
}
