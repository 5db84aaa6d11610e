/*
 * Armor item that keeps a fuel tier id and remaining seconds in the stack's custom data and swaps
 * its attribute modifiers between base-material values and tier-derived values. Installing,
 * setting and clearing fuel rewrite the attribute component through applyAttributes, while
 * draining a second only decrements the count until it clears at the last second. Each inventory
 * tick recomputes whether the piece is powered from the admin fuel feature and stored fuel, and
 * frost pieces lose every modifier while their gate is off. setAttributesIfChanged writes the
 * component only when the new modifiers differ, and the tooltip shows tier and remaining time.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.FeatureGates;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.armor.ArmorStatProfile;
import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.armor.ThoriumFuelTier;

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
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;

import org.jspecify.annotations.Nullable;

public final class PoweredArmorItem extends Item {
    private static final String FUEL_TIER_TAG = "ArmorFuelTier";
    private static final String FUEL_SECONDS_TAG = "ArmorFuelSeconds";
    /**
     * At most 64 fuel items per stack, so the seconds cap is 64 times the tier's duration.
     */
    private static final int MAX_FUEL_ITEMS = 64;
    /**
     * Extra armor granted only to the LAPIS_NEXUS profile when running on the NETHERITE tier.
     */
    private static final double LAPIS_NEXUS_NETHERITE_ARMOR_BONUS = 0.375D;

    private final ArmorMaterial baseMaterial;
    private final ArmorType armorType;
    private final ArmorStatProfile statProfile;

    public PoweredArmorItem(Properties properties, ArmorMaterial baseMaterial, ArmorType armorType, ArmorStatProfile statProfile) {
        super(properties);
        this.baseMaterial = baseMaterial;
        this.armorType = armorType;
        this.statProfile = statProfile;
    }

    public static @Nullable ThoriumFuelTier fuelTier(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Returns null when fromId matches no tier, and callers treat that as unfueled.
        return ThoriumFuelTier.fromId(customData.copyTag().getStringOr(FUEL_TIER_TAG, ""));
    }

    public static long remainingSeconds(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Missing or negative stored seconds read as 0.
        return Math.max(0L, customData.copyTag().getLongOr(FUEL_SECONDS_TAG, 0L));
    }

    public static int fuelItemsRemaining(ItemStack stack) {
        ThoriumFuelTier tier = fuelTier(stack);
        long seconds = remainingSeconds(stack);
        if (tier == null || seconds <= 0L) {
            return 0;
        }

        // Ceiling division turns seconds into items, for example duration 600 and 601 seconds give
        // (601 + 599) / 600 = 2 items, capped at 64.
        return (int) Math.min(MAX_FUEL_ITEMS, (seconds + tier.durationSeconds() - 1L) / tier.durationSeconds());
    }

    public static int installableFuelCount(ItemStack stack, ThoriumFuelTier tier) {
        if (!(stack.getItem() instanceof PoweredArmorItem)) {
            return 0;
        }

        // Stored fuel counts only for the same tier, for example 10 items left gives 54; a
        // different tier counts 0, and installing it replaces the old fuel.
        int currentStoredItems = fuelTier(stack) == tier ? fuelItemsRemaining(stack) : 0;
        return Math.max(0, MAX_FUEL_ITEMS - currentStoredItems);
    }

    public static int installFuel(ItemStack stack, ThoriumFuelTier tier, int itemCount) {
        if (!(stack.getItem() instanceof PoweredArmorItem item) || itemCount <= 0) {
            return 0;
        }

        // Never more than requested or than space allows; the return value tells the caller how
        // many items were taken.
        int accepted = Math.min(itemCount, installableFuelCount(stack, tier));
        if (accepted <= 0) {
            return 0;
        }

        // Switching tiers discards the previous tier's seconds.
        long currentSeconds = fuelTier(stack) == tier ? remainingSeconds(stack) : 0L;
        // Multiplies in long so large counts times durations cannot overflow int.
        long addedSeconds = (long) accepted * tier.durationSeconds();
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(FUEL_TIER_TAG, tier.id());
            tag.putLong(FUEL_SECONDS_TAG, currentSeconds + addedSeconds);
        });
        // Applies powered attributes right away, even when the fuel feature is off; the next
        // inventory tick recomputes them.
        item.applyAttributes(stack, true);
        return accepted;
    }

    public static void setFuel(ItemStack stack, ThoriumFuelTier tier, long seconds) {
        if (!(stack.getItem() instanceof PoweredArmorItem item)) {
            return;
        }

        // For example, a 600-second tier caps at 38,400 seconds, and any value at or below 0
        // clears the fuel instead.
        long maxSeconds = tier.durationSeconds() * (long) MAX_FUEL_ITEMS;
        long clamped = Math.clamp(seconds, 0L, maxSeconds);
        if (clamped <= 0L) {
            clearFuel(stack);
            return;
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(FUEL_TIER_TAG, tier.id());
            tag.putLong(FUEL_SECONDS_TAG, clamped);
        });
        item.applyAttributes(stack, true);
    }

    public static void consumeSecond(ItemStack stack) {
        ThoriumFuelTier tier = fuelTier(stack);
        long seconds = remainingSeconds(stack);
        // With no tier or at most one second left the fuel clears, which also restores base
        // attributes; a normal decrement leaves attributes untouched.
        if (tier == null || seconds <= 1L) {
            clearFuel(stack);
            return;
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(FUEL_SECONDS_TAG, seconds - 1L));
    }

    public static void refreshAttributes(ItemStack stack, boolean powered) {
        if (stack.getItem() instanceof PoweredArmorItem item) {
            item.applyAttributes(stack, powered);
        }
    }

    /**
     * Empty modifiers mean the piece gives no armor at all, not even its base material values.
     */
    public static void disableAttributes(ItemStack stack) {
        if (stack.getItem() instanceof PoweredArmorItem) {
            setAttributesIfChanged(stack, ItemAttributeModifiers.EMPTY);
        }
    }

    private static void clearFuel(ItemStack stack) {
        if (!(stack.getItem() instanceof PoweredArmorItem item)) {
            return;
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(FUEL_TIER_TAG);
            tag.remove(FUEL_SECONDS_TAG);
        });
        item.applyAttributes(stack, false);
    }

    private void applyAttributes(ItemStack stack, boolean powered) {
        // Unpowered or tierless stacks get the base material's attributes.
        ThoriumFuelTier tier = powered ? fuelTier(stack) : null;
        ItemAttributeModifiers modifiers = tier == null ? this.baseMaterial.createAttributes(this.armorType) : this.upgradedAttributes(tier);
        setAttributesIfChanged(stack, modifiers);
    }

    private static void setAttributesIfChanged(ItemStack stack, ItemAttributeModifiers modifiers) {
        ItemAttributeModifiers current = stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Skips the write when nothing changed, so the per-tick call does not replace the
        // component every tick.
        if (!modifiers.equals(current)) {
            stack.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }
    }

    private ItemAttributeModifiers upgradedAttributes(ThoriumFuelTier tier) {
        ThoriumArmorPiece piece = piece();
        // Armor is the tier material's defense for this armor type plus the profile bonus, for
        // example 8 + 1.0 + 0.375 = 9.375 for LAPIS_NEXUS on NETHERITE.
        double armor = tier.armorMaterial().defense().getOrDefault(this.armorType, 0) + this.statProfile.armorBonus();
        if (tier == ThoriumFuelTier.NETHERITE && this.statProfile.equals(ArmorStatProfile.LAPIS_NEXUS)) {
            armor += LAPIS_NEXUS_NETHERITE_ARMOR_BONUS;
        }

        double toughness = tier.armorMaterial().toughness() + this.statProfile.toughnessBonus();
        double knockbackResistance = tier.armorMaterial().knockbackResistance() + this.statProfile.knockbackResistanceBonus();
        // One id per piece, shared by all three modifiers and all tiers, so each rebuild replaces
        // the earlier modifiers rather than stacking.
        Identifier modifierId = ThoriumSMP.id("powered_armor/" + piece.id());
        EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(piece.equipmentSlot());
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(modifierId, armor, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(modifierId, toughness, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(modifierId, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), slot)
                .build();
    }

    private ThoriumArmorPiece piece() {
        return switch (this.armorType) {
            case HELMET -> ThoriumArmorPiece.HELMET;
            case CHESTPLATE -> ThoriumArmorPiece.CHESTPLATE;
            case LEGGINGS -> ThoriumArmorPiece.LEGGINGS;
            case BOOTS -> ThoriumArmorPiece.BOOTS;
            // Any armor type other than the four player pieces throws.
            default -> throw new IllegalStateException("Unsupported player armour type: " + this.armorType);
        };
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {
        // The frost gate is checked before fuel, so a gated frost piece stays stripped even with
        // fuel stored.
        if (ThoriumArmorPiece.isFrost(stack) && !FeatureGates.frostArmorUseEnabled(level.getServer())) {
            disableAttributes(stack);
            return;
        }

        // Powered needs the fuel feature enabled and a known tier with seconds left; this tick
        // only reads fuel and never consumes it.
        boolean powered = AdminState.get(level.getServer()).isEnabled(ServerFeature.THORIUM_ARMOR_FUEL)
                && fuelTier(stack) != null
                && remainingSeconds(stack) > 0L;
        applyAttributes(stack, powered);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag flag) {
        ThoriumFuelTier tier = fuelTier(stack);
        long seconds = remainingSeconds(stack);
        if (tier == null || seconds <= 0L) {
            return;
        }

        tooltip.accept(Component.translatable("item.thoriumsmp.powered_armor.upgrade", tier.displayName()).withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.translatable("item.thoriumsmp.powered_armor.fuel_time", formatDuration(seconds)).withStyle(ChatFormatting.GOLD));
    }

    /**
     * For example, 90,061 seconds gives "1d 1h 1m", 3,725 gives "1h 2m" and 125 gives "2m 5s";
     * seconds show only below one hour.
     */
    private static String formatDuration(long seconds) {
        long days = seconds / 86_400L;
        long hours = (seconds % 86_400L) / 3_600L;
        long minutes = (seconds % 3_600L) / 60L;
        long remainingSeconds = seconds % 60L;
        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m " + remainingSeconds + "s";
    }
}
