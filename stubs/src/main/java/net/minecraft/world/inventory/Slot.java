// Stand-in for the host (Minecraft 26.2): one slot of a menu, a view on a container index.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
	private final int slot;
	public final Container container;
	public int index;
	public final int x;
	public final int y;

	public Slot(Container container, int slot, int x, int y) {
		this.container = container;
		this.slot = slot;
		this.x = x;
		this.y = y;
	}

	public void onQuickCraft(ItemStack newStack, ItemStack oldStack) {
		int amount = oldStack.getCount() - newStack.getCount();
		if (amount > 0) onQuickCraft(oldStack, amount);
	}

	protected void onQuickCraft(ItemStack stack, int amount) {}

	protected void checkTakeAchievements(ItemStack stack) {}

	public void onTake(Player player, ItemStack stack) { setChanged(); }

	public boolean mayPlace(ItemStack stack) { return true; }

	public ItemStack getItem() { return this.container.getItem(this.slot); }

	public boolean hasItem() { return !getItem().isEmpty(); }

	public void setByPlayer(ItemStack stack) { setByPlayer(stack, getItem()); }

	public void setByPlayer(ItemStack stack, ItemStack previous) { set(stack); }

	public void set(ItemStack stack) {
		this.container.setItem(this.slot, stack);
		setChanged();
	}

	public void setChanged() { this.container.setChanged(); }

	public int getMaxStackSize() { return this.container.getMaxStackSize(); }

	public int getMaxStackSize(ItemStack stack) { return Math.min(getMaxStackSize(), stack.getMaxStackSize()); }

	public ItemStack remove(int amount) { return this.container.removeItem(this.slot, amount); }

	public boolean mayPickup(Player player) { return true; }

	public boolean isActive() { return true; }

	public boolean allowModification(Player player) { return mayPickup(player) && mayPlace(getItem()); }

	public Optional<ItemStack> tryRemove(int amount, int maxAmount, Player player) {
		if (!mayPickup(player)) return Optional.empty();
		if (!allowModification(player) && maxAmount < getItem().getCount()) return Optional.empty();
		amount = Math.min(amount, maxAmount);
		ItemStack removed = remove(amount);
		if (removed.isEmpty()) return Optional.empty();
		if (getItem().isEmpty()) setByPlayer(ItemStack.EMPTY, removed);
		return Optional.of(removed);
	}

	public ItemStack safeTake(int amount, int maxAmount, Player player) {
		Optional<ItemStack> removed = tryRemove(amount, maxAmount, player);
		removed.ifPresent(stack -> onTake(player, stack));
		return removed.orElse(ItemStack.EMPTY);
	}

	public ItemStack safeInsert(ItemStack stack, int inputAmount) {
		if (stack.isEmpty() || !mayPlace(stack)) return stack;
		ItemStack current = getItem();
		int amount = Math.min(Math.min(inputAmount, stack.getCount()), getMaxStackSize(stack) - current.getCount());
		if (amount <= 0) return stack;
		if (current.isEmpty()) setByPlayer(stack.split(amount));
		else if (ItemStack.isSameItemSameComponents(current, stack)) {
			stack.shrink(amount);
			current.grow(amount);
			setByPlayer(current);
		}
		return stack;
	}

	@Override
	public String toString() { return "Slot[" + this.index + "=" + getItem() + "]"; }
}
