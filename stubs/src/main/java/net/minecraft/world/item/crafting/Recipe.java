// Stand-in for the host (Minecraft 26.2): a recipe over some input.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
	boolean matches(T input, Level level);

	ItemStack assemble(T input);

	RecipeSerializer<? extends Recipe<T>> getSerializer();

	RecipeType<? extends Recipe<T>> getType();

	PlacementInfo placementInfo();

	default List<RecipeDisplay> display() { return List.of(); }

	default boolean showNotification() { return true; }

	default String group() { return ""; }

	default boolean isSpecial() { return false; }
}
