/*
 * Presents the store as a generic 9x3 chest whose contents are fake display stacks rebuilt by
 * refresh() from the offer list and the current page. Slots 0 to 17 show offers, slot 18 and 26
 * hold page arrows, and slot 22 shows the balance. clicked() allows only the owner's plain pickup
 * clicks, changing page or buying through ThoriumEconomyManager, then rebuilds and resends the
 * display. Shift-clicks and pick-all are refused, so no display stack can leave the chest.
 */
package com.jalsaza.economy;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chest-style store for players without the Thorium client: one offer per slot in the top two
 * rows (display stacks with price and balance), the balance in the middle of the bottom row and
 * page arrows at its ends. Clicking an offer buys it through ThoriumEconomyManager.purchase, which
 * closes the store on a failed purchase. Nothing in the chest can be taken.
 */
public final class ThoriumStoreMenu extends ChestMenu {
	private static final int ROWS = 3;
	private static final int SIZE = ROWS * 9;
	/**
	 * The top two rows, slots 0 to 17, hold offers.
	 */
	private static final int OFFERS_PER_PAGE = 18;
	private static final int PREVIOUS_SLOT = 18;
	private static final int BALANCE_SLOT = 22;
	private static final int NEXT_SLOT = 26;

	/**
	 * The only player whose clicks act and for whom the menu stays valid.
	 */
	private final ServerPlayer owner;
	private final List<ThoriumEconomyManager.StoreOffer> offers;
	private final SimpleContainer display;
	private int page;

	public ThoriumStoreMenu(int id, Inventory playerInventory, ServerPlayer owner, List<ThoriumEconomyManager.StoreOffer> offers) {
		// One container is passed both to ChestMenu and to the display field, so refresh() writes
		// into exactly what the chest slots show.
		this(id, playerInventory, owner, offers, new SimpleContainer(SIZE));
	}

	private ThoriumStoreMenu(int id, Inventory playerInventory, ServerPlayer owner, List<ThoriumEconomyManager.StoreOffer> offers, SimpleContainer display) {
		super(MenuType.GENERIC_9x3, id, playerInventory, display, ROWS);
		this.owner = owner;
		// An immutable copy, so page math stays fixed if the caller's list changes later.
		this.offers = List.copyOf(offers);
		this.display = display;
		// Fills the display before the first sync to the client.
		refresh();
	}

	@Override
	public boolean stillValid(Player player) {
		return player == owner && owner.isAlive();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		// Shift-clicks move nothing in either direction.
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int slot, int button, ContainerInput containerInput, Player player) {
		if (slot < 0 || slot >= SIZE) {
			// Clicks in the player's own inventory behave as usual, except shift-click, which
			// could push items into the chest.
			if (containerInput != ContainerInput.QUICK_MOVE) {
				super.clicked(slot, button, containerInput, player);
			}
			return;
		}
		// Any other input type (number keys, drags, throws) does nothing here.
		if (player != owner || containerInput != ContainerInput.PICKUP) {
			return;
		}
		if (slot == PREVIOUS_SLOT && page > 0) {
			page--;
		} else if (slot == NEXT_SLOT && (page + 1) * OFFERS_PER_PAGE < offers.size()) {
			page++;
		} else if (slot < OFFERS_PER_PAGE) {
			// E.g. page 1, slot 3 is offer 21.
			int index = page * OFFERS_PER_PAGE + slot;
			if (index >= offers.size()) {
				return;
			}
			// A failed purchase returns at once, skipping the refresh.
			if (!ThoriumEconomyManager.get(owner.level().getServer()).purchase(owner, offers.get(index))) {
				return;
			}
		} else {
			return;
		}
		refresh();
		broadcastChanges();
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
		return slot.container != display && super.canTakeItemForPickAll(carried, slot);
	}

	private void refresh() {
		ThoriumEconomyManager manager = ThoriumEconomyManager.get(owner.level().getServer());
		for (int slot = 0; slot < SIZE; slot++) {
			// Clearing every slot first keeps stale offers and arrows from a previous page off a
			// shorter page.
			display.setItem(slot, ItemStack.EMPTY);
		}
		for (int slot = 0; slot < OFFERS_PER_PAGE; slot++) {
			int index = page * OFFERS_PER_PAGE + slot;
			if (index < offers.size()) {
				display.setItem(slot, offers.get(index).displayStack(owner));
			}
		}
		// Rebuilt on every refresh, so the balance shown follows a purchase.
		display.setItem(BALANCE_SLOT, manager.balanceDisplay(owner));
		if (page > 0) {
			display.setItem(PREVIOUS_SLOT, arrow("Previous page"));
		}
		if ((page + 1) * OFFERS_PER_PAGE < offers.size()) {
			display.setItem(NEXT_SLOT, arrow("Next page"));
		}
	}

	private static ItemStack arrow(String name) {
		ItemStack stack = new ItemStack(Items.ARROW);
		// ITEM_NAME gives the arrow its yellow page label.
		stack.set(DataComponents.ITEM_NAME, Component.literal(name).withStyle(ChatFormatting.YELLOW));
		return stack;
	}
}
