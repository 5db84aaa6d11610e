/*
 * A shield item with its own blocking settings, a tooltip, and a movement penalty for carrying it
 * in the off hand. The penalty is kept by a server tick handler that adds the slowdown modifier
 * while the off hand holds a heavy shield and removes it otherwise, so a shield in the main hand
 * brings no slowdown.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.registry.ModItems;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.TooltipDisplay;

public final class HeavyShieldItem extends ShieldItem {
    private static final Identifier SLOWDOWN_ID = ThoriumSMP.id("heavy_shield/offhand_slowdown");
    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed by 1 - 0.04, so a player at 0.1 moves at 0.096.
     */
    private static final AttributeModifier OFFHAND_SLOWDOWN = new AttributeModifier(
        SLOWDOWN_ID,
        -0.04,
        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
    );

    public HeavyShieldItem(Item.Properties properties) {
        super(properties);
    }

    @SuppressWarnings("null")
    public static BlocksAttacks blocksAttacks() {
        // Blocking starts 0.25 seconds after raising and the disable cooldown is scaled by 1.0;
        // damage of any type within a 90 degree horizontal angle is fully reduced, and no damage
        // types are set to bypass it.
        return new BlocksAttacks(
            0.25F,
            1.0F,
            List.of(new BlocksAttacks.DamageReduction(90.0F, Optional.empty(), 0.0F, 1.0F)),
            BlocksAttacks.ItemDamageFunction.DEFAULT,
            Optional.empty(),
            Optional.of(SoundEvents.SHIELD_BLOCK),
            Optional.of(SoundEvents.SHIELD_BREAK)
        );
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> server.getPlayerList().getPlayers().forEach(player -> {
            AttributeInstance movementSpeed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (movementSpeed == null) {
                return;
            }

            boolean usingHeavyShieldOffhand = player.getOffhandItem().is(ModItems.HEAVY_SHIELD);
            if (usingHeavyShieldOffhand) {
                // Adding or updating under one id keeps a single copy, so running every tick never
                // stacks the slowdown; transient modifiers are not saved with the player.
                movementSpeed.addOrUpdateTransientModifier(OFFHAND_SLOWDOWN);
            } else {
                movementSpeed.removeModifier(SLOWDOWN_ID);
            }
        }));
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        TooltipDisplay tooltipDisplay,
        Consumer<Component> lines,
        TooltipFlag flag
    ) {
        // Both lines are skipped when the tooltip display hides the attack-blocking component.
        if (tooltipDisplay.shows(DataComponents.BLOCKS_ATTACKS)) {
            lines.accept(Component.translatable("item.thoriumsmp.heavy_shield.tooltip.axes")
                .withStyle(ChatFormatting.GRAY));
            lines.accept(Component.translatable("item.thoriumsmp.heavy_shield.tooltip.weight")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

}
