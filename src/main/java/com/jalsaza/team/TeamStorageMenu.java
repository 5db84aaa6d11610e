/*
 * A two-row chest menu (18 slots) over a given container, matching TeamStorageManager's 18-slot
 * team storage; the short constructor supplies an empty container of the same size.
 */
package com.jalsaza.team;

import com.jalsaza.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public final class TeamStorageMenu extends ChestMenu {
	private static final int ROWS = 2;
	private static final int SIZE = ROWS * 9;

	public TeamStorageMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, new SimpleContainer(SIZE));
	}

	public TeamStorageMenu(int containerId, Inventory inventory, Container storage) {
		super(ModMenus.TEAM_STORAGE, containerId, inventory, storage, ROWS);
	}
}
