/*
 * A warblade whose attack damage comes from an upgrade tier stored as a string in the stack's
 * custom data. Each inventory tick, refreshAttributes reads the tier and rewrites the stack's
 * attribute modifiers to match. Stacks with no tier, or an unknown one, are left unchanged.
 * isHighestUpgrade lets the crafting checks require the NETHERITE tier, and the tooltip names the
 * current tier.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;

import org.jspecify.annotations.Nullable;

public final class ThoriumWarbladeItem extends Item {
    /**
     * Custom data key whose string value must equal one tier id, for example "diamond".
     */
    private static final String UPGRADE_TIER_TAG = "ThoriumWarbladeTier";

    private static final Identifier ATTACK_DAMAGE_ID = ThoriumSMP.id("thorium_warblade/attack_damage");

    private static final Identifier ATTACK_SPEED_ID = ThoriumSMP.id("thorium_warblade/attack_speed");

    public ThoriumWarbladeItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isHighestUpgrade(ItemStack stack) {
        // The item-type check matters because other items could carry the same tag.
        return stack.getItem() instanceof ThoriumWarbladeItem && tier(stack) == UpgradeTier.NETHERITE;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Rewriting on every tick makes a tier change take effect while the blade sits in any
        // inventory slot.
        refreshAttributes(stack);
    }

    public static void refreshAttributes(ItemStack stack) {
        UpgradeTier tier = tier(stack);
        if (tier != null) {
            applyAttributes(stack, tier);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        UpgradeTier tier = tier(stack);
        if (tier == null) return;
        tooltip.accept(Component.translatable(
                "item.thoriumsmp.thorium_warblade.upgrade",
                Component.translatable("item.thoriumsmp.thorium_warblade.upgrade." + tier.id()).withStyle(tier.color())
        ).withStyle(ChatFormatting.GRAY));
    }

    private static @Nullable UpgradeTier tier(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // A missing tag reads as "", which matches no tier and yields null.
        return UpgradeTier.fromId(data.copyTag().getStringOr(UPGRADE_TIER_TAG, ""));
    }

    private static void applyAttributes(ItemStack stack, UpgradeTier tier) {
        ItemAttributeModifiers modifiers = ItemAttributeModifiers.builder()
                .add(
                        Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                ATTACK_DAMAGE_ID,
                                tier.attackDamage() - 1.0D,
                                AttributeModifier.Operation.ADD_VALUE
                        ),
                        EquipmentSlotGroup.MAINHAND
                )
                .add(
                        Attributes.ATTACK_SPEED,
                        new AttributeModifier(
                                ATTACK_SPEED_ID,
                                -2.4D,
                                AttributeModifier.Operation.ADD_VALUE
                        ),
                        EquipmentSlotGroup.MAINHAND
                )
                .build();
        // Replaces the whole modifiers component, so any other modifiers on the stack are removed.
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
    }

    /**
     * IRON and GOLD deal the same damage and differ only in tooltip name and colour.
     */
    private enum UpgradeTier {
        IRON("iron", 9.0D, ChatFormatting.GRAY),
        GOLD("gold", 9.0D, ChatFormatting.GOLD),
        DIAMOND("diamond", 10.0D, ChatFormatting.AQUA),
        NETHERITE("netherite", 11.0D, ChatFormatting.DARK_PURPLE);

        private final String id;

        private final double attackDamage;

        private final ChatFormatting color;

        UpgradeTier(String id, double attackDamage, ChatFormatting color) {
            this.id = id;
            this.attackDamage = attackDamage;
            this.color = color;
        }

        private String id() {
            return id;
        }

        private double attackDamage() {
            return attackDamage;
        }

        private ChatFormatting color() {
            return color;
        }

        /**
         * Exact, case-sensitive match on the id; anything else returns null.
         */
        private static @Nullable UpgradeTier fromId(String id) {
            for (UpgradeTier tier : values()) {
                if (tier.id.equals(id)) return tier;
            }
            return null;
        }
    }
}
