// Stand-in for the host (Minecraft 26.2): a crafting recipe whose ingredients may lie anywhere in the grid.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
	public static final MapCodec<ShapelessRecipe> MAP_CODEC = MapCodec.of(ShapelessRecipe::toJson, ShapelessRecipe::fromJson);
	public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.of(ShapelessRecipe::write, ShapelessRecipe::read);
	public static final RecipeSerializer<ShapelessRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, STREAM_CODEC);

	private final String group;
	private final CraftingBookCategory category;
	private final ItemStackTemplate result;
	private final List<Ingredient> ingredients;

	public ShapelessRecipe(String group, CraftingBookCategory category, ItemStackTemplate result, List<Ingredient> ingredients) {
		this.group = group;
		this.category = category;
		this.result = result;
		this.ingredients = List.copyOf(ingredients);
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		if (input.ingredientCount() != this.ingredients.size()) return false;
		List<ItemStack> stacks = new ArrayList<>();
		for (ItemStack stack : input.items()) if (!stack.isEmpty()) stacks.add(stack);
		return assign(stacks, 0, new boolean[stacks.size()]);
	}

	private boolean assign(List<ItemStack> stacks, int ingredientIndex, boolean[] used) {
		if (ingredientIndex == this.ingredients.size()) return true;
		Ingredient ingredient = this.ingredients.get(ingredientIndex);
		for (int i = 0; i < stacks.size(); i++) {
			if (used[i] || !ingredient.test(stacks.get(i))) continue;
			used[i] = true;
			if (assign(stacks, ingredientIndex + 1, used)) return true;
			used[i] = false;
		}
		return false;
	}

	@Override
	public ItemStack assemble(CraftingInput input) { return this.result.create(); }

	@Override
	public RecipeSerializer<ShapelessRecipe> getSerializer() { return SERIALIZER; }

	@Override
	public CraftingBookCategory category() { return this.category; }

	@Override
	public String group() { return this.group; }

	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.create(this.ingredients); }

	@Override
	public List<RecipeDisplay> display() {
		return List.of(new ShapelessCraftingRecipeDisplay(
				this.ingredients.stream().map(Ingredient::display).toList(),
				new SlotDisplay.ItemStackSlotDisplay(this.result),
				new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
	}

	private static void toJson(ShapelessRecipe recipe, JsonObject json) {
		json.addProperty("group", recipe.group);
		json.addProperty("category", recipe.category.getSerializedName());
		JsonArray ingredients = new JsonArray();
		for (Ingredient ingredient : recipe.ingredients) ingredients.add(ShapedRecipe.json(ingredient));
		json.add("ingredients", ingredients);
		json.add("result", ItemStackCodecs.toJson(recipe.result.create()));
	}

	private static ShapelessRecipe fromJson(JsonObject json) {
		String group = json.has("group") ? json.get("group").getAsString() : "";
		CraftingBookCategory category = CraftingBookCategory.byName(json.has("category") ? json.get("category").getAsString() : "misc");
		List<Ingredient> ingredients = new ArrayList<>();
		// Nothing checks the ingredient count here, while the game rejects a shapeless recipe with
		// no ingredients or more than nine.
		for (JsonElement element : json.getAsJsonArray("ingredients")) ingredients.add(ShapedRecipe.ingredient(element));
		ItemStack result = ItemStackCodecs.fromJson(json.get("result"));
		return new ShapelessRecipe(group, category, ItemStackTemplate.fromNonEmptyStack(result), ingredients);
	}

	private static Item item(String id) {
		return ShapedRecipe.item(id);
	}

	private static void write(RegistryFriendlyByteBuf buffer, ShapelessRecipe recipe) {
		buffer.writeUtf(recipe.group);
		buffer.writeEnum(recipe.category);
		ItemStack.STREAM_CODEC.encode(buffer, recipe.result.create());
		buffer.writeVarInt(recipe.ingredients.size());
		for (Ingredient ingredient : recipe.ingredients) {
			buffer.writeVarInt(ingredient.itemList().size());
			for (Item item : ingredient.itemList()) buffer.writeUtf(BuiltInRegistries.ITEM.getKey(item).toString());
		}
	}

	private static ShapelessRecipe read(RegistryFriendlyByteBuf buffer) {
		String group = buffer.readUtf();
		CraftingBookCategory category = buffer.readEnum(CraftingBookCategory.class);
		ItemStack result = ItemStack.STREAM_CODEC.decode(buffer);
		int count = buffer.readVarInt();
		List<Ingredient> ingredients = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int options = buffer.readVarInt();
			List<Item> items = new ArrayList<>();
			for (int j = 0; j < options; j++) items.add(item(buffer.readUtf()));
			ingredients.add(Ingredient.of(items.stream()));
		}
		return new ShapelessRecipe(group, category, ItemStackTemplate.fromNonEmptyStack(result), ingredients);
	}
}
