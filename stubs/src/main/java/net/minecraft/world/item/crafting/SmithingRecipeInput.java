// Stand-in for the host (Minecraft 26.2): the three input slots of a smithing table.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SmithingRecipeInput(ItemStack template, ItemStack base, ItemStack addition) implements RecipeInput {
	@Override
	public ItemStack getItem(int index) {
		return switch (index) {
			case 0 -> this.template;
			case 1 -> this.base;
			case 2 -> this.addition;
			default -> ItemStack.EMPTY;
		};
	}

	@Override
	public int size() { return 3; }
}
