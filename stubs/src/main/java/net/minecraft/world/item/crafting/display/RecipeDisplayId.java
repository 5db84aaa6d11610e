// Stand-in for the host (Minecraft 26.2): the network id of a recipe display.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {
}
