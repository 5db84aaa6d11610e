/*
 * Runs a three-row chest screen that shows a player's coin balance, a repair-all button and up to
 * three arena supplies, built from display items that can never be taken or replaced. A click
 * inside the 27 display slots never moves items; instead a pickup, shift-click or swap by the
 * owner on the repair or a supply slot calls StadiumManager, reports the result on the action bar
 * and redraws the display. Clicks outside that range fall through to normal chest handling, so the
 * player can still manage their own inventory. The menu stays open only while the owner is alive
 * and StadiumManager allows repair station use.
 */
package com.jalsaza.stadium;

import com.jalsaza.economy.ThoriumEconomyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

public final class StadiumRepairMenu extends ChestMenu {
    private static final int ROWS = 3;
    private static final int SIZE = ROWS * 9;
    /**
     * Indices into the 9-wide grid: 4 is the middle of the top row, 10 is the second column of the
     * middle row, and 12, 14 and 16 sit in the middle row.
     */
    private static final int BALANCE_SLOT = 4;
    private static final int REPAIR_SLOT = 10;
    private static final int[] SUPPLY_SLOTS = {12, 14, 16};

    private final ServerPlayer owner;
    private final RepairContainer display;
    /**
     * Filled once in the constructor by pairing supply enum values in order with SUPPLY_SLOTS;
     * extra values beyond three get no slot, and a slot with no value stays filler.
     */
    private final Map<Integer, StadiumManager.RepairSupply> suppliesBySlot = new HashMap<>();

    public StadiumRepairMenu(int containerId, Inventory inventory, ServerPlayer owner) {
        // The container is created here and handed to the private constructor so the same instance
        // can go to super() and also be kept in a field.
        this(containerId, inventory, owner, new RepairContainer(owner));
    }

    private StadiumRepairMenu(int containerId, Inventory inventory, ServerPlayer owner, RepairContainer display) {
        super(MenuType.GENERIC_9x3, containerId, inventory, display, ROWS);
        this.owner = owner;
        this.display = display;

        StadiumManager.RepairSupply[] supplies = StadiumManager.RepairSupply.values();
        // Both bounds are checked so neither an enum with more than three values nor a shorter one
        // overruns the other array.
        for (int i = 0; i < supplies.length && i < SUPPLY_SLOTS.length; i++) {
            suppliesBySlot.put(SUPPLY_SLOTS[i], supplies[i]);
        }
        // Must run after the supply map is filled, or the supply slots would be drawn as filler.
        refresh();
    }

    @Override
    public boolean stillValid(Player player) {
        // Re-checked by the menu system while the screen is open, so losing station access or
        // dying closes it.
        return player == owner
            && owner.isAlive()
            && StadiumManager.get(owner.level().getServer()).canUseRepairStation(owner);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Returning empty makes shift-click moves a no-op in both directions.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Ids past 26 are player inventory slots, and negative ids are clicks outside the window;
        // both keep vanilla behaviour.
        if (slotId < 0 || slotId >= SIZE) {
            super.clicked(slotId, button, input, player);
            return;
        }
        // Display clicks never reach super.clicked, so other input types or other players do
        // nothing; a click on the balance or a filler slot leaves result null and triggers no
        // message or redraw.
        if (player == owner && accepts(input)) {
            StadiumManager manager = StadiumManager.get(owner.level().getServer());
            StadiumManager.ActionResult result = null;
            if (slotId == REPAIR_SLOT) result = manager.repairAll(owner);
            else if (suppliesBySlot.containsKey(slotId)) result = manager.buyRepairSupply(owner, suppliesBySlot.get(slotId));
            if (result != null) {
                // Passing true shows the message on the action bar instead of in chat.
                owner.sendSystemMessage(Component.literal(result.message())
                    .withStyle(result.success() ? ChatFormatting.GREEN : ChatFormatting.RED), true);
                refresh();
                // Pushes the redrawn balance and prices to the client at once rather than waiting
                // for the next sync.
                broadcastChanges();
            }
        }
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click collecting from gathering matching items out of the display slots.
        return slot.container != display && super.canTakeItemForPickAll(stack, slot);
    }

    private void refresh() {
        display.refresh(suppliesBySlot);
    }

    private static boolean accepts(ContainerInput input) {
        return input == ContainerInput.PICKUP
            || input == ContainerInput.QUICK_MOVE
            || input == ContainerInput.SWAP;
    }

    /**
     * Backing container whose overrides reject every place, take and remove, so the display items
     * stay put whatever path tries to move them.
     */
    private static final class RepairContainer extends SimpleContainer {
        private final ServerPlayer player;

        private RepairContainer(ServerPlayer player) {
            super(SIZE);
            this.player = player;
        }

        private void refresh(Map<Integer, StadiumManager.RepairSupply> suppliesBySlot) {
            // Every slot is reset to filler first so nothing from an earlier draw survives, then
            // the live slots are overwritten.
            for (int slot = 0; slot < SIZE; slot++) setItem(slot, filler());
            setItem(BALANCE_SLOT, balanceDisplay(player));
            setItem(REPAIR_SLOT, repairDisplay(player));
            for (Map.Entry<Integer, StadiumManager.RepairSupply> entry : suppliesBySlot.entrySet()) {
                setItem(entry.getKey(), supplyDisplay(player, entry.getValue()));
            }
            setChanged();
        }

        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }
        @Override public boolean canTakeItem(Container target, int slot, ItemStack stack) { return false; }
        /**
         * Returning empty means a vanilla slot removal yields nothing and leaves the stored item
         * in place.
         */
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return player == this.player; }
    }

    private static ItemStack balanceDisplay(ServerPlayer player) {
        ItemStack stack = new ItemStack(Items.EMERALD);
        stack.set(DataComponents.ITEM_NAME, Component.literal("Balance: " + ThoriumEconomyManager.formatCoins(
            ThoriumEconomyManager.getCoins(player)) + " Thorium Coins").withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("Repair equipment or buy arena supplies.").withStyle(ChatFormatting.GRAY))));
        return stack;
    }

    private static ItemStack repairDisplay(ServerPlayer player) {
        StadiumManager manager = StadiumManager.get(player.level().getServer());
        // Cost is read at each redraw; zero or less swaps the price lines for a fully-repaired
        // note.
        double cost = manager.repairCost(player);
        ItemStack stack = new ItemStack(Items.ANVIL);
        stack.set(DataComponents.ITEM_NAME, Component.literal("Repair All Equipment").withStyle(ChatFormatting.AQUA));
        List<Component> lore = cost <= 0 ? List.of(
            Component.literal("Everything is already fully repaired.").withStyle(ChatFormatting.GREEN)
        ) : List.of(
            Component.literal("Repairs every damaged item you carry.").withStyle(ChatFormatting.GRAY),
            Component.literal("Price: " + ThoriumEconomyManager.formatCoins(cost)
                + " Thorium Coins").withStyle(ChatFormatting.GOLD),
            Component.literal("Click to repair.").withStyle(ChatFormatting.DARK_GRAY)
        );
        stack.set(DataComponents.LORE, new ItemLore(lore));
        return stack;
    }

    private static ItemStack supplyDisplay(ServerPlayer player, StadiumManager.RepairSupply supply) {
        ItemStack stack = supply.stack();
        // The item name and lore are set on whatever stack the supply returns, showing the stadium
        // price next to the regular store price.
        stack.set(DataComponents.ITEM_NAME, Component.literal(supply.displayName()).withStyle(ChatFormatting.AQUA));
        stack.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("Stadium price: " + ThoriumEconomyManager.formatCoins(supply.price())
                + " Thorium Coins").withStyle(ChatFormatting.GOLD),
            Component.literal("Regular store price: " + ThoriumEconomyManager.formatCoins(supply.regularPrice())
                + " Thorium Coins").withStyle(ChatFormatting.GRAY),
            Component.literal("Click to buy.").withStyle(ChatFormatting.DARK_GRAY)
        )));
        return stack;
    }

    private static ItemStack filler() {
        ItemStack stack = new ItemStack(Items.GLASS_PANE);
        // A single-space name gives a blank tooltip instead of the item's own name.
        stack.set(DataComponents.ITEM_NAME, Component.literal(" "));
        return stack;
    }
}
