/*
 * Decides on the server whether a player may pick up a slot's item. Fire Aspect is stripped from
 * the item in any slot, and the diamond progression rule is applied to every slot. Only crafting,
 * furnace and non-interactive result slots then face the crafting requirements, feature gates and
 * both craft limits. Returning false from mayPickup blocks the take, and the first failed check
 * ends the method.
 */
package com.jalsaza.mixin;

import com.jalsaza.admin.FeatureGates;
import com.jalsaza.balance.DiamondProgressionGuard;
import com.jalsaza.balance.FireAspectGuard;
import com.jalsaza.item.BladeCraftLimitManager;
import com.jalsaza.item.ThoriumCraftingRequirements;
import com.jalsaza.item.WarhammerCraftLimitManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.FurnaceResultSlot;
import net.minecraft.world.inventory.NonInteractiveResultSlot;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
public abstract class SlotTakeGuardMixin {
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$guardCraftingResult(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        Slot slot = (Slot) (Object) this;
        ItemStack carriedItem = slot.getItem();
        // This runs before every check, so even a take that is refused still has Fire Aspect
        // stripped from the item.
        FireAspectGuard.stripFireAspect(carriedItem);
        if (!DiamondProgressionGuard.canTake(serverPlayer, carriedItem)) {
            cir.setReturnValue(false);
            return;
        }

        // Ordinary inventory and container slots stop here, so the crafting rules below apply to
        // result slots only.
        if (!resultSlot()) {
            return;
        }

        // This is null for furnace and non-interactive result slots, which have no crafting grid,
        // so canTakeCraftingResult must accept a null grid.
        CraftingContainer craftSlots = craftingGrid();
        if (!ThoriumCraftingRequirements.canTakeCraftingResult(serverPlayer, carriedItem, craftSlots)
                || !FeatureGates.craftOutputAllowed(serverPlayer, carriedItem)
                || !WarhammerCraftLimitManager.canTake(serverPlayer, carriedItem)
                || !BladeCraftLimitManager.canTake(serverPlayer, carriedItem)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Reads the crafting grid through an accessor, because ResultSlot stores it in a field the
     * mixin cannot reach directly.
     */
    private CraftingContainer craftingGrid() {
        Object slot = this;
        if (slot instanceof ResultSlot resultSlot) {
            return ((ResultSlotAccessor) resultSlot).thoriumsmp$getCraftSlots();
        }
        return null;
    }

    private boolean resultSlot() {
        Object slot = this;
        return slot instanceof ResultSlot
                || slot instanceof FurnaceResultSlot
                || slot instanceof NonInteractiveResultSlot;
    }
}
