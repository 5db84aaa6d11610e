// Stand-in for the host (Minecraft 26.2): a smithing recipe (read from JSON "template", "base", "addition", "result")
// that turns the base into the result item, keeping the base's own components and applying the result's.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackCodecs;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.item.crafting.display.SmithingRecipeDisplay;
import net.minecraft.world.level.Level;

public class SmithingTransformRecipe implements Recipe<SmithingRecipeInput> {
	public static final MapCodec<SmithingTransformRecipe> MAP_CODEC = MapCodec.of(SmithingTransformRecipe::toJson, SmithingTransformRecipe::fromJson);
	/**
	 * The stream codec is null in this stub, unlike the game, whose smithing transform serializer
	 * carries a working network codec beside its map codec.
	 */
	public static final RecipeSerializer<SmithingTransformRecipe> SERIALIZER = new RecipeSerializer<>(MAP_CODEC, null);

	private final Ingredient template;
	private final Ingredient base;
	private final Ingredient addition;
	private final ItemStackTemplate result;

	public SmithingTransformRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStackTemplate result) {
		this.template = template;
		this.base = base;
		this.addition = addition;
		this.result = result;
	}

	@Override
	public boolean matches(SmithingRecipeInput input, Level level) {
		return this.template.test(input.template()) && this.base.test(input.base()) && this.addition.test(input.addition());
	}

	/** The base's components that differ from its item's defaults, then those the result sets over its item's defaults. */
	@Override
	public ItemStack assemble(SmithingRecipeInput input) {
		ItemStack stack = input.base().transmuteCopy(this.result.item(), this.result.count());
		Map<DataComponentType<?>, Object> defaults = this.result.item().components();
		this.result.components().forEach((type, value) -> {
			if (!Objects.equals(defaults.get(type), value)) stack.getComponents().put(type, value);
		});
		return stack;
	}

	@Override
	public RecipeSerializer<SmithingTransformRecipe> getSerializer() { return SERIALIZER; }

	@Override
	public RecipeType<SmithingTransformRecipe> getType() { return RecipeType.SMITHING; }

	@Override
	public PlacementInfo placementInfo() { return PlacementInfo.create(List.of(this.template, this.base, this.addition)); }

	@Override
	public List<RecipeDisplay> display() {
		return List.of(new SmithingRecipeDisplay(this.template.display(), this.base.display(), this.addition.display(),
				new SlotDisplay.ItemStackSlotDisplay(this.result), new SlotDisplay.ItemSlotDisplay(Items.SMITHING_TABLE)));
	}

	private static void toJson(SmithingTransformRecipe recipe, JsonObject json) {
		json.add("template", ShapedRecipe.json(recipe.template));
		json.add("base", ShapedRecipe.json(recipe.base));
		json.add("addition", ShapedRecipe.json(recipe.addition));
		json.add("result", ItemStackCodecs.toJson(recipe.result.create()));
	}

	private static SmithingTransformRecipe fromJson(JsonObject json) {
		return new SmithingTransformRecipe(ShapedRecipe.ingredient(json.get("template")), ShapedRecipe.ingredient(json.get("base")),
				ShapedRecipe.ingredient(json.get("addition")), ItemStackTemplate.fromNonEmptyStack(ItemStackCodecs.fromJson(json.get("result"))));
	}
}
