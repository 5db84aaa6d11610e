// Stand-in for the host (Minecraft 26.2): how a recipe's ingredients are placed in a grid.
package net.minecraft.world.item.crafting;

import java.util.List;

public final class PlacementInfo {
	public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of(), true);

	private final List<Ingredient> ingredients;
	private final boolean impossibleToPlace;

	private PlacementInfo(List<Ingredient> ingredients, boolean impossibleToPlace) {
		this.ingredients = ingredients;
		this.impossibleToPlace = impossibleToPlace;
	}

	public static PlacementInfo create(Ingredient ingredient) { return create(List.of(ingredient)); }

	public static PlacementInfo create(List<Ingredient> ingredients) { return new PlacementInfo(List.copyOf(ingredients), false); }
}
