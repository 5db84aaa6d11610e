// Stand-in for the host (Minecraft 26.2): a container menu with real slots, carried stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Keeps the slot list and the carried stack for container screens; clicked routes each input type
 * to slot moves, and removed returns the carried stack to the player.
 */
public abstract class AbstractContainerMenu {
	public static final int SLOT_CLICKED_OUTSIDE = -999;

	public final List<Slot> slots = new ArrayList<>();
	private final List<ContainerData> dataSlots = new ArrayList<>();
	private final MenuType<?> menuType;
	public final int containerId;
	private ItemStack carried = ItemStack.EMPTY;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType() {
		if (this.menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
		return this.menuType;
	}

	protected static void checkContainerSize(Container container, int size) {
		if (container.getContainerSize() < size)
			throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
	}

	protected static void checkContainerDataCount(ContainerData data, int count) {
		if (data.getCount() < count)
			throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + count);
	}

	protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
		return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
				&& player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
	}

	protected Slot addSlot(Slot slot) {
		slot.index = this.slots.size();
		this.slots.add(slot);
		return slot;
	}

	/**
	 * Only stores the object; nothing tracks or syncs its values as Minecraft's data slots do.
	 */
	protected void addDataSlots(ContainerData data) { this.dataSlots.add(data); }

	protected void addStandardInventorySlots(Container inventory, int left, int top) {
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++)
				addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
		for (int column = 0; column < 9; column++)
			addSlot(new Slot(inventory, column, left + column * 18, top + 58));
	}

	public List<ContainerData> dataSlots() { return this.dataSlots; }

	public Slot getSlot(int index) { return this.slots.get(index); }

	public abstract ItemStack quickMoveStack(Player player, int slotIndex);

	public abstract boolean stillValid(Player player);

	/**
	 * These do nothing here, whereas Minecraft compares slots, carried stack and data with what
	 * was last sent and sends changes to a listening client.
	 */
	public void broadcastChanges() {}

	public void sendAllDataToRemote() {}

	public void setCarried(ItemStack stack) { this.carried = stack; }

	public ItemStack getCarried() { return this.carried; }

	public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) { return true; }

	public void clicked(int slotId, int button, ContainerInput input, Player player) {
		try {
			doClick(slotId, button, input, player);
		} finally {
			broadcastChanges();
		}
	}

	private void doClick(int slotId, int button, ContainerInput input, Player player) {
		Inventory inventory = player.getInventory();
		switch (input) {
			case PICKUP -> {
				if (slotId == SLOT_CLICKED_OUTSIDE) {
					if (!this.carried.isEmpty()) {
						if (button == 0) { ItemStack drop = this.carried; this.carried = ItemStack.EMPTY; returnToPlayer(player, drop); }
						else if (button == 1) returnToPlayer(player, this.carried.split(1));
					}
					return;
				}
				if (slotId < 0 || slotId >= this.slots.size()) return;
				Slot slot = this.slots.get(slotId);
				ItemStack inSlot = slot.getItem();
				if (inSlot.isEmpty()) {
					if (!this.carried.isEmpty()) {
						int amount = button == 0 ? this.carried.getCount() : 1;
						this.carried = slot.safeInsert(this.carried, amount);
					}
				} else if (slot.mayPickup(player)) {
					if (this.carried.isEmpty()) {
						int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
						slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
							this.carried = taken;
							slot.onTake(player, taken);
						});
					} else if (slot.mayPlace(this.carried)) {
						if (ItemStack.isSameItemSameComponents(inSlot, this.carried)) {
							int amount = button == 0 ? this.carried.getCount() : 1;
							this.carried = slot.safeInsert(this.carried, amount);
						} else if (this.carried.getCount() <= slot.getMaxStackSize(this.carried)) {
							ItemStack previous = this.carried;
							this.carried = inSlot;
							slot.setByPlayer(previous, inSlot);
							slot.onTake(player, inSlot);
						}
					} else if (ItemStack.isSameItemSameComponents(inSlot, this.carried)) {
						slot.tryRemove(inSlot.getCount(), this.carried.getMaxStackSize() - this.carried.getCount(), player).ifPresent(taken -> {
							this.carried.grow(taken.getCount());
							slot.onTake(player, taken);
						});
					}
				}
				slot.setChanged();
			}
			case QUICK_MOVE -> {
				if (slotId < 0 || slotId >= this.slots.size()) return;
				Slot slot = this.slots.get(slotId);
				if (!slot.mayPickup(player)) return;
				ItemStack moved = quickMoveStack(player, slotId);
				// The 256-pass cap has no counterpart in Minecraft, which repeats quickMoveStack
				// for as long as the slot still holds the moved item.
				for (int guard = 0; guard < 256 && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); guard++) moved = quickMoveStack(player, slotId);
			}
			case SWAP -> {
				if (slotId < 0 || slotId >= this.slots.size()) return;
				if (!(button >= 0 && button < 9 || button == 40)) return;
				Slot slot = this.slots.get(slotId);
				ItemStack fromInventory = inventory.getItem(button);
				ItemStack inSlot = slot.getItem();
				if (fromInventory.isEmpty() && inSlot.isEmpty()) return;
				if (fromInventory.isEmpty()) {
					if (slot.mayPickup(player)) {
						inventory.setItem(button, inSlot);
						slot.setByPlayer(ItemStack.EMPTY, inSlot);
						slot.onTake(player, inSlot);
					}
				} else if (inSlot.isEmpty()) {
					if (slot.mayPlace(fromInventory)) {
						int max = slot.getMaxStackSize(fromInventory);
						if (fromInventory.getCount() > max) slot.setByPlayer(fromInventory.split(max));
						else { inventory.setItem(button, ItemStack.EMPTY); slot.setByPlayer(fromInventory); }
					}
				} else if (slot.mayPickup(player) && slot.mayPlace(fromInventory)) {
					int max = slot.getMaxStackSize(fromInventory);
					if (fromInventory.getCount() > max) {
						slot.setByPlayer(fromInventory.split(max));
						slot.onTake(player, inSlot);
						if (!inventory.add(inSlot)) returnToPlayer(player, inSlot);
					} else {
						inventory.setItem(button, inSlot);
						slot.setByPlayer(fromInventory, inSlot);
						slot.onTake(player, inSlot);
					}
				}
			}
			case THROW -> {
				if (slotId < 0 || slotId >= this.slots.size() || !this.carried.isEmpty()) return;
				Slot slot = this.slots.get(slotId);
				ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
				if (!taken.isEmpty()) player.drop(taken, true);
			}
			// Scans slots once from the start whatever the button, unlike Minecraft, which runs
			// backwards for button 1 and takes partial stacks before full ones.
			case PICKUP_ALL -> {
				if (slotId < 0 || this.carried.isEmpty()) return;
				for (Slot slot : this.slots) {
					if (this.carried.getCount() >= this.carried.getMaxStackSize()) break;
					if (!slot.hasItem() || !ItemStack.isSameItemSameComponents(slot.getItem(), this.carried) || !canTakeItemForPickAll(this.carried, slot)) continue;
					ItemStack taken = slot.safeTake(slot.getItem().getCount(), this.carried.getMaxStackSize() - this.carried.getCount(), player);
					this.carried.grow(taken.getCount());
				}
			}
			// Middle-click cloning and drag-splitting are ignored, unlike Minecraft, which handles
			// both.
			case CLONE, QUICK_CRAFT -> {
			}
		}
	}

	private static void returnToPlayer(Player player, ItemStack stack) {
		if (!stack.isEmpty()) player.drop(stack, false);
	}

	public void removed(Player player) {
		if (!this.carried.isEmpty()) {
			ItemStack stack = this.carried;
			this.carried = ItemStack.EMPTY;
			if (!player.getInventory().add(stack)) player.drop(stack, false);
		}
	}

	// A dead or departed player gets the items dropped at their feet; anyone else gets them back.
	protected void clearContainer(Player player, Container container) {
		boolean gone = !player.isAlive() || player instanceof net.minecraft.server.level.ServerPlayer serverPlayer && serverPlayer.hasDisconnected();
		for (int i = 0; i < container.getContainerSize(); i++) {
			ItemStack stack = container.removeItemNoUpdate(i);
			if (stack.isEmpty()) continue;
			if (gone) player.drop(stack, false);
			else player.getInventory().placeItemBackInInventory(stack);
		}
	}

	protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean backwards) {
		boolean moved = false;
		if (stack.isStackable()) {
			int i = backwards ? endIndex - 1 : startIndex;
			while (!stack.isEmpty() && (backwards ? i >= startIndex : i < endIndex)) {
				Slot slot = this.slots.get(i);
				ItemStack target = slot.getItem();
				if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
					int max = slot.getMaxStackSize(target);
					int total = target.getCount() + stack.getCount();
					if (total <= max) {
						stack.setCount(0);
						target.setCount(total);
						slot.setChanged();
						moved = true;
					} else if (target.getCount() < max) {
						stack.shrink(max - target.getCount());
						target.setCount(max);
						slot.setChanged();
						moved = true;
					}
				}
				i += backwards ? -1 : 1;
			}
		}
		if (!stack.isEmpty()) {
			int i = backwards ? endIndex - 1 : startIndex;
			while (backwards ? i >= startIndex : i < endIndex) {
				Slot slot = this.slots.get(i);
				if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
					int max = slot.getMaxStackSize(stack);
					slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
					slot.setChanged();
					moved = true;
					break;
				}
				i += backwards ? -1 : 1;
			}
		}
		return moved;
	}
}
