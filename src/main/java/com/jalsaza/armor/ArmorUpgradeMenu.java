/*
 * Drives a bench menu where an armor piece, a matching upgrade template and fuel items produce a
 * fueled copy of the armor in a result slot. Any change to the inputs rebuilds a preview by
 * installing the fuel into a one-item copy of the armor. Taking that preview consumes one armor
 * piece, one template and only as much fuel as the armor can hold. Two synced data values, read
 * live from server admin state and mirrored on the client, gate the whole bench and frost content.
 * Slot placement, shift-click routing and the preview all apply the same frost gate.
 */
package com.jalsaza.armor;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.FeatureGates;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;
import com.jalsaza.registry.ModMenus;
import com.jalsaza.stats.StatsManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public final class ArmorUpgradeMenu extends AbstractContainerMenu {
	/**
	 * Menu slot indices: 0 to 2 are the input container's slots, 3 is the result, and 4 to 39 are
	 * the player's 27 main-inventory slots followed by the 9 hotbar slots.
	 */
	public static final int ARMOR_SLOT = 0;
	public static final int TEMPLATE_SLOT = 1;
	public static final int FUEL_SLOT = 2;
	public static final int RESULT_SLOT = 3;

	private static final int INPUT_SLOT_COUNT = 3;
	/**
	 * The end is exclusive, as moveItemStackTo expects, and PLAYER_SLOT_END - 9 = 31 splits the
	 * main inventory (4 to 30) from the hotbar (31 to 39).
	 */
	private static final int PLAYER_SLOT_START = 4;
	private static final int PLAYER_SLOT_END = 40;
	/**
	 * Indices into the synced ContainerData, where 0 means disabled and any other value enabled.
	 */
	private static final int ENABLED_DATA_INDEX = 0;
	private static final int FROST_ENABLED_DATA_INDEX = 1;
	private static final int DATA_COUNT = 2;

	private final Container inputs;
	/**
	 * Holds only the preview built by updateResult; players cannot place into it, and it is
	 * emptied when the menu closes.
	 */
	private final Container result = new SimpleContainer(1);
	private final ContainerData data;
	private final ContainerLevelAccess access;

	/**
	 * Client-side constructor: the data starts at zeros and is overwritten by the values the
	 * server's menu syncs through addDataSlots.
	 */
	public ArmorUpgradeMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, ContainerLevelAccess.NULL, new SimpleContainerData(DATA_COUNT));
	}

	/**
	 * Server-side constructor: the data reads admin state for this player on each get.
	 */
	public ArmorUpgradeMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
		this(containerId, inventory, access, serverData(inventory.player));
	}

	private ArmorUpgradeMenu(int containerId, Inventory inventory, ContainerLevelAccess access,
			ContainerData data) {
		super(ModMenus.ARMOR_UPGRADE, containerId);
		this.access = access;
		this.data = data;
		// Overriding setChanged makes every insert, removal or count change in the inputs rebuild
		// the result preview.
		this.inputs = new SimpleContainer(INPUT_SLOT_COUNT) {
			@Override
			public void setChanged() {
				super.setChanged();
				updateResult();
			}
		};

		// Holds a single piece from any recognised armor set, refusing frost items while frost is
		// disabled.
		this.addSlot(new Slot(this.inputs, ARMOR_SLOT, 28, 39) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return ThoriumArmorPiece.fromStack(stack) != null
						&& itemAllowed(stack);
			}

			@Override
			public int getMaxStackSize() {
				return 1;
			}
		});
		this.addSlot(new Slot(this.inputs, TEMPLATE_SLOT, 68, 39) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return isUpgradeTemplate(stack) && itemAllowed(stack);
			}
		});
		this.addSlot(new Slot(this.inputs, FUEL_SLOT, 108, 39) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				ThoriumFuelTier tier = ThoriumFuelTier.fromStack(stack);
				return tier != null && tierAllowed(tier);
			}
		});
		// Taking from this slot is what spends the inputs; the item taken is the preview copy
		// itself.
		this.addSlot(new Slot(this.result, 0, 176, 39) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}

			@Override
			public boolean mayPickup(Player player) {
				return canApply(player);
			}

			@Override
			public void onTake(Player player, ItemStack stack) {
				// Runs before super.onTake so the inputs are still present when applyUpgrade reads
				// and consumes them.
				applyUpgrade(player);
				super.onTake(player, stack);
			}
		});

		// Inventory indices 9 to 35 are the main inventory, in three rows of 18-pixel cells;
		// indices 0 to 8 form the hotbar row below.
		for (int row = 0; row < 3; row++)
			for (int column = 0; column < 9; column++)
				this.addSlot(new Slot(inventory, column + row * 9 + 9, 28 + column * 18, 108 + row * 18));

		for (int column = 0; column < 9; column++)
			this.addSlot(new Slot(inventory, column, 28 + column * 18, 166));

		// Registers both data values so broadcastChanges sends them to the client copy of this
		// menu.
		this.addDataSlots(data);
	}

	/**
	 * Passes while the block at the menu position is still the upgrade bench and the player is in
	 * range; with the client's NULL access it passes by default.
	 */
	@Override
	public boolean stillValid(Player player) {
		return stillValid(this.access, player, ModBlocks.ARMOR_UPGRADE_BENCH);
	}

	/**
	 * Shift-click routing: the result and the inputs go to the player inventory, filling from the
	 * hotbar end; player items go to the one input slot that accepts them, otherwise between main
	 * inventory and hotbar. Returns EMPTY when nothing could move.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int slotIndex) {
		Slot slot = this.slots.get(slotIndex);
		if (!slot.hasItem())
			return ItemStack.EMPTY;

		ItemStack stack = slot.getItem();
		// Copied before moving, since moveItemStackTo shrinks the stack in place.
		ItemStack original = stack.copy();
		if (slotIndex == RESULT_SLOT) {
			// mayPickup applies the same checks as a normal click, so a disabled or invalid bench
			// cannot be emptied by shift-click.
			if (!slot.mayPickup(player) || !this.moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true))
				return ItemStack.EMPTY;
			slot.onQuickCraft(stack, original);
			// onTake triggers applyUpgrade, which spends the inputs for the moved armor.
			slot.onTake(player, stack);
		} else if (slotIndex < PLAYER_SLOT_START) {
			if (!this.moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true))
				return ItemStack.EMPTY;
		} else if (ThoriumArmorPiece.fromStack(stack) != null && itemAllowed(stack)) {
			// Range ends are exclusive, so each of these branches targets exactly one input slot.
			if (!this.moveItemStackTo(stack, ARMOR_SLOT, TEMPLATE_SLOT, false))
				return ItemStack.EMPTY;
		} else if (isUpgradeTemplate(stack) && itemAllowed(stack)) {
			if (!this.moveItemStackTo(stack, TEMPLATE_SLOT, FUEL_SLOT, false))
				return ItemStack.EMPTY;
		} else if (ThoriumFuelTier.fromStack(stack) != null
				&& tierAllowed(ThoriumFuelTier.fromStack(stack))) {
			if (!this.moveItemStackTo(stack, FUEL_SLOT, RESULT_SLOT, false))
				return ItemStack.EMPTY;
		} else if (slotIndex < PLAYER_SLOT_END - 9) {
			// Shuffle between the main inventory and the hotbar
			if (!this.moveItemStackTo(stack, PLAYER_SLOT_END - 9, PLAYER_SLOT_END, false))
				return ItemStack.EMPTY;
		} else if (!this.moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END - 9, false)) {
			return ItemStack.EMPTY;
		}

		// Clear the slot when everything moved; otherwise mark it changed so the reduced count is
		// synced.
		if (stack.isEmpty())
			slot.setByPlayer(ItemStack.EMPTY);
		else
			slot.setChanged();
		return original;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		// The preview is discarded rather than given to the player; only the real inputs are
		// returned, and only on the server side.
		this.result.setItem(0, ItemStack.EMPTY);
		if (!player.level().isClientSide())
			this.clearContainer(player, this.inputs);
	}

	public ItemStack armorInput() {
		return this.inputs.getItem(ARMOR_SLOT);
	}

	public ItemStack templateInput() {
		return this.inputs.getItem(TEMPLATE_SLOT);
	}

	public ItemStack fuelInput() {
		return this.inputs.getItem(FUEL_SLOT);
	}

	public boolean hasValidInputs() {
		return validInputs();
	}

	public boolean hasMatchingTemplate() {
		return templateMatches(armorInput(), templateInput());
	}

	/**
	 * True when the fuel in the slot is a known tier and the armor can take at least one more item
	 * of it.
	 */
	public boolean hasCapacityForInputFuel() {
		ThoriumFuelTier inputTier = ThoriumFuelTier.fromStack(fuelInput());
		return inputTier != null && PoweredArmorItem.installableFuelCount(armorInput(), inputTier) > 0;
	}

	/**
	 * Number of fuel items an upgrade would consume: 10 diamonds with room for 3 gives 3, and no
	 * or unknown fuel gives 0.
	 */
	public int installableInputCount() {
		ThoriumFuelTier inputTier = ThoriumFuelTier.fromStack(fuelInput());
		return inputTier == null ? 0
				: Math.min(fuelInput().getCount(), PoweredArmorItem.installableFuelCount(armorInput(), inputTier));
	}

	public boolean enabled() {
		return this.data.get(ENABLED_DATA_INDEX) != 0;
	}

	public boolean frostEnabled() {
		return this.data.get(FROST_ENABLED_DATA_INDEX) != 0;
	}

	public @Nullable ThoriumFuelTier currentTier() {
		return PoweredArmorItem.fuelTier(armorInput());
	}

	public int currentFuelCount() {
		return PoweredArmorItem.fuelItemsRemaining(armorInput());
	}

	/**
	 * Clamped to Integer.MAX_VALUE before the cast so very large remaining times don't wrap to
	 * negative ints.
	 */
	public int currentRemainingSeconds() {
		return (int) Math.min(Integer.MAX_VALUE, PoweredArmorItem.remainingSeconds(armorInput()));
	}

	/**
	 * Gate for taking the result: the bench is enabled and the inputs are valid on both sides,
	 * plus, on the server, room for at least one fuel item.
	 */
	private boolean canApply(Player player) {
		if (!enabled() || !validInputs())
			return false;
		// Only the server checks the remaining fuel capacity
		if (!(player instanceof ServerPlayer))
			return true;
		ThoriumFuelTier tier = ThoriumFuelTier.fromStack(fuelInput());
		return tier != null && PoweredArmorItem.installableFuelCount(armorInput(), tier) > 0;
	}

	private void applyUpgrade(Player player) {
		// The client returns here without changing the inputs.
		if (!(player instanceof ServerPlayer serverPlayer) || !validInputs())
			return;
		ThoriumFuelTier tier = ThoriumFuelTier.fromStack(fuelInput());
		if (tier == null)
			return;

		// The tier change and the pre-upgrade armor are captured before the armor slot is emptied
		// below.
		boolean changedTier = PoweredArmorItem.fuelTier(armorInput()) != tier;
		ItemStack armorBeforeUpgrade = armorInput().copyWithCount(1);
		// Example: 5 gold ingots with room for 2 consumes 2 and leaves 3 in the fuel slot.
		int installed = Math.min(fuelInput().getCount(), PoweredArmorItem.installableFuelCount(armorInput(), tier));
		if (installed <= 0)
			return;
		this.inputs.removeItem(ARMOR_SLOT, 1);
		this.inputs.removeItem(TEMPLATE_SLOT, 1);
		this.inputs.removeItem(FUEL_SLOT, installed);
		// Stats count only tier changes, while advancements receive every upgrade along with the
		// flag.
		if (changedTier)
			StatsManager.recordArmorUpgrade(serverPlayer, tier);
		ThoriumAdvancements.recordArmorUpgrade(serverPlayer, armorBeforeUpgrade, tier, changedTier);

		// Each removal above reruns updateResult through setChanged; with the armor gone that
		// preview is empty, and the result is also cleared here before syncing.
		this.result.setItem(0, ItemStack.EMPTY);
		broadcastChanges();
	}

	/**
	 * Installs fuel into a one-item armor copy, so only the copy changes; a non-positive return
	 * from installFuel leaves the result empty.
	 */
	private void updateResult() {
		ItemStack output = ItemStack.EMPTY;
		if (validInputs() && enabled()) {
			ThoriumFuelTier tier = ThoriumFuelTier.fromStack(fuelInput());
			if (tier != null) {
				ItemStack preview = armorInput().copyWithCount(1);
				if (PoweredArmorItem.installFuel(preview, tier, fuelInput().getCount()) > 0)
					output = preview;
			}
		}
		this.result.setItem(0, output);
		broadcastChanges();
	}

	/**
	 * All inputs must be present and agree: a recognised armor piece, a template of the same set,
	 * a known fuel, and no frost content while frost is disabled. An empty template or fuel slot
	 * fails here.
	 */
	private boolean validInputs() {
		ThoriumFuelTier tier = ThoriumFuelTier.fromStack(fuelInput());
		return selectedPiece() != null
				&& itemAllowed(armorInput())
				&& itemAllowed(templateInput())
				&& templateMatches(armorInput(), templateInput())
				&& tier != null
				&& tierAllowed(tier);
	}

	private @Nullable ThoriumArmorPiece selectedPiece() {
		return ThoriumArmorPiece.fromStack(armorInput());
	}

	private static boolean isUpgradeTemplate(ItemStack stack) {
		return stack.is(ModItems.THORIUM_UPGRADE_TEMPLATE) || stack.is(ModItems.FROST_UPGRADE_TEMPLATE)
				|| stack.is(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE);
	}

	/**
	 * && binds tighter than ||, so this is three armor and template pairs, and a template from
	 * another set never matches.
	 */
	private static boolean templateMatches(ItemStack armor, ItemStack template) {
		return ThoriumArmorPiece.isThorium(armor) && template.is(ModItems.THORIUM_UPGRADE_TEMPLATE)
				|| ThoriumArmorPiece.isFrost(armor) && template.is(ModItems.FROST_UPGRADE_TEMPLATE)
				|| ThoriumArmorPiece.isLapisNexus(armor) && template.is(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE);
	}

	/**
	 * Frost items are refused only while frost is disabled; everything else passes.
	 */
	private boolean itemAllowed(ItemStack stack) {
		return frostEnabled() || !FeatureGates.isFrostContent(stack);
	}

	private boolean tierAllowed(ThoriumFuelTier tier) {
		return frostEnabled() || !FeatureGates.isFrostFuel(tier);
	}

	/**
	 * Values are computed on each get from current admin state, so a toggled feature shows up at
	 * the next sync, and set ignores writes. A player that is not a ServerPlayer reads 0 for both,
	 * which disables the bench.
	 */
	private static ContainerData serverData(Player player) {
		return new ContainerData() {
			@Override
			public int get(int index) {
				if (!(player instanceof ServerPlayer serverPlayer))
					return 0;
				if (index == ENABLED_DATA_INDEX)
					return AdminState.get(serverPlayer.level().getServer()).isEnabled(ServerFeature.THORIUM_ARMOR_FUEL)
							? 1
							: 0;
				if (index == FROST_ENABLED_DATA_INDEX)
					return FeatureGates.frostArmorUseEnabled(serverPlayer.level().getServer()) ? 1 : 0;
				return 0;
			}

			@Override
			public void set(int index, int value) {
			}

			@Override
			public int getCount() {
				return DATA_COUNT;
			}
		};
	}
}
