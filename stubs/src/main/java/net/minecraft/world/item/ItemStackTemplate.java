// Stand-in for the host (Minecraft 26.2): an immutable description of a stack (item, count, components).
package net.minecraft.world.item;

import java.util.Map;

public record ItemStackTemplate(Item item, int count, Map<net.minecraft.core.component.DataComponentType<?>, Object> components) {
	public ItemStackTemplate {
		components = Map.copyOf(components);
	}

	public ItemStackTemplate(Item item) { this(item, 1, item.components()); }

	public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
		if (stack.isEmpty()) throw new IllegalArgumentException("Stack must not be empty");
		return fromStack(stack);
	}

	public static ItemStackTemplate fromStack(ItemStack stack) { return new ItemStackTemplate(stack.getItem(), stack.getCount(), stack.getComponents()); }

	public ItemStack create() {
		ItemStack stack = new ItemStack(this.item, this.count);
		stack.getComponents().clear();
		stack.getComponents().putAll(this.components);
		return stack;
	}
}
