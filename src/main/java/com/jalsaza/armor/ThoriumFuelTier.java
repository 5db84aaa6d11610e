/*
 * Lists the fuel tiers armor can run on, each tied to one fuel item, a duration in seconds, an
 * armor material and a display color. Tiers are found from a stack or from their string id, and
 * both lookups return null for anything unknown.
 */
package com.jalsaza.armor;

import com.jalsaza.registry.ModArmorMaterials;
import com.jalsaza.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;

import org.jspecify.annotations.Nullable;

public enum ThoriumFuelTier {
	/**
	 * Durations are in seconds: IRON is 30 * 60 = 1800 and NETHERITE is 72 * 60 * 60 = 259200.
	 * FROST_CRYSTAL shares DIAMOND's material and duration but uses its own item.
	 */
	IRON("iron", Items.IRON_INGOT, 30 * 60, ArmorMaterials.IRON, ChatFormatting.GRAY),
	GOLD("gold", Items.GOLD_INGOT, 60 * 60, ArmorMaterials.GOLD, ChatFormatting.GOLD),
	DIAMOND("diamond", Items.DIAMOND, 24 * 60 * 60, ArmorMaterials.DIAMOND, ChatFormatting.AQUA),
	FROST_CRYSTAL("frost_crystal", ModItems.FROST_CRYSTAL_INGOT, 24 * 60 * 60, ArmorMaterials.DIAMOND, ChatFormatting.BLUE),
	LAPIS_NEXUS("lapis_nexus", ModItems.LAPIS_NEXUS_INGOT, 48 * 60 * 60, ModArmorMaterials.LAPIS_NEXUS, ChatFormatting.BLUE),
	NETHERITE("netherite", Items.NETHERITE_INGOT, 72 * 60 * 60, ArmorMaterials.NETHERITE, ChatFormatting.DARK_PURPLE);

	private final String id;
	private final Item item;
	private final int durationSeconds;
	private final ArmorMaterial armorMaterial;
	private final ChatFormatting color;

	ThoriumFuelTier(String id, Item item, int durationSeconds, ArmorMaterial armorMaterial, ChatFormatting color) {
		this.id = id;
		this.item = item;
		this.durationSeconds = durationSeconds;
		this.armorMaterial = armorMaterial;
		this.color = color;
	}

	public String id() {
		return this.id;
	}

	public Item item() {
		return this.item;
	}

	public int durationSeconds() {
		return this.durationSeconds;
	}

	public ArmorMaterial armorMaterial() {
		return this.armorMaterial;
	}

	/**
	 * The translation key is built from the id and colored with the tier's chat color.
	 */
	public Component displayName() {
		return Component.translatable("screen.thoriumsmp.armor_fuel.level." + this.id).withStyle(this.color);
	}

	public static boolean isFuel(ItemStack stack) {
		return fromStack(stack) != null;
	}

	/**
	 * Returns the first tier in declaration order whose item the stack holds, or null for empty
	 * and non-fuel stacks.
	 */
	public static @Nullable ThoriumFuelTier fromStack(ItemStack stack) {
		for (ThoriumFuelTier tier : values())
			if (stack.is(tier.item))
				return tier;
		return null;
	}

	/**
	 * Exact, case-sensitive match on the id; a null argument also yields null, since equals is
	 * called on the tier's own id.
	 */
	public static @Nullable ThoriumFuelTier fromId(String id) {
		for (ThoriumFuelTier tier : values())
			if (tier.id.equals(id))
				return tier;
		return null;
	}
}
