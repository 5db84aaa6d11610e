/*
 * Server and client menu for a team claim, with seven input slots (one map slot and six fuel
 * slots) above the player's inventory, plus eleven synced integers that the accessor methods
 * decode into level, radius, fuel, permission flags and burn progress. Slot rules read those
 * synced values on every check, so deposit permission, the next map cost and a locked fuel slot
 * decide what can be placed or taken. Opening details travel once through the OpenData codec. The
 * inputs container is opened in the constructor and closed in removed.
 */
package com.jalsaza.claim;

import com.jalsaza.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ClaimMenu extends AbstractContainerMenu {
    public static final int MAP_SLOT = 0;
    public static final int FIRST_FUEL_SLOT = 1;
    public static final int FUEL_SLOT_COUNT = 6;
    public static final int INPUT_SLOT_COUNT = 7;
    /**
     * Menu slots 0–6 are the inputs, so the 36 player inventory slots take menu indices 7 through
     * 42, and PLAYER_SLOT_END (43) is exclusive.
     */
    private static final int PLAYER_SLOT_START = INPUT_SLOT_COUNT;
    private static final int PLAYER_SLOT_END = PLAYER_SLOT_START + 36;
    private static final int DATA_COUNT = 11;

    private final Container inputs;
    private final ContainerData data;
    private final OpenData openData;

    public ClaimMenu(int containerId, Inventory inventory, OpenData openData) {
        // Builds empty local storage of the required sizes; the values arrive later through menu
        // sync of the slots and of the data slots registered in the main constructor.
        this(containerId, inventory, openData, new SimpleContainer(INPUT_SLOT_COUNT), new SimpleContainerData(DATA_COUNT));
    }

    public ClaimMenu(int containerId, Inventory inventory, OpenData openData, Container inputs, ContainerData data) {
        super(ModMenus.CLAIM, containerId);
        // Rejects a container or data block smaller than the indices the slots and accessors below
        // use.
        checkContainerSize(inputs, INPUT_SLOT_COUNT);
        checkContainerDataCount(data, DATA_COUNT);
        this.inputs = inputs;
        this.data = data;
        this.openData = openData;
        // Paired with stopOpen in removed, so each open of the inputs container is matched by one
        // close.
        inputs.startOpen(inventory.player);

        addSlot(new Slot(inputs, MAP_SLOT, 136, 30) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The map slot works only while depositing is allowed and the next map cost is
                // positive; with a cost of 0, isActive hides the slot entirely.
                return canDeposit() && nextMapCost() > 0 && stack.is(Items.MAP);
            }

            @Override
            public boolean isActive() {
                return canDeposit() && nextMapCost() > 0;
            }
        });

        int[] fuelXs = {128, 149, 170, 191, 213, 234};
        for (int index = 0; index < FUEL_SLOT_COUNT; index++) {
            int inputSlot = FIRST_FUEL_SLOT + index;
            addSlot(new Slot(inputs, inputSlot, fuelXs[index], 141) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // lockedFuelSlot holds an input index, and 0 means no lock because 0 is the
                    // map slot and never equals a fuel index 1–6; the locked slot accepts nothing
                    // and cannot be emptied by hand.
                    return canDeposit() && lockedFuelSlot() != inputSlot && TeamClaimManager.isFuel(stack);
                }

                @Override
                public boolean mayPickup(Player player) {
                    return canDeposit() && lockedFuelSlot() != inputSlot;
                }

                @Override
                public boolean isActive() {
                    return canDeposit();
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main inventory indices 9–35 fill three rows, with the hotbar 0–8 below them; for
                // example, row 1, column 2 is inventory index 20, drawn at x 80, y 191.
                addSlot(new Slot(inventory, column + row * 9 + 9, 44 + column * 18, 173 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 44 + column * 18, 227));
        }
        // Registers all eleven values for syncing to the client, where the accessors below read
        // them.
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        return inputs.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = slots.get(slotIndex);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        // Shift-clicking the locked fuel slot does nothing; the > 0 test leaves the map slot
        // alone, since 0 is the no-lock value.
        if (lockedFuelSlot() > 0 && slotIndex == lockedFuelSlot()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Stacks in the input slots (menu indices below 7) go to the player inventory, filling
        // from the hotbar end because of the reverse flag; player stacks go to the map slot if
        // they are maps, otherwise to the fuel slots if they are fuel, and any other item stays
        // put.
        if (slotIndex < PLAYER_SLOT_START) {
            if (!moveItemStackTo(stack, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (stack.is(Items.MAP)) {
                if (!moveItemStackTo(stack, MAP_SLOT, FIRST_FUEL_SLOT, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (TeamClaimManager.isFuel(stack)) {
                if (!moveItemStackTo(stack, FIRST_FUEL_SLOT, PLAYER_SLOT_START, false)) {
                    return ItemStack.EMPTY;
                }
            } else {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks the stack in place, so an emptied stack clears the slot and a
        // partial move only marks the slot changed; returning the pre-move copy rather than EMPTY
        // signals that something moved.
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
        inputs.stopOpen(player);
    }

    public OpenData openData() {
        return openData;
    }

    public int level() {
        return data.get(0);
    }

    public int radius() {
        return data.get(1);
    }

    public int fuelSeconds() {
        return data.get(2);
    }

    public boolean pvpEnabled() {
        // Data index 3 is a bitmask read by flag(); for example, 33 (bits 0 and 5) means PvP
        // enabled and borders visible, with the other four flags off.
        return flag(0);
    }

    public boolean griefingProtected() {
        return flag(1);
    }

    public boolean mobGriefingProtected() {
        return flag(2);
    }

    public boolean membersCanManage() {
        return flag(3);
    }

    public boolean active() {
        return flag(4);
    }

    public boolean bordersVisible() {
        return flag(5);
    }

    public boolean canManage() {
        return data.get(4) != 0;
    }

    public boolean canControlAccess() {
        return data.get(5) != 0;
    }

    public boolean canDeposit() {
        return data.get(6) != 0;
    }

    public int nextMapCost() {
        return data.get(7);
    }

    public int burningFuelSlot() {
        return data.get(8);
    }

    public float fuelBurnProgress() {
        // Progress is sent as thousandths, so 750 reads as 0.75.
        return data.get(9) / 1000f;
    }

    private int lockedFuelSlot() {
        return data.get(10);
    }

    private boolean flag(int bit) {
        return (data.get(3) & (1 << bit)) != 0;
    }

    public record OpenData(String teamName, int centerX, int centerY, int centerZ, String dimension) {
        /**
         * Writer and reader must keep the same field order, and both cap the team name at 32
         * characters and the dimension at 64.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenData> CODEC = StreamCodec.of(
                (buffer, data) -> {
                    buffer.writeUtf(data.teamName(), 32);
                    buffer.writeInt(data.centerX());
                    buffer.writeInt(data.centerY());
                    buffer.writeInt(data.centerZ());
                    buffer.writeUtf(data.dimension(), 64);
                },
                buffer -> new OpenData(
                        buffer.readUtf(32), buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readUtf(64)
                )
        );
    }
}
