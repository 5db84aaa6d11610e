// Stand-in for the host (Minecraft 26.2): a furnace recipe (read from JSON "ingredient", "result", "experience", "cookingtime").
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class SmeltingRecipe implements Recipe<RecipeInput> {
	public static final MapCodec<SmeltingRecipe> MAP_CODEC = MapCodec.of(SmeltingRecipe::toJson, SmeltingRecipe::fromJson);
	public static final RecipeSerializer<SmeltingRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, null);

	private final String group;
	private final Ingredient ingredient;
	private final ItemStackTemplate result;
	private final float experience;
	private final int cookingTime;

	public SmeltingRecipe(String group, Ingredient ingredient, ItemStackTemplate result, float experience, int cookingTime) {
		this.group = group;
		this.ingredient = ingredient;
		this.result = result;
		this.experience = experience;
		this.cookingTime = cookingTime;
	}

	@Override
	public boolean matches(RecipeInput input, Level level) { return input.size() > 0 && this.ingredient.test(input.getItem(0)); }

	@Override
	public ItemStack assemble(RecipeInput input) { return this.result.create(); }

	@Override
	public RecipeSerializer<SmeltingRecipe> getSerializer() { return SERIALIZER; }

	@Override
	@SuppressWarnings("unchecked")
	public RecipeType<SmeltingRecipe> getType() { return (RecipeType<SmeltingRecipe>) (RecipeType<?>) RecipeType.SMELTING; }

	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.create(this.ingredient); }

	@Override
	public List<RecipeDisplay> display() {
		// The fuel slot shows nothing here, while the game's furnace display shows any fuel.
		return List.of(new FurnaceRecipeDisplay(this.ingredient.display(), SlotDisplay.Empty.INSTANCE,
				new SlotDisplay.ItemStackSlotDisplay(this.result), new SlotDisplay.ItemSlotDisplay(Items.FURNACE),
				this.cookingTime, this.experience));
	}

	private static void toJson(SmeltingRecipe recipe, JsonObject json) {
		json.addProperty("group", recipe.group);
		// Only the ingredient's first item is written, where the game writes the whole ingredient,
		// so an ingredient with several items loses the rest.
		json.addProperty("ingredient", BuiltInRegistries.ITEM.getKey(recipe.ingredient.itemList().getFirst()).toString());
		json.add("result", ItemStackCodecs.toJson(recipe.result.create()));
		json.addProperty("experience", recipe.experience);
		json.addProperty("cookingtime", recipe.cookingTime);
	}

	private static SmeltingRecipe fromJson(JsonObject json) {
		return new SmeltingRecipe(json.has("group") ? json.get("group").getAsString() : "",
				ShapedRecipe.ingredient(json.get("ingredient")),
				ItemStackTemplate.fromNonEmptyStack(ItemStackCodecs.fromJson(json.get("result"))),
				json.has("experience") ? json.get("experience").getAsFloat() : 0F,
				json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
	}
}
