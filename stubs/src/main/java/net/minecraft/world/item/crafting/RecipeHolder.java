// Stand-in for the host (Minecraft 26.2): a recipe with its id.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
	@Override public String toString() { return this.id.toString(); }
}
