/*
 * Defines an item with no behaviour of its own: it adds one grey translated tooltip line, taken
 * from the key given at construction.
 */
package com.jalsaza.item;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A plain item (its stats come from the properties) whose tooltip explains what it is for. */
public class FunctionTooltipItem extends Item {
    /**
     * Translation key for the tooltip line. It is passed as-is, so each registration supplies its
     * own key.
     */
    private final String tooltipKey;

    public FunctionTooltipItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Adds exactly one line, whatever the stack, context or flag.
        tooltip.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
    }
}
