// Stand-in for the host (Minecraft 26.2): a recipe ingredient, any of a set of items.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
	private final List<Item> items;

	/**
	 * Any list is accepted here, even an empty one or one holding air; the game's ingredient
	 * throws for both.
	 */
	private Ingredient(List<Item> items) { this.items = List.copyOf(items); }

	public static Ingredient of(ItemLike item) { return new Ingredient(List.of(item.asItem())); }

	public static Ingredient of(Stream<? extends ItemLike> items) { return new Ingredient(items.map(ItemLike::asItem).toList()); }

	@Override
	public boolean test(ItemStack stack) { return this.items.contains(stack.getItem()); }

	public List<Item> itemList() { return this.items; }

	public SlotDisplay display() {
		return this.items.size() == 1 ? new SlotDisplay.ItemSlotDisplay(this.items.getFirst())
				: new SlotDisplay.Composite(this.items.stream().<SlotDisplay>map(SlotDisplay.ItemSlotDisplay::new).toList());
	}

	@Override public boolean equals(Object other) { return other instanceof Ingredient ingredient && this.items.equals(ingredient.items); }

	@Override public int hashCode() { return this.items.hashCode(); }

	@Override public String toString() { return "Ingredient" + this.items; }
}
