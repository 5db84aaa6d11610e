// Stand-in for the host (Minecraft 26.2): display of a shapeless crafting recipe.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
	public ShapelessCraftingRecipeDisplay { ingredients = List.copyOf(ingredients); }
}
