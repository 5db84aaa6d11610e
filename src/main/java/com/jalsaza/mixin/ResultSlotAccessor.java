/*
 * Exposes the crafting grid behind a ResultSlot, so code can cast the slot to this interface and
 * read its craftSlots container.
 */
package com.jalsaza.mixin;

import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ResultSlot.class)
public interface ResultSlotAccessor {
	@Accessor("craftSlots")
	CraftingContainer thoriumsmp$getCraftSlots();
}
