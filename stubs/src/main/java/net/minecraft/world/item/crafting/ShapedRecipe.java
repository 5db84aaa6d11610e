// Stand-in for the host (Minecraft 26.2): a crafting recipe with a pattern (read from JSON "pattern" + "key").
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
	public static final MapCodec<ShapedRecipe> MAP_CODEC = MapCodec.of(ShapedRecipe::toJson, ShapedRecipe::fromJson);
	/**
	 * The stream codec is null here, where the game's serializer has one for sending the recipe
	 * over the network.
	 */
	public static final RecipeSerializer<ShapedRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, null);

	private final String group;
	private final CraftingBookCategory category;
	private final int width;
	private final int height;
	/** width * height cells, row by row; null where the pattern has a space. */
	private final List<Ingredient> cells;
	private final ItemStackTemplate result;

	public ShapedRecipe(String group, CraftingBookCategory category, int width, int height, List<Ingredient> cells, ItemStackTemplate result) {
		this.group = group;
		this.category = category;
		this.width = width;
		this.height = height;
		this.cells = new ArrayList<>(cells);
		this.result = result;
	}

	public int getWidth() { return this.width; }

	public int getHeight() { return this.height; }

	@Override
	public boolean matches(CraftingInput input, Level level) {
		// The game compares a trimmed input with the pattern at equal size; here the pattern is
		// slid over each offset of the untrimmed grid, plain and mirrored.
		for (int dx = 0; dx + this.width <= input.width(); dx++)
			for (int dy = 0; dy + this.height <= input.height(); dy++)
				if (matchesAt(input, dx, dy, false) || matchesAt(input, dx, dy, true)) return true;
		return false;
	}

	private boolean matchesAt(CraftingInput input, int dx, int dy, boolean mirrored) {
		for (int x = 0; x < input.width(); x++) {
			for (int y = 0; y < input.height(); y++) {
				int px = x - dx, py = y - dy;
				Ingredient cell = null;
				if (px >= 0 && py >= 0 && px < this.width && py < this.height)
					cell = this.cells.get((mirrored ? this.width - 1 - px : px) + py * this.width);
				ItemStack stack = input.getItem(x, y);
				if (cell == null ? !stack.isEmpty() : !cell.test(stack)) return false;
			}
		}
		return true;
	}

	@Override
	public ItemStack assemble(CraftingInput input) { return this.result.create(); }

	@Override
	public RecipeSerializer<ShapedRecipe> getSerializer() { return SERIALIZER; }

	@Override
	public CraftingBookCategory category() { return this.category; }

	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.create(this.cells.stream().filter(cell -> cell != null).toList()); }

	@Override
	public List<RecipeDisplay> display() {
		return List.of(new ShapedCraftingRecipeDisplay(this.width, this.height,
				this.cells.stream().map(cell -> cell == null ? SlotDisplay.Empty.INSTANCE : cell.display()).toList(),
				new SlotDisplay.ItemStackSlotDisplay(this.result),
				new SlotDisplay.ItemSlotDisplay(Items.CRAFTING_TABLE)));
	}

	private static void toJson(ShapedRecipe recipe, JsonObject json) {
		json.addProperty("group", recipe.group);
		json.addProperty("category", recipe.category.getSerializedName());
		Map<Ingredient, Character> symbols = new LinkedHashMap<>();
		JsonArray pattern = new JsonArray();
		JsonObject key = new JsonObject();
		for (int y = 0; y < recipe.height; y++) {
			StringBuilder row = new StringBuilder();
			for (int x = 0; x < recipe.width; x++) {
				Ingredient cell = recipe.cells.get(x + y * recipe.width);
				if (cell == null) { row.append(' '); continue; }
				// Symbols are handed out from 'A' by first appearance, with equal ingredients
				// sharing one; the game writes back the key and pattern it read.
				char symbol = symbols.computeIfAbsent(cell, ignored -> (char) ('A' + symbols.size()));
				if (!key.has(String.valueOf(symbol))) key.add(String.valueOf(symbol), json(cell));
				row.append(symbol);
			}
			pattern.add(row.toString());
		}
		json.add("pattern", pattern);
		json.add("key", key);
		json.add("result", ItemStackCodecs.toJson(recipe.result.create()));
	}

	private static ShapedRecipe fromJson(JsonObject json) {
		// No "show_notification" is read; the game reads it with a default of true, while this
		// stub always reports true.
		String group = json.has("group") ? json.get("group").getAsString() : "";
		CraftingBookCategory category = CraftingBookCategory.byName(json.has("category") ? json.get("category").getAsString() : "misc");
		Map<Character, Ingredient> key = new LinkedHashMap<>();
		for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("key").entrySet()) {
			if (entry.getKey().length() != 1 || entry.getKey().equals(" ")) throw new IllegalArgumentException("Invalid key symbol: '" + entry.getKey() + "'");
			key.put(entry.getKey().charAt(0), ingredient(entry.getValue()));
		}
		// Key symbols that the pattern never uses are accepted here; the game rejects them.
		List<String> rows = new ArrayList<>();
		for (JsonElement row : json.getAsJsonArray("pattern")) rows.add(row.getAsString());
		if (rows.isEmpty() || rows.size() > 3) throw new IllegalArgumentException("Pattern must have 1 to 3 rows");
		int width = rows.getFirst().length();
		List<Ingredient> cells = new ArrayList<>();
		for (String row : rows) {
			if (row.length() != width || width > 3) throw new IllegalArgumentException("Pattern rows must be equal and at most 3 wide");
			for (char symbol : row.toCharArray()) {
				if (symbol == ' ') { cells.add(null); continue; }
				Ingredient ingredient = key.get(symbol);
				if (ingredient == null) throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
				cells.add(ingredient);
			}
		}
		// Rows and columns made only of spaces stay in the pattern, unlike the game, which trims
		// them off its edges.
		ItemStack result = ItemStackCodecs.fromJson(json.get("result"));
		return new ShapedRecipe(group, category, width, rows.size(), cells, ItemStackTemplate.fromNonEmptyStack(result));
	}

	/** An ingredient is an item id or a list of item ids (tags, "#...", are not held by the stand-in). */
	static Ingredient ingredient(JsonElement element) {
		List<Item> options = new ArrayList<>();
		if (element.isJsonArray()) for (JsonElement option : element.getAsJsonArray()) options.add(item(option.getAsString()));
		else options.add(item(element.getAsString()));
		return Ingredient.of(options.stream());
	}

	/** The other way: an item id, or a list of them. */
	static JsonElement json(Ingredient ingredient) {
		JsonArray options = new JsonArray();
		for (Item item : ingredient.itemList()) options.add(BuiltInRegistries.ITEM.getKey(item).toString());
		return options.size() == 1 ? options.get(0) : options;
	}

	static Item item(String id) {
		Identifier identifier = Identifier.tryParse(id);
		if (identifier == null || !BuiltInRegistries.ITEM.containsKey(identifier)) throw new IllegalArgumentException("Unknown item: " + id);
		return BuiltInRegistries.ITEM.getValue(identifier);
	}
}
