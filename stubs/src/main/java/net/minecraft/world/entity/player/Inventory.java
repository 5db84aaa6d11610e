// Stand-in for the host (Minecraft 26.2): a player's 36 main slots (0-8 hotbar), armour (36-39: feet..head), offhand (40), selected slot.
package net.minecraft.world.entity.player;

import java.util.EnumMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
	public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40, NOT_FOUND_INDEX = -1;
	private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
	public final Player player;
	private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
	private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
	private int selected;
	private int timesChanged;

	public Inventory(Player player) {
		this.player = player;
		for (EquipmentSlot slot : EquipmentSlot.values()) if (slot != EquipmentSlot.MAINHAND) equipment.put(slot, ItemStack.EMPTY);
	}

	public static int getSelectionSize() { return SELECTION_SIZE; }
	public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
	public int getSelectedSlot() { return selected; }
	public void setSelectedSlot(int slot) { if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot"); selected = slot; }
	public ItemStack getSelectedItem() { return items.get(selected); }
	public ItemStack setSelectedItem(ItemStack stack) { return items.set(selected, stack); }
	/** Armour, offhand and body slots (the main hand is the selected hotbar slot). */
	public ItemStack getEquipment(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? getSelectedItem() : equipment.getOrDefault(slot, ItemStack.EMPTY); }
	public void setEquipment(EquipmentSlot slot, ItemStack stack) { if (slot == EquipmentSlot.MAINHAND) setSelectedItem(stack); else equipment.put(slot, stack == null ? ItemStack.EMPTY : stack); setChanged(); }

	@Override public int getContainerSize() { return INVENTORY_SIZE + ARMOR.length + 1; }
	@Override public boolean isEmpty() {
		for (ItemStack s : items) if (!s.isEmpty()) return false;
		for (ItemStack s : equipment.values()) if (!s.isEmpty()) return false;
		return true;
	}
	private EquipmentSlot equipmentSlot(int slot) { return slot == SLOT_OFFHAND ? EquipmentSlot.OFFHAND : slot >= INVENTORY_SIZE && slot < INVENTORY_SIZE + 4 ? ARMOR[slot - INVENTORY_SIZE] : null; }
	@Override public ItemStack getItem(int slot) {
		if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
		EquipmentSlot eq = equipmentSlot(slot);
		return eq == null ? ItemStack.EMPTY : equipment.get(eq);
	}
	@Override public void setItem(int slot, ItemStack stack) {
		if (stack == null) stack = ItemStack.EMPTY;
		if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
		else { EquipmentSlot eq = equipmentSlot(slot); if (eq != null) equipment.put(eq, stack); }
		setChanged();
	}
	@Override public ItemStack removeItem(int slot, int amount) {
		ItemStack stack = getItem(slot);
		if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
		ItemStack taken = stack.split(amount);
		if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY); else setChanged();
		return taken;
	}
	@Override public ItemStack removeItemNoUpdate(int slot) { ItemStack stack = getItem(slot); if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, ItemStack.EMPTY); else { EquipmentSlot eq = equipmentSlot(slot); if (eq != null) equipment.put(eq, ItemStack.EMPTY); } return stack; }
	@Override public void setChanged() { timesChanged++; }
	@Override public boolean stillValid(Player player) { return player.isAlive() && player == this.player; }
	@Override public void clearContent() { for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY); equipment.replaceAll((k, v) -> ItemStack.EMPTY); setChanged(); }

	public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return NOT_FOUND_INDEX; }
	/**
	 * Looks at the selected slot, then the main slots; the game also tries the offhand between
	 * those two, so a matching offhand stack is never topped up here.
	 */
	private int slotWithRemainingSpace(ItemStack stack) {
		if (hasRemainingSpaceForItem(getSelectedItem(), stack)) return selected;
		for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceForItem(items.get(i), stack)) return i;
		return NOT_FOUND_INDEX;
	}
	private boolean hasRemainingSpaceForItem(ItemStack dest, ItemStack stack) { return !dest.isEmpty() && ItemStack.isSameItemSameComponents(dest, stack) && dest.isStackable() && dest.getCount() < getMaxStackSize(dest); }
	/** Moves as much of the stack as fits into the main slots (the stack shrinks); true if any was taken. */
	public boolean add(ItemStack stack) { return add(-1, stack); }
	/**
	 * When nothing fits and the player has infinite materials, the game empties the stack and
	 * returns true; this stub leaves the rest and returns whether any was taken.
	 */
	public boolean add(int slot, ItemStack stack) {
		if (stack.isEmpty()) return false;
		if (slot == -1 && !stack.isStackable()) {
			int free = getFreeSlot();
			if (free < 0) return false;
			items.set(free, stack.copyAndClear()); setChanged(); return true;
		}
		int before = stack.getCount();
		while (!stack.isEmpty()) {
			int target = slot >= 0 ? slot : slotWithRemainingSpace(stack);
			if (target < 0) target = getFreeSlot();
			if (target < 0) break;
			ItemStack dest = getItem(target);
			if (dest.isEmpty()) { int n = Math.min(stack.getCount(), getMaxStackSize(stack)); setItem(target, stack.split(n)); }
			else if (ItemStack.isSameItemSameComponents(dest, stack)) { int n = Math.min(stack.getCount(), getMaxStackSize(dest) - dest.getCount()); if (n <= 0) break; dest.grow(n); stack.shrink(n); }
			else break;
			if (slot >= 0) break;
		}
		setChanged();
		return stack.getCount() < before;
	}
	/** Adds the stack and drops what does not fit at the player's feet. */
	public void placeItemBackInInventory(ItemStack stack) { placeItemBackInInventory(stack, true); }
	/**
	 * sendPacket is ignored: the game sends a slot update to the player for each slot it fills,
	 * and only drops what is left.
	 */
	public void placeItemBackInInventory(ItemStack stack, boolean sendPacket) {
		add(stack);
		if (!stack.isEmpty()) player.drop(stack.copyAndClear(), false);
	}
	public boolean contains(java.util.function.Predicate<ItemStack> predicate) { for (int i = 0; i < getContainerSize(); i++) if (predicate.test(getItem(i))) return true; return false; }
	/** Ticks every stack: Item.inventoryTick(stack, level, player, equipment slot or null). */
	public void tick() {
		if (!(player.level() instanceof ServerLevel level)) return;
		for (int i = 0; i < items.size(); i++) { ItemStack s = items.get(i); if (!s.isEmpty()) s.getItem().inventoryTick(s, level, player, i == selected ? EquipmentSlot.MAINHAND : null); }
		for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) if (!e.getValue().isEmpty()) e.getValue().getItem().inventoryTick(e.getValue(), level, player, e.getKey());
	}
	public ClientboundContainerSetSlotPacket createInventoryUpdatePacket(int slot) { return new ClientboundContainerSetSlotPacket(-2, 0, slot, getItem(slot).copy()); }
}
