/*
 * An item that opens the Nexus backpack menu for the stack being used. On the server it works out
 * which inventory slot holds that stack, sends the slot to the client as screen-opening data, and
 * builds the menu from the same stack and slot; the client side only returns success. The item
 * also refuses to go inside container items.
 */
package com.jalsaza.item;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class NexusBackpackItem extends Item {
    public NexusBackpackItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Slot 40 is the offhand slot of the player inventory
            final int sourceSlot = hand == InteractionHand.MAIN_HAND
                ? serverPlayer.getInventory().getSelectedSlot()
                : 40;
            // The same slot value is returned as opening data for the client and passed to the
            // server-side menu.
            NexusBackpackMenu.OpenData openData = new NexusBackpackMenu.OpenData(sourceSlot);
            serverPlayer.openMenu(new ExtendedMenuProvider<NexusBackpackMenu.OpenData>() {
                @Override
                public NexusBackpackMenu.OpenData getScreenOpeningData(ServerPlayer openingPlayer) {
                    return openData;
                }

                @Override
                public Component getDisplayName() {
                    return Component.translatable("container.thoriumsmp.nexus_backpack");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player menuPlayer) {
                    // The stack captured from the hand when use was called is handed to the menu,
                    // not looked up again.
                    return new NexusBackpackMenu(containerId, inventory, stack, sourceSlot);
                }
            });
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Returning false keeps the backpack out of other item containers such as bundles and shulker
     * boxes.
     */
    @Override
    public boolean canFitInsideContainerItems() {
        return false;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        TooltipDisplay tooltipDisplay,
        Consumer<Component> lines,
        TooltipFlag flag
    ) {
        lines.accept(Component.translatable("item.thoriumsmp.nexus_backpack.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
