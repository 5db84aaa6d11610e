/*
 * Exposes the container screen's private left and top offsets and the slot under the cursor as
 * mixin-generated getters, so other code can read them.
 */
package com.jalsaza.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int thoriumsmp$getLeftPos();

    @Accessor("topPos")
    int thoriumsmp$getTopPos();

    @Accessor("hoveredSlot")
    Slot thoriumsmp$getHoveredSlot();
}
