// Stand-in for the host (Minecraft 26.2): Fabric API the stacks a creative tab shows, open to changes.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FabricCreativeModeTabOutput {
	private final List<ItemStack> displayStacks;
	private final List<ItemStack> searchTabStacks;
	public FabricCreativeModeTabOutput(List<ItemStack> displayStacks, List<ItemStack> searchTabStacks) { this.displayStacks = displayStacks; this.searchTabStacks = searchTabStacks; }
	public FabricCreativeModeTabOutput() { this(new ArrayList<>(), new ArrayList<>()); }
	public List<ItemStack> getDisplayStacks() { return displayStacks; }
	public List<ItemStack> getSearchTabStacks() { return searchTabStacks; }
	public void accept(ItemStack stack) { displayStacks.add(stack); searchTabStacks.add(stack); }
	public void accept(Item item) { accept(new ItemStack(item)); }
}
