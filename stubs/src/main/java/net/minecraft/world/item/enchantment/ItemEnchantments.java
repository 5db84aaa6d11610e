// Stand-in for the host (Minecraft 26.2): the enchantments component, enchantment holders to levels.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
	public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

	private final Map<Holder<Enchantment>, Integer> enchantments;

	private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) { this.enchantments = enchantments; }

	public Set<Holder<Enchantment>> keySet() { return this.enchantments.keySet(); }

	public boolean isEmpty() { return this.enchantments.isEmpty(); }

	@Override public boolean equals(Object other) { return other instanceof ItemEnchantments e && this.enchantments.equals(e.enchantments); }

	@Override public int hashCode() { return this.enchantments.hashCode(); }

	@Override public String toString() { return "ItemEnchantments" + this.enchantments; }

	public static class Mutable {
		private final Map<Holder<Enchantment>, Integer> enchantments;

		public Mutable(ItemEnchantments enchantments) { this.enchantments = new LinkedHashMap<>(enchantments.enchantments); }

		public void upgrade(Holder<Enchantment> enchantment, int level) {
			if (level > 0) this.enchantments.merge(enchantment, Math.min(level, 255), Integer::max);
		}

		public void removeIf(Predicate<Holder<Enchantment>> predicate) { this.enchantments.keySet().removeIf(predicate); }

		public ItemEnchantments toImmutable() { return this.enchantments.isEmpty() ? EMPTY : new ItemEnchantments(Map.copyOf(this.enchantments)); }
	}
}
