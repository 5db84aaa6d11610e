// Stand-in for the host (Minecraft 26.2): display of a shaped crafting recipe.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
	public ShapedCraftingRecipeDisplay { ingredients = List.copyOf(ingredients); }
}
