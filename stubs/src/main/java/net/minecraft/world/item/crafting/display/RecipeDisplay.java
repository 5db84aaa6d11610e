// Stand-in for the host (Minecraft 26.2): how a recipe is shown (result, station and inputs).
package net.minecraft.world.item.crafting.display;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;

public interface RecipeDisplay {
	SlotDisplay result();

	SlotDisplay craftingStation();

	/**
	 * Each display is tagged with a fixed number from 1 to 5, and any other type throws. The game
	 * instead picks the codec through the display type's registry entry, so these bytes do not
	 * follow its network format.
	 */
	static void write(RegistryFriendlyByteBuf buffer, RecipeDisplay display) {
		switch (display) {
			case ShapedCraftingRecipeDisplay shaped -> {
				buffer.writeVarInt(1);
				buffer.writeVarInt(shaped.width());
				buffer.writeVarInt(shaped.height());
				writeList(buffer, shaped.ingredients());
			}
			case ShapelessCraftingRecipeDisplay shapeless -> {
				buffer.writeVarInt(2);
				writeList(buffer, shapeless.ingredients());
			}
			case FurnaceRecipeDisplay furnace -> {
				buffer.writeVarInt(3);
				SlotDisplay.write(buffer, furnace.ingredient());
				SlotDisplay.write(buffer, furnace.fuel());
				buffer.writeVarInt(furnace.duration());
				buffer.writeFloat(furnace.experience());
			}
			case StonecutterRecipeDisplay stonecutter -> {
				buffer.writeVarInt(4);
				SlotDisplay.write(buffer, stonecutter.input());
			}
			case SmithingRecipeDisplay smithing -> {
				buffer.writeVarInt(5);
				SlotDisplay.write(buffer, smithing.template());
				SlotDisplay.write(buffer, smithing.base());
				SlotDisplay.write(buffer, smithing.addition());
			}
			default -> throw new IllegalArgumentException("Unknown recipe display " + display);
		}
		SlotDisplay.write(buffer, display.result());
		SlotDisplay.write(buffer, display.craftingStation());
	}

	static RecipeDisplay read(RegistryFriendlyByteBuf buffer) {
		int kind = buffer.readVarInt();
		switch (kind) {
			case 1 -> {
				int width = buffer.readVarInt();
				int height = buffer.readVarInt();
				List<SlotDisplay> ingredients = readList(buffer);
				return new ShapedCraftingRecipeDisplay(width, height, ingredients, SlotDisplay.read(buffer), SlotDisplay.read(buffer));
			}
			case 2 -> {
				List<SlotDisplay> ingredients = readList(buffer);
				return new ShapelessCraftingRecipeDisplay(ingredients, SlotDisplay.read(buffer), SlotDisplay.read(buffer));
			}
			case 3 -> {
				SlotDisplay ingredient = SlotDisplay.read(buffer);
				SlotDisplay fuel = SlotDisplay.read(buffer);
				int duration = buffer.readVarInt();
				float experience = buffer.readFloat();
				return new FurnaceRecipeDisplay(ingredient, fuel, SlotDisplay.read(buffer), SlotDisplay.read(buffer), duration, experience);
			}
			case 4 -> {
				SlotDisplay input = SlotDisplay.read(buffer);
				return new StonecutterRecipeDisplay(input, SlotDisplay.read(buffer), SlotDisplay.read(buffer));
			}
			case 5 -> {
				SlotDisplay template = SlotDisplay.read(buffer);
				SlotDisplay base = SlotDisplay.read(buffer);
				SlotDisplay addition = SlotDisplay.read(buffer);
				return new SmithingRecipeDisplay(template, base, addition, SlotDisplay.read(buffer), SlotDisplay.read(buffer));
			}
			default -> throw new IllegalArgumentException("Unknown recipe display kind " + kind);
		}
	}

	private static void writeList(RegistryFriendlyByteBuf buffer, List<SlotDisplay> displays) {
		buffer.writeVarInt(displays.size());
		for (SlotDisplay display : displays) SlotDisplay.write(buffer, display);
	}

	private static List<SlotDisplay> readList(RegistryFriendlyByteBuf buffer) {
		int size = buffer.readVarInt();
		List<SlotDisplay> displays = new ArrayList<>(size);
		for (int i = 0; i < size; i++) displays.add(SlotDisplay.read(buffer));
		return displays;
	}
}
