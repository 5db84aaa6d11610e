// Stand-in for the host (Minecraft 26.2): the bundle_contents component.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public record BundleContents(List<ItemStackTemplate> items) {
	public static final BundleContents EMPTY = new BundleContents(List.of());

	public BundleContents { items = List.copyOf(items); }

	public Stream<ItemStack> itemCopyStream() { return this.items.stream().map(ItemStackTemplate::create); }
}
