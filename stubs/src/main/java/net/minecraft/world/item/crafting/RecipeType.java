// Stand-in for the host (Minecraft 26.2): a kind of recipe (crafting, smelting...).
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
	RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
	RecipeType<Recipe<?>> SMELTING = simple("smelting");
	RecipeType<SmithingTransformRecipe> SMITHING = simple("smithing");

	static <T extends Recipe<?>> RecipeType<T> simple(String name) {
		return new RecipeType<>() {
			@Override public String toString() { return name; }
		};
	}
}
