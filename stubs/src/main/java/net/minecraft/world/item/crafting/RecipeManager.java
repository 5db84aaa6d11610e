// Stand-in for the host (Minecraft 26.2): the server's recipes, by id.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.RecipeDisplayId;
import net.minecraft.world.level.Level;

public class RecipeManager {
	private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

	public RecipeManager() {}

	public void add(RecipeHolder<?> recipe) { this.recipes.put(recipe.id(), recipe); }

	public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableCollection(this.recipes.values()); }

	public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) { return Optional.ofNullable(this.recipes.get(key)); }

	@SuppressWarnings("unchecked")
	public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
		for (RecipeHolder<?> holder : this.recipes.values()) {
			if (holder.value().getType() != type) continue;
			RecipeHolder<T> typed = (RecipeHolder<T>) holder;
			if (typed.value().matches(input, level)) return Optional.of(typed);
		}
		return Optional.empty();
	}

	public void listDisplaysForRecipe(ResourceKey<Recipe<?>> key, Consumer<RecipeDisplayEntry> output) {
		RecipeHolder<?> holder = this.recipes.get(key);
		if (holder == null) return;
		int index = 0;
		for (RecipeHolder<?> other : this.recipes.values()) {
			if (other == holder) break;
			index++;
		}
		for (RecipeDisplay display : holder.value().display()) output.accept(new RecipeDisplayEntry(new RecipeDisplayId(index), display));
	}
}
