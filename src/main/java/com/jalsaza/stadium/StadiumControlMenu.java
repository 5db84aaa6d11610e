/*
 * Builds a three-row chest screen that lets one server player change stadium settings from a
 * control block at a fixed position. The top 27 slots hold display-only icons, rebuilt from
 * StadiumManager state. A click in that grid is mapped by slot index to a StadiumManager action.
 * The result message then goes to the player's action bar, and the icons are rebuilt and
 * broadcast. Clicks outside the grid fall through to normal chest handling. The inner container
 * refuses every insert and removal, so the icons stay in place.
 */
package com.jalsaza.stadium;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;

public final class StadiumControlMenu extends ChestMenu {
	private static final int ROWS = 3;
	/**
	 * Slot indices 0 to 26 are the control grid; any other index belongs to the player's inventory
	 * part of the menu.
	 */
	private static final int SIZE = ROWS * 9;
	private static final int INFO_SLOT = 4;
	private static final int CROWD_SLOT = 0;
	private static final int CAPACITY_SLOT = 2;
	private static final int SMOKE_SLOT = 6;
	private static final int BORDER_SLOT = 9;
	private static final int MOBS_SLOT = 11;
	private static final int BREAKING_SLOT = 13;
	private static final int KEEP_ITEMS_SLOT = 15;
	private static final int ACCESS_SLOT = 17;
	/**
	 * Array index i selects duel size i + 1, so slot 23 (index 2) picks 3v3.
	 */
	private static final int[] SIZE_SLOTS = new int[] {
			19, 21, 23, 25
	};
	private final ServerPlayer owner;
	private final BlockPos controlPos;
	private final ControlContainer display;

	public StadiumControlMenu(int id, Inventory playerInventory, ServerPlayer owner, BlockPos controlPos) {
		// The container is created here so that one instance can go both to super and to the
		// display field, which the private constructor receives as a parameter.
		this(id, playerInventory, owner, controlPos, new ControlContainer(owner));
	}

	private StadiumControlMenu(int id, Inventory playerInventory, ServerPlayer owner, BlockPos controlPos, ControlContainer display) {
		super(MenuType.GENERIC_9x3, id, playerInventory, display, ROWS);
		this.owner = owner;
		this.controlPos = controlPos.immutable();
		this.display = display;
		// Fills the icons before the menu is first sent to the client.
		refresh();
	}

	@Override
	public boolean stillValid(Player player) {
		// Checks the owner identity, whether the owner is alive, and whether StadiumManager still
		// allows this player at this control block; clicks also re-run this check.
		return player == owner && owner.isAlive() && StadiumManager.get(owner.level().getServer()).canUseControlBlock(owner, controlPos);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot) {
		// Returning EMPTY stops vanilla shift-click transfer, so nothing moves between the grid
		// and the inventory.
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int slot, int button, ContainerInput containerInput, Player player) {
		// Negative indices, such as a click outside the window, and inventory slots keep normal
		// chest behaviour.
		if (slot < 0 || slot >= SIZE) {
			super.clicked(slot, button, containerInput, player);
			return;
		}
		// Any other input type, such as throw, clone or drag, is dropped here; super is never
		// called, so no item moves.
		if (player != owner || !stillValid(player) || !accepts(containerInput)) {
			return;
		}

		var manager = StadiumManager.get(owner.level().getServer());
		// Slots not listed, including the info slot and filler slots, fall to duelSizeAction,
		// which returns null for anything but a size slot; on the capacity slot, button 1 (right
		// click) is passed as true.
		StadiumManager.ActionResult result = switch (slot) {
			case CROWD_SLOT -> manager.toggleCrowd(owner);
			case CAPACITY_SLOT -> manager.cycleCrowdCapacity(owner, button == 1);
			case SMOKE_SLOT -> manager.toggleSmoke(owner);
			case BORDER_SLOT -> manager.toggleControlSetting(owner, "border");
			case MOBS_SLOT -> manager.toggleControlSetting(owner, "mobspawning");
			case BREAKING_SLOT -> manager.toggleControlSetting(owner, "blockbreaking");
			case KEEP_ITEMS_SLOT -> manager.toggleControlSetting(owner, "keepitems");
			case ACCESS_SLOT -> manager.toggleStadiumOpen(owner);
			default -> duelSizeAction(manager, slot);
		};
		// A null result means the slot has no action, so no message is sent and nothing is
		// rebuilt.
		if (result != null) {
			owner.sendSystemMessage(Component.literal(result.message())
					.withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
			refresh();
			broadcastChanges();
		}
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
		// Keeps a double-click collect from gathering matching items out of the display grid.
		return slot.container != display && super.canTakeItemForPickAll(carried, slot);
	}

	private StadiumManager.ActionResult duelSizeAction(StadiumManager manager, int slot) {
		// Linear search of SIZE_SLOTS; the position found plus one is the duel size.
		for (int row = 0; row < SIZE_SLOTS.length; row++) {
			if (SIZE_SLOTS[row] == slot) {
				return manager.selectDuelSize(owner, row + 1);
			}
		}
		return null;
	}

	private void refresh() {
		display.refresh(StadiumManager.get(owner.level().getServer()));
	}

	private static boolean accepts(ContainerInput containerInput) {
		// Only these three input types can trigger an action.
		return containerInput == ContainerInput.PICKUP || containerInput == ContainerInput.QUICK_MOVE || containerInput == ContainerInput.SWAP;
	}

	/**
	 * Holds the icon stacks for the one player who opened the menu; every write comes from
	 * refresh.
	 */
	private static final class ControlContainer extends SimpleContainer {
		private final ServerPlayer player;

		private ControlContainer(ServerPlayer player) {
			super(SIZE);
			this.player = player;
		}

		private void refresh(StadiumManager manager) {
			// Every slot is reset to filler first, so slots without a setting, such as 1, 3 or 5,
			// stay as blank glass.
			for (int slot = 0; slot < SIZE; slot++) {
				setItem(slot, filler());
			}
			setItem(INFO_SLOT, infoDisplay(manager));
			setItem(CROWD_SLOT, settingDisplay(Items.VILLAGER_SPAWN_EGG, "Stadium Crowd", manager.crowdVisible(), "Show the placed crowd NPCs"));
			var crowd = StadiumNpcManager.get(player.level().getServer());
			ItemStack capacity = new ItemStack(Items.ARMOR_STAND);
			// Example: with capacity 50 and 7 seats in the claim, the lore reads "Crowd: 4 of 7",
			// because visibleCount rounds 3.5 up; when the crowd is hidden the first number is 0.
			capacity.set(DataComponents.ITEM_NAME, Component.literal("Stadium Capacity: " + manager.crowdCapacity() + "%").withStyle(ChatFormatting.AQUA));
			capacity.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Crowd: " + crowd.visibleCrowdCount()
					+ " of " + crowd.crowdCount()).withStyle(ChatFormatting.GRAY))));
			setItem(CAPACITY_SLOT, capacity);
			setItem(SMOKE_SLOT, settingDisplay(Items.CAMPFIRE, "Smoke Machines", manager.smokeEnabled(), "Smoke while open"));
			setItem(BORDER_SLOT, settingDisplay(Items.GLASS_PANE, "Claim Border", manager.borderVisible(), "Show the stadium claim border"));
			setItem(MOBS_SLOT, settingDisplay(Items.ZOMBIE_SPAWN_EGG, "Mob Spawning", manager.mobSpawningAllowed(), "Allow mobs to spawn in the stadium"));
			setItem(BREAKING_SLOT, settingDisplay(Items.IRON_PICKAXE, "Block Breaking", manager.blockBreakingAllowed(), "Allow normal building in the claim"));
			setItem(KEEP_ITEMS_SLOT, settingDisplay(Items.CHEST, "Keep Items", manager.keepItems(), "Return starting items after matches"));
			setItem(ACCESS_SLOT, settingDisplay(manager.isOpen() ? Blocks.STAINED_GLASS.green().asItem() : Blocks.STAINED_GLASS.red().asItem(),
					"Stadium Access", manager.isOpen(), "Open or close every Stadium Gate"));
			for (int row = 0; row < SIZE_SLOTS.length; row++) {
				int size = row + 1;
				// The selected size gets an emerald icon; the stack count equals the size, so 3v3
				// shows three items.
				setItem(SIZE_SLOTS[row], sizeDisplay(size, manager.selectedDuelSize() == size));
			}
			// Marks the container changed after the bulk rewrite; the menu's broadcastChanges then
			// sends the new stacks.
			setChanged();
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return false;
		}

		@Override
		public boolean canTakeItem(Container target, int slot, ItemStack stack) {
			return false;
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			return ItemStack.EMPTY;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			return ItemStack.EMPTY;
		}

		@Override
		public boolean stillValid(Player viewer) {
			// Only the player the container was built for counts as a valid viewer.
			return viewer == player;
		}
	}

	/**
	 * The centre info icon sums up access, the selected NvN size and keep-items in coloured lore
	 * lines.
	 */
	private static ItemStack infoDisplay(StadiumManager manager) {
		ItemStack item = new ItemStack(Items.NETHER_STAR);
		item.set(DataComponents.ITEM_NAME, Component.literal("Stadium Settings").withStyle(ChatFormatting.GOLD));
		item.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal("Access: " + (manager.isOpen() ? "Open" : "Closed"))
						.withStyle(manager.isOpen() ? ChatFormatting.GREEN : ChatFormatting.RED),
				Component.literal("Selected duel: " + manager.selectedDuelSize() + "v" + manager.selectedDuelSize())
						.withStyle(ChatFormatting.AQUA),
				Component.literal("Keep Items: " + (manager.keepItems() ? "On" : "Off"))
						.withStyle(manager.keepItems() ? ChatFormatting.GREEN : ChatFormatting.RED),
				Component.literal("The start button uses this size.").withStyle(ChatFormatting.GRAY)
		)));
		return item;
	}

	/**
	 * The name shows the current On/Off state, and the lore says which state a click will switch
	 * to.
	 */
	private static ItemStack settingDisplay(Item icon, String name, boolean enabled, String description) {
		ItemStack item = new ItemStack(icon);
		item.set(DataComponents.ITEM_NAME, Component.literal(name + ": " + (enabled ? "On" : "Off"))
				.withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
		item.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal(description + ".").withStyle(ChatFormatting.GRAY),
				Component.literal("Click to turn " + (enabled ? "off" : "on") + ".").withStyle(ChatFormatting.DARK_GRAY)
		)));
		return item;
	}

	private static ItemStack sizeDisplay(int size, boolean selected) {
		ItemStack item = new ItemStack(selected ? Items.EMERALD : Items.COAL, size);
		item.set(DataComponents.ITEM_NAME, Component.literal(size + "v" + size + " Duels")
				.withStyle(selected ? ChatFormatting.GREEN : ChatFormatting.WHITE));
		item.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal(selected ? "Selected duel size." : "Click to select this size.")
						.withStyle(selected ? ChatFormatting.GREEN : ChatFormatting.GRAY)
		)));
		return item;
	}

	/**
	 * The single-space name hides the default glass pane name on hover.
	 */
	private static ItemStack filler() {
		ItemStack item = new ItemStack(Items.GLASS_PANE);
		item.set(DataComponents.ITEM_NAME, Component.literal(" "));
		return item;
	}
}
