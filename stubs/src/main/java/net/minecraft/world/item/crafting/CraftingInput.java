// Stand-in for the host (Minecraft 26.2): the contents of a crafting grid.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class CraftingInput implements RecipeInput {
	public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

	private final int width;
	private final int height;
	private final List<ItemStack> items;

	private CraftingInput(int width, int height, List<ItemStack> items) {
		this.width = width;
		this.height = height;
		this.items = items;
	}

	public static CraftingInput of(int width, int height, List<ItemStack> items) {
		// The game trims the grid to the box around its non-empty stacks; here the grid stays
		// whole.
		return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items));
	}

	@Override
	public ItemStack getItem(int index) { return index >= 0 && index < this.items.size() ? this.items.get(index) : ItemStack.EMPTY; }

	public ItemStack getItem(int x, int y) { return getItem(x + y * this.width); }

	@Override
	public int size() { return this.items.size(); }

	public List<ItemStack> items() { return this.items; }

	public int width() { return this.width; }

	public int height() { return this.height; }

	public int ingredientCount() {
		int count = 0;
		for (ItemStack stack : this.items) if (!stack.isEmpty()) count++;
		return count;
	}
}
