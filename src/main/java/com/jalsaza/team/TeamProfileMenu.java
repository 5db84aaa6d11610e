/*
 * Shows a supplied 27-slot container as a read-only 3×9 grid and turns clicks on slot 0 and slot 8
 * into page-turn callbacks. Display slots refuse both placing and pickup. Every click on a display
 * slot index is swallowed, so only player-inventory slots reach the default click handling. Page
 * callbacks are queued on the server rather than run during the click. The short constructor uses
 * an empty container and null callbacks, so its clicks never page.
 */
package com.jalsaza.team;

import com.jalsaza.registry.ModMenus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class TeamProfileMenu extends AbstractContainerMenu {
	public static final int SIZE = 27;
	public static final int PREVIOUS_SLOT = 0;
	public static final int INFO_SLOT = 4;
	public static final int NEXT_SLOT = 8;

	private final Container display;
	private final Player viewer;
	private final Runnable previousPage;
	private final Runnable nextPage;

	public TeamProfileMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, new SimpleContainer(SIZE), null, null);
	}

	public TeamProfileMenu(int containerId, Inventory inventory, Container display, Runnable previousPage, Runnable nextPage) {
		super(ModMenus.TEAM_PROFILE, containerId);
		// checkContainerSize rejects a display smaller than 27 slots before any slot is built over
		// it.
		checkContainerSize(display, SIZE);
		this.display = display;
		this.viewer = inventory.player;
		this.previousPage = previousPage;
		this.nextPage = nextPage;
		display.startOpen(viewer);
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Slot index is column + row * 9, with x = 8 + column * 18 and y = 20 + row * 18;
				// for example, row 1, column 2 gives index 11 at (44, 38).
				addSlot(new Slot(display, column + row * 9, 8 + column * 18, 20 + row * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}

					@Override
					public boolean mayPickup(Player player) {
						return false;
					}
				});
			}
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the player the menu was built for may keep it open, and only while alive and while
		// the display container agrees.
		return player == viewer && viewer.isAlive() && display.stillValid(player);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int slotId, int button, ContainerInput input, Player player) {
		// Only pickup, quick-move and swap clicks from the owning viewer can turn pages. A null
		// callback falls through and the click is swallowed like any other display click.
		if (player == viewer && accepts(input)) {
			if (slotId == PREVIOUS_SLOT && previousPage != null) {
				runNextTick(previousPage);
				return;
			}
			if (slotId == NEXT_SLOT && nextPage != null) {
				runNextTick(nextPage);
				return;
			}
		}
		// Ids 0 to 26 are the display grid and are ignored here. Player-inventory slots and other
		// ids go to the default handling.
		if (slotId >= 0 && slotId < SIZE) {
			return;
		}
		super.clicked(slotId, button, input, player);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// Pairs with the startOpen call in the constructor.
		display.stopOpen(player);
	}

	private static boolean accepts(ContainerInput input) {
		return input == ContainerInput.PICKUP
				|| input == ContainerInput.QUICK_MOVE
				|| input == ContainerInput.SWAP;
	}

	/**
	 * The callback is queued on the server executor, so it runs after the current click has been
	 * processed. Viewers that are not ServerPlayer never trigger it.
	 */
	private void runNextTick(Runnable action) {
		if (viewer instanceof ServerPlayer serverPlayer) {
			serverPlayer.level().getServer().execute(action);
		}
	}
}
