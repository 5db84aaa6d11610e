// Stand-in for the host (Minecraft 26.2): the container component, stacks stored inside an item.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
	public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

	private final List<ItemStack> items;

	private ItemContainerContents(List<ItemStack> items) { this.items = items; }

	public static ItemContainerContents fromItems(List<ItemStack> items) {
		int last = items.size() - 1;
		while (last >= 0 && items.get(last).isEmpty()) last--;
		List<ItemStack> copy = new ArrayList<>();
		for (int i = 0; i <= last; i++) copy.add(items.get(i).copy());
		return copy.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copy));
	}

	public void copyInto(List<ItemStack> target) {
		for (int i = 0; i < target.size(); i++) target.set(i, i < this.items.size() ? this.items.get(i).copy() : ItemStack.EMPTY);
	}

	public Stream<ItemStack> stream() { return this.items.stream().map(ItemStack::copy); }

	public Stream<ItemStack> allItemsCopyStream() { return stream(); }

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ItemContainerContents contents) || contents.items.size() != this.items.size()) return false;
		for (int i = 0; i < this.items.size(); i++) if (!ItemStack.matches(this.items.get(i), contents.items.get(i))) return false;
		return true;
	}

	/**
	 * This hashes by size only, unlike the game, which hashes the stacks themselves; equal
	 * contents still hash alike.
	 */
	@Override public int hashCode() { return this.items.size(); }
}
