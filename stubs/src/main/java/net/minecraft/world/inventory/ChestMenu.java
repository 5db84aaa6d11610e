// Stand-in for the host (Minecraft 26.2): a chest-like menu of N rows over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
	private final Container container;
	private final int containerRows;

	public static ChestMenu oneRow(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, 1); }

	public static ChestMenu twoRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x2, id, inventory, 2); }

	public static ChestMenu threeRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, 3); }

	public static ChestMenu fourRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x4, id, inventory, 4); }

	public static ChestMenu fiveRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x5, id, inventory, 5); }

	public static ChestMenu sixRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, 6); }

	public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }

	private ChestMenu(MenuType<?> type, int containerId, Inventory inventory, int rows) {
		this(type, containerId, inventory, new SimpleContainer(9 * rows), rows);
	}

	public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
		super(type, containerId);
		checkContainerSize(container, rows * 9);
		this.container = container;
		this.containerRows = rows;
		container.startOpen(inventory.player);
		for (int row = 0; row < rows; row++)
			for (int column = 0; column < 9; column++)
				addSlot(new Slot(container, column + row * 9, 8 + column * 18, 18 + row * 18));
		addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
	}

	@Override
	public boolean stillValid(Player player) { return this.container.stillValid(player); }

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		ItemStack original = ItemStack.EMPTY;
		Slot slot = this.slots.get(slotIndex);
		if (slot.hasItem()) {
			ItemStack stack = slot.getItem();
			original = stack.copy();
			int size = this.containerRows * 9;
			if (slotIndex < size) {
				if (!moveItemStackTo(stack, size, this.slots.size(), true)) return ItemStack.EMPTY;
			} else if (!moveItemStackTo(stack, 0, size, false)) {
				return ItemStack.EMPTY;
			}
			if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
			else slot.setChanged();
		}
		return original;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		this.container.stopOpen(player);
	}
}
