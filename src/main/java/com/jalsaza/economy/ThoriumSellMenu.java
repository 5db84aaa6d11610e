package com.jalsaza.economy;

import com.jalsaza.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The sell bin: 27 deposit slots over the player's inventory. Only sellable stacks go in; the
 * Sell button (economy action "sell_bin") turns the contents into Thorium Coins through
 * ThoriumEconomyManager.sellInsertedItems. Closing the bin gives unsold items back. The pending
 * value is worked out from the slots, so the client shows it from the synced contents.
 */
public final class ThoriumSellMenu extends AbstractContainerMenu {
	public static final int BIN_SIZE = 27;

	private static final int PLAYER_SLOT_START = BIN_SIZE;
	private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 36;

	private final Container bin;

	public ThoriumSellMenu(int containerId, Inventory inventory) {
		super(ModMenus.SELL, containerId);
		this.bin = new SimpleContainer(BIN_SIZE);

		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				addSlot(new Slot(bin, column + row * 9, 8 + column * 18, 35 + row * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return ThoriumEconomyManager.canSellStack(stack);
					}
				});
			}
		}

		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 105 + row * 18));
			}
		}

		for (int column = 0; column < 9; ++column) {
			addSlot(new Slot(inventory, column, 8 + column * 18, 163));
		}
	}

	/** Coins the deposited items would fetch now. */
	public double pendingValue() {
		double value = 0.0D;
		for (int slot = 0; slot < BIN_SIZE; slot++) {
			value += ThoriumEconomyManager.sellValue(bin.getItem(slot));
		}
		return value;
	}

	public void sellNow(ServerPlayer player) {
		ThoriumEconomyManager.get(player.level().getServer()).sellInsertedItems(player, bin, true);
		broadcastChanges();
	}

	@Override
	public boolean stillValid(Player player) {
		return player.isAlive();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		if (slotIndex < 0 || slotIndex >= slots.size()) {
			return ItemStack.EMPTY;
		}

		Slot slot = slots.get(slotIndex);
		if (!slot.hasItem()) {
			return ItemStack.EMPTY;
		}

		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		if (slotIndex < BIN_SIZE) {
			if (!moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) {
				return ItemStack.EMPTY;
			}
		} else if (!ThoriumEconomyManager.canSellStack(stack) || !moveItemStackTo(stack, 0, BIN_SIZE, false)) {
			return ItemStack.EMPTY;
		}

		if (stack.isEmpty()) {
			slot.setByPlayer(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}

		return original;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		if (!(player instanceof ServerPlayer)) {
			return;
		}
		clearContainer(player, bin);
		bin.setChanged();
	}
}
