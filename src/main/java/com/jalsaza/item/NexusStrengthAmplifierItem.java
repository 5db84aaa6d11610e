/*
 * Defines a one-use unlock item. Its display name is read from ThoriumConfig each time it is
 * shown. Using it asks ThoriumEconomyManager to unlock the player's Strength Amplifier and
 * consumes one item only when that call reports success.
 */
package com.jalsaza.item;

import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.economy.ThoriumEconomyManager;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * Using it unlocks the player's Strength Amplifier for good (PvP kill streaks then grant Strength,
 * see ThoriumEconomyManager) and uses the item up; a player who already has it keeps the item. Its
 * name is the configured nexus_strength_amplifier_name.
 */
public final class NexusStrengthAmplifierItem extends Item {
    public NexusStrengthAmplifierItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name is looked up on every call, so a config change shows without re-creating the
        // stack.
        return Component.literal(ThoriumConfig.amplifierName());
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client takes no action and reports success; only the server runs the unlock and
        // consumes the item.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = player.getItemInHand(hand);
        // A false result refuses the use and the item stays in the hand.
        if (!ThoriumEconomyManager.get(serverPlayer.level().getServer()).unlockAmplifier(serverPlayer)) {
            return InteractionResult.FAIL;
        }
        // Consumed only after a successful unlock.
        stack.consume(1, player);
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Both lines are fixed English text, not translation keys.
        tooltip.accept(Component.literal("Use to unlock: PvP kill streaks give Strength.").withStyle(ChatFormatting.GOLD));
        tooltip.accept(Component.literal("The streak resets when you die.").withStyle(ChatFormatting.GRAY));
    }
}
