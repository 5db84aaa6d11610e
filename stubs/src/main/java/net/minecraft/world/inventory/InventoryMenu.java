// Stand-in for the host (Minecraft 26.2): the player's own inventory menu (armour, inventory, offhand).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
	private final Player owner;
	public final boolean active;

	public InventoryMenu(Inventory inventory, boolean active, Player owner) {
		super(null, 0);
		this.active = active;
		this.owner = owner;
		// Unlike the game's menu, there are no crafting slots here: menu slots 0-35 are the
		// inventory, 36-39 armour, 40 offhand.
		addStandardInventorySlots(inventory, 8, 84);
		for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
		addSlot(new Slot(inventory, 40, 77, 62));
	}

	@Override
	public boolean stillValid(Player player) { return true; }

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		Slot slot = this.slots.get(slotIndex);
		if (!slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		boolean moved = slotIndex < 27 ? moveItemStackTo(stack, 27, 36, false)
				: slotIndex < 36 ? moveItemStackTo(stack, 0, 27, false) : moveItemStackTo(stack, 0, 36, false);
		if (!moved) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		return original;
	}
}
