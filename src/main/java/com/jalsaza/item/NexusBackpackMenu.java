/*
 * Builds a nine-slot container menu over an item stack's stored contents plus the player's 36
 * inventory slots. On the server, the stack-backed constructor loads the stack's container
 * component into a SimpleContainer subclass that writes the contents back to the stack and resends
 * that inventory slot on every change. On the client, the OpenData constructor uses a plain
 * container and learns only the source slot index. The inventory slot holding the open stack is
 * locked against placing, pickup, hotbar swaps and shift-clicks, and the menu stays valid only
 * while that slot still holds the very same stack instance.
 */
package com.jalsaza.item;

import com.jalsaza.registry.ModItems;
import com.jalsaza.registry.ModMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class NexusBackpackMenu extends AbstractContainerMenu {
    public static final int STORAGE_SIZE = 9;

    /**
     * Menu index layout: 0-8 storage, 9-35 main inventory, 36-44 hotbar, so PLAYER_SLOT_END (45)
     * is an exclusive bound.
     */
    private static final int PLAYER_SLOT_START = STORAGE_SIZE;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 36;
    private static final int HOTBAR_SLOT_START = PLAYER_SLOT_START + 27;

    private final Container storage;
    private final Player owner;
    private final ItemStack backpack;
    private final int sourceSlot;
    /**
     * Menu index of the locked source slot; it stays -1 when sourceSlot matches none of the 36
     * added inventory slots, and -1 never equals a real slot index.
     */
    private int sourceMenuSlot = -1;

    public NexusBackpackMenu(int containerId, Inventory inventory, OpenData openData) {
        // Client-side path: contents arrive through menu syncing, and backpack is EMPTY, so
        // stillValid always passes on this side.
        this(containerId, inventory, new SimpleContainer(STORAGE_SIZE), ItemStack.EMPTY, openData.sourceSlot());
    }

    public NexusBackpackMenu(int containerId, Inventory inventory, ItemStack stack, int sourceSlot) {
        this(containerId, inventory, new BackpackContainer(inventory, stack, sourceSlot), stack, sourceSlot);
    }

    private NexusBackpackMenu(int containerId, Inventory inventory, Container storage, ItemStack backpack, int sourceSlot) {
        super(ModMenus.NEXUS_BACKPACK, containerId);
        checkContainerSize(storage, STORAGE_SIZE);
        this.storage = storage;
        this.owner = inventory.player;
        this.backpack = backpack;
        this.sourceSlot = sourceSlot;
        storage.startOpen(owner);

        for (int column = 0; column < STORAGE_SIZE; ++column) {
            addSlot(new Slot(storage, column, 8 + column * 18, 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Storage slots refuse any item whose canFitInsideContainerItems is false.
                    return stack.getItem().canFitInsideContainerItems();
                }
            });
        }

        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Maps row and column to inventory indices 9-35, for example row 2, column 8 gives
                // 8 + 18 + 9 = 35; these become menu slots 9-35.
                addPlayerSlot(inventory, column + row * 9 + 9, 8 + column * 18, 51 + row * 18);
            }
        }

        for (int column = 0; column < 9; ++column) {
            // Hotbar inventory indices 0-8 become menu slots 36-44.
            addPlayerSlot(inventory, column, 8 + column * 18, 109);
        }
    }

    private void addPlayerSlot(Inventory inventory, int inventorySlot, int x, int y) {
        // slots.size() read before addSlot is the index this slot is about to get, for example
        // sourceSlot 3 gives menu slot 9 + 27 + 3 = 39.
        if (inventorySlot == sourceSlot) {
            sourceMenuSlot = slots.size();
            addSlot(new Slot(inventory, inventorySlot, x, y) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
            return;
        }

        addSlot(new Slot(inventory, inventorySlot, x, y));
    }

    @Override
    public boolean stillValid(Player player) {
        // An empty backpack marks the client-side instance, which defers validity to the server.
        if (backpack.isEmpty()) {
            return true;
        }

        // Uses identity (==) rather than equality, so moving, splitting or replacing the stack
        // invalidates the menu even if an equal copy sits in the slot.
        return player == owner
                && owner.isAlive()
                && sourceSlot >= 0
                && sourceSlot < owner.getInventory().getContainerSize()
                && owner.getInventory().getItem(sourceSlot) == backpack;
    }

    /**
     * For SWAP input the button is the inventory index being swapped with, so comparing it to
     * sourceSlot also stops another slot from swapping with the source slot.
     */
    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // The open backpack's own slot can be neither clicked nor hotbar-swapped.
        if (slotId == sourceMenuSlot || input == ContainerInput.SWAP && button == sourceSlot) {
            return;
        }

        super.clicked(slotId, button, input, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        // Out-of-range indices and the source slot return EMPTY, which ends vanilla's repeated
        // shift-click loop.
        if (slotIndex < 0 || slotIndex >= slots.size() || slotIndex == sourceMenuSlot) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        // The copy taken before moving is returned so the caller sees what moved; returning EMPTY
        // means nothing moved.
        ItemStack original = stack.copy();
        if (slotIndex < STORAGE_SIZE) {
            // Storage items go to the player inventory, filling from the hotbar end first because
            // reverse is true.
            if (!moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            // Backpack items never go into storage; they only shuffle between main inventory and
            // hotbar.
            if (stack.is(ModItems.NEXUS_BACKPACK)) {
                return moveWithinPlayerInventory(stack, slotIndex, original);
            }

            if (!moveItemStackTo(stack, 0, STORAGE_SIZE, false)) {
                // With storage full, falls back to vanilla-style moving between inventory
                // sections.
                return moveWithinPlayerInventory(stack, slotIndex, original);
            }
        }

        if (stack.isEmpty()) {
            // Clearing or marking a storage slot routes through BackpackContainer.setChanged,
            // which writes the contents back to the stack.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return original;
    }

    private ItemStack moveWithinPlayerInventory(ItemStack stack, int slotIndex, ItemStack original) {
        // Main inventory (menu 9-35) moves to the hotbar (36-44) and the hotbar moves back, for
        // example slot 20 targets 36-44.
        boolean moved = slotIndex < HOTBAR_SLOT_START
                ? moveItemStackTo(stack, HOTBAR_SLOT_START, PLAYER_SLOT_END, false)
                : moveItemStackTo(stack, PLAYER_SLOT_START, HOTBAR_SLOT_START, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }

        Slot slot = slots.get(slotIndex);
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
        // Forces one last write-back of the contents to the stack before closing.
        storage.setChanged();
        storage.stopOpen(player);
    }

    private static final class BackpackContainer extends SimpleContainer {
        private final Inventory ownerInventory;
        private final ItemStack backpack;
        private final int sourceSlot;
        /**
         * Suppresses write-back while the constructor copies contents in, so any setChanged during
         * loading does not rewrite the stack.
         */
        private boolean loading = true;

        private BackpackContainer(Inventory ownerInventory, ItemStack backpack, int sourceSlot) {
            super(STORAGE_SIZE);
            this.ownerInventory = ownerInventory;
            this.backpack = backpack;
            this.sourceSlot = sourceSlot;

            // A stack without the container component loads as nine empty slots.
            ItemContainerContents contents = backpack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
            contents.copyInto(getItems());
            loading = false;
        }

        @Override
        public void setChanged() {
            super.setChanged();

            if (loading || backpack.isEmpty()) {
                return;
            }

            // Rewrites all nine slots into the CONTAINER component of the same stack instance held
            // in the inventory, then marks the inventory changed.
            backpack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(getItems()));
            ownerInventory.setChanged();

            // Sends the source slot's update to the owning server player so the client's copy of
            // the stack shows the new contents; slot indices outside the inventory are skipped.
            if (ownerInventory.player instanceof ServerPlayer serverPlayer
                    && sourceSlot >= 0
                    && sourceSlot < ownerInventory.getContainerSize()) {
                serverPlayer.connection.send(ownerInventory.createInventoryUpdatePacket(sourceSlot));
            }
        }
    }

    /**
     * Carries only the source slot index to the client, encoded as a varint.
     */
    public record OpenData(int sourceSlot) {
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenData> CODEC = StreamCodec.of(
                (buf, data) -> buf.writeVarInt(data.sourceSlot()),
                buf -> new OpenData(buf.readVarInt())
        );
    }
}
