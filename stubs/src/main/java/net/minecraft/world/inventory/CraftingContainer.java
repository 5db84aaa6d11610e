// Stand-in for the host (Minecraft 26.2): the grid of a crafting menu.
package net.minecraft.world.inventory;

import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public interface CraftingContainer extends Container {
	int getWidth();

	int getHeight();

	List<ItemStack> getItems();

	default CraftingInput asCraftInput() { return CraftingInput.of(getWidth(), getHeight(), getItems()); }
}
