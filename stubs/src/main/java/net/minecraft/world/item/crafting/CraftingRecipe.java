// Stand-in for the host (Minecraft 26.2): a recipe made in a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
	@Override
	default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }

	@Override
	RecipeSerializer<? extends CraftingRecipe> getSerializer();

	CraftingBookCategory category();

	default List<ItemStack> getRemainingItems(CraftingInput input) {
		List<ItemStack> remaining = new ArrayList<>();
		for (int i = 0; i < input.size(); i++) {
			var remainder = input.getItem(i).getItem().getCraftingRemainder();
			remaining.add(remainder == null ? ItemStack.EMPTY : new ItemStack(remainder));
		}
		return remaining;
	}
}
