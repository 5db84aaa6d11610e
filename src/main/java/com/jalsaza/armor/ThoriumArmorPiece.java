/*
 * Maps the four armor slots to their equipment slot, armor type, index and translation key, and
 * recognises which slot an item fills across the thorium, frost nexus and lapis nexus armor sets.
 * Lookup works from a stack via fromStack, by set via the three is-checks, or by a clamped index.
 */
package com.jalsaza.armor;

import com.jalsaza.registry.ModItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.ArmorType;

import org.jspecify.annotations.Nullable;

public enum ThoriumArmorPiece {
	/**
	 * Each index equals the declaration position, so byIndex and values() agree.
	 */
	HELMET(0, "helmet", EquipmentSlot.HEAD, ArmorType.HELMET),
	CHESTPLATE(1, "chestplate", EquipmentSlot.CHEST, ArmorType.CHESTPLATE),
	LEGGINGS(2, "leggings", EquipmentSlot.LEGS, ArmorType.LEGGINGS),
	BOOTS(3, "boots", EquipmentSlot.FEET, ArmorType.BOOTS);

	private final int index;
	private final String id;
	private final EquipmentSlot equipmentSlot;
	private final ArmorType armorType;

	ThoriumArmorPiece(int index, String id, EquipmentSlot equipmentSlot, ArmorType armorType) {
		this.index = index;
		this.id = id;
		this.equipmentSlot = equipmentSlot;
		this.armorType = armorType;
	}

	public int index() {
		return this.index;
	}

	public String id() {
		return this.id;
	}

	public EquipmentSlot equipmentSlot() {
		return this.equipmentSlot;
	}

	public ArmorType armorType() {
		return this.armorType;
	}

	public Component displayName() {
		return Component.translatable("screen.thoriumsmp.armor_fuel." + this.id);
	}

	/**
	 * True for this slot's piece in any of the three sets; a lapis nexus helmet, for example,
	 * matches HELMET.
	 */
	public boolean matches(ItemStack stack) {
		return switch (this) {
			case HELMET -> stack.is(ModItems.THORIUM_HELMET) || stack.is(ModItems.FROST_NEXUS_HELMET)
					|| stack.is(ModItems.LAPIS_NEXUS_HELMET);
			case CHESTPLATE -> stack.is(ModItems.THORIUM_CHESTPLATE) || stack.is(ModItems.FROST_NEXUS_CHESTPLATE)
					|| stack.is(ModItems.LAPIS_NEXUS_CHESTPLATE);
			case LEGGINGS -> stack.is(ModItems.THORIUM_LEGGINGS) || stack.is(ModItems.FROST_NEXUS_LEGGINGS)
					|| stack.is(ModItems.LAPIS_NEXUS_LEGGINGS);
			case BOOTS -> stack.is(ModItems.THORIUM_BOOTS) || stack.is(ModItems.FROST_NEXUS_BOOTS)
					|| stack.is(ModItems.LAPIS_NEXUS_BOOTS);
		};
	}

	/**
	 * Scans in declaration order; an item in none of the sets, including an empty stack, yields
	 * null.
	 */
	public static @Nullable ThoriumArmorPiece fromStack(ItemStack stack) {
		for (ThoriumArmorPiece piece : values())
			if (piece.matches(stack))
				return piece;
		return null;
	}

	public static boolean isThorium(ItemStack stack) {
		return stack.is(ModItems.THORIUM_HELMET) || stack.is(ModItems.THORIUM_CHESTPLATE)
				|| stack.is(ModItems.THORIUM_LEGGINGS) || stack.is(ModItems.THORIUM_BOOTS);
	}

	public static boolean isFrost(ItemStack stack) {
		return stack.is(ModItems.FROST_NEXUS_HELMET) || stack.is(ModItems.FROST_NEXUS_CHESTPLATE)
				|| stack.is(ModItems.FROST_NEXUS_LEGGINGS) || stack.is(ModItems.FROST_NEXUS_BOOTS);
	}

	public static boolean isLapisNexus(ItemStack stack) {
		return stack.is(ModItems.LAPIS_NEXUS_HELMET) || stack.is(ModItems.LAPIS_NEXUS_CHESTPLATE)
				|| stack.is(ModItems.LAPIS_NEXUS_LEGGINGS) || stack.is(ModItems.LAPIS_NEXUS_BOOTS);
	}

	/**
	 * Out-of-range indices clamp instead of throwing: -1 gives HELMET and 7 gives BOOTS.
	 */
	public static ThoriumArmorPiece byIndex(int index) {
		return values()[Math.clamp(index, 0, values().length - 1)];
	}
}
