// Stand-in for the host (Minecraft 26.2): a container backed by a plain list of stacks.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
	private final int size;
	private final List<ItemStack> items;

	public SimpleContainer(int size) {
		this.size = size;
		this.items = new ArrayList<>(size);
		for (int i = 0; i < size; i++) this.items.add(ItemStack.EMPTY);
	}

	public SimpleContainer(ItemStack... stacks) {
		this(stacks.length);
		for (int i = 0; i < stacks.length; i++) this.items.set(i, stacks[i]);
	}

	public List<ItemStack> getItems() { return this.items; }

	@Override public int getContainerSize() { return this.size; }

	@Override
	public boolean isEmpty() {
		for (ItemStack stack : this.items) if (!stack.isEmpty()) return false;
		return true;
	}

	@Override
	public ItemStack getItem(int slot) { return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY; }

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (slot < 0 || slot >= this.items.size() || amount <= 0 || this.items.get(slot).isEmpty()) return ItemStack.EMPTY;
		ItemStack result = this.items.get(slot).split(amount);
		if (this.items.get(slot).isEmpty()) this.items.set(slot, ItemStack.EMPTY);
		if (!result.isEmpty()) setChanged();
		return result;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (slot < 0 || slot >= this.items.size()) return ItemStack.EMPTY;
		ItemStack stack = this.items.get(slot);
		this.items.set(slot, ItemStack.EMPTY);
		return stack;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot < 0 || slot >= this.items.size()) return;
		this.items.set(slot, stack);
		stack.limitSize(getMaxStackSize(stack));
		setChanged();
	}

	/**
	 * This does nothing here, while the game's SimpleContainer notifies its registered listeners
	 * on each change, and this stub has no listeners at all.
	 */
	@Override public void setChanged() {}

	@Override public boolean stillValid(Player player) { return true; }

	@Override
	public void clearContent() {
		for (int i = 0; i < this.items.size(); i++) this.items.set(i, ItemStack.EMPTY);
		setChanged();
	}

	@Override
	public String toString() { return this.items.toString(); }
}
