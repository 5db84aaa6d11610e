/*
 * Registers the frost upgrade recipe serializer. It reads and writes recipes with the shapeless
 * recipe codecs, wraps the decoded recipe in FrostUpgradeRecipe, and unwraps it through base()
 * when encoding.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.recipe.FrostUpgradeRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public final class ModRecipes {
	public static final RecipeSerializer<FrostUpgradeRecipe> FROST_UPGRADE = Registry.register(
		BuiltInRegistries.RECIPE_SERIALIZER,
		ThoriumSMP.id("frost_upgrade"),
		new RecipeSerializer<>(
			ShapelessRecipe.MAP_CODEC.xmap(FrostUpgradeRecipe::new, FrostUpgradeRecipe::base),
			ShapelessRecipe.STREAM_CODEC.map(FrostUpgradeRecipe::new, FrostUpgradeRecipe::base)
		)
	);

	private ModRecipes() {
	}

	/**
	 * Calling it forces class initialization, which runs the FROST_UPGRADE registration.
	 */
	public static void initialize() {
	}
}
