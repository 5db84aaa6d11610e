/*
 * Registers three extra potions in the potion registry and adds glowstone brewing recipes for them
 * through Fabric's brewing builder event. The fields register when the class initializes, so
 * calling initialize first forces that registration and then queues the recipes. The third potion
 * can only be brewed from the first custom one.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;

import net.fabricmc.fabric.api.registry.FabricPotionBrewingBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.Ingredient;

public final class ModPotions {
	/**
	 * Durations are in ticks and amplifiers count from zero, so 9_600 ticks is eight minutes at 20
	 * ticks per second and amplifier 1 is level II.
	 */
	public static final Holder<Potion> LONG_STRENGTH_TWO = register("long_strength_two", new Potion(
		"thorium_long_strength_two",
		new MobEffectInstance(MobEffects.STRENGTH, 9_600, 1)
	));
	public static final Holder<Potion> LONG_SPEED_TWO = register("long_speed_two", new Potion(
		"thorium_long_speed_two",
		new MobEffectInstance(MobEffects.SPEED, 9_600, 1)
	));
	/**
	 * 600 ticks is 30 seconds, and amplifier 2 is level III.
	 */
	public static final Holder<Potion> STRENGTH_THREE = register("strength_three", new Potion(
		"thorium_strength_three",
		new MobEffectInstance(MobEffects.STRENGTH, 600, 2)
	));

	private ModPotions() {
	}

	public static void initialize() {
		FabricPotionBrewingBuilder.BUILD.register(builder -> {
			final var glowstoneDust = Ingredient.of(Items.GLOWSTONE_DUST);
			builder.registerPotionRecipe(Potions.STRONG_STRENGTH, glowstoneDust, LONG_STRENGTH_TWO);
			builder.registerPotionRecipe(Potions.STRONG_SWIFTNESS, glowstoneDust, LONG_SPEED_TWO);
			builder.registerPotionRecipe(LONG_STRENGTH_TWO, glowstoneDust, STRENGTH_THREE);
		});
	}

	/**
	 * The same ThoriumSMP.id(name) is used for the registry key, so each name passed here must be
	 * distinct.
	 */
	private static Holder<Potion> register(String name, Potion potion) {
		final var id = ThoriumSMP.id(name);
		final var key = ResourceKey.create(Registries.POTION, id);
		return Registry.registerForHolder(BuiltInRegistries.POTION, key, potion);
	}
}
