// Stand-in for the host (Minecraft 26.2): a crafting recipe (read from JSON "input", "material", "result") that takes
// two items anywhere in the grid, one the input and one the material, and turns the input into the result item,
// keeping the input's own components.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class TransmuteRecipe implements CraftingRecipe {
	public static final MapCodec<TransmuteRecipe> MAP_CODEC = MapCodec.of(TransmuteRecipe::toJson, TransmuteRecipe::fromJson);
	public static final RecipeSerializer<TransmuteRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, null);

	private final String group;
	private final CraftingBookCategory category;
	private final Ingredient input;
	private final Ingredient material;
	private final ItemStackTemplate result;

	public TransmuteRecipe(String group, CraftingBookCategory category, Ingredient input, Ingredient material, ItemStackTemplate result) {
		this.group = group;
		this.category = category;
		this.input = input;
		this.material = material;
		this.result = result;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		if (input.ingredientCount() != 2) return false;
		List<ItemStack> stacks = input.items().stream().filter(stack -> !stack.isEmpty()).toList();
		return this.input.test(stacks.get(0)) && this.material.test(stacks.get(1))
				|| this.input.test(stacks.get(1)) && this.material.test(stacks.get(0));
	}

	/** A copy of the grid's input turned into the result item. */
	@Override
	public ItemStack assemble(CraftingInput input) {
		for (ItemStack stack : input.items()) {
			// Only the result's item and count are used here, while the game also applies the
			// result's own components, as SmithingTransformRecipe does in this stub.
			if (!stack.isEmpty() && this.input.test(stack)) return stack.transmuteCopy(this.result.item(), this.result.count());
		}
		return ItemStack.EMPTY;
	}

	@Override
	public RecipeSerializer<TransmuteRecipe> getSerializer() { return SERIALIZER; }

	@Override
	public CraftingBookCategory category() { return this.category; }

	@Override
	public String group() { return this.group; }

	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(this.input, this.material)); }

	@Override
	public List<RecipeDisplay> display() {
		return List.of(new ShapelessCraftingRecipeDisplay(List.of(this.input.display(), this.material.display()),
				new SlotDisplay.ItemStackSlotDisplay(this.result), new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
	}

	private static void toJson(TransmuteRecipe recipe, JsonObject json) {
		json.addProperty("group", recipe.group);
		json.addProperty("category", recipe.category.getSerializedName());
		json.add("input", ShapedRecipe.json(recipe.input));
		json.add("material", ShapedRecipe.json(recipe.material));
		json.add("result", ItemStackCodecs.toJson(recipe.result.create()));
	}

	private static TransmuteRecipe fromJson(JsonObject json) {
		return new TransmuteRecipe(json.has("group") ? json.get("group").getAsString() : "",
				CraftingBookCategory.byName(json.has("category") ? json.get("category").getAsString() : "misc"),
				ShapedRecipe.ingredient(json.get("input")), ShapedRecipe.ingredient(json.get("material")),
				ItemStackTemplate.fromNonEmptyStack(ItemStackCodecs.fromJson(json.get("result"))));
	}
}
