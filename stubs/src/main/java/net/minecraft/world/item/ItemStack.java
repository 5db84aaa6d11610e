// Stand-in for the host (Minecraft 26.2): an item, a count and a map of data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack((Void) null);
	public static final Codec<ItemStack> CODEC = ItemStackCodecs.codec(false);
	public static final Codec<ItemStack> OPTIONAL_CODEC = ItemStackCodecs.codec(true);
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(ItemStackCodecs::write, ItemStackCodecs::read);
	/**
	 * Unlike Minecraft, whose STREAM_CODEC refuses an empty stack when decoding, this one is the
	 * optional codec itself and lets empty stacks through.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

	private final Item item;
	private int count;
	private final Map<DataComponentType<?>, Object> components;

	private ItemStack(Void ignored) {
		this.item = null;
		this.count = 0;
		this.components = new LinkedHashMap<>();
	}

	public ItemStack(ItemLike item) { this(item, 1); }

	public ItemStack(ItemLike item, int count) {
		this.item = item == null ? null : item.asItem();
		this.count = count;
		this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.components());
	}

	public ItemStack(Holder<Item> item) { this(item.value(), 1); }

	public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

	private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
		this.item = item;
		this.count = count;
		this.components = new LinkedHashMap<>(components);
	}

	public boolean isEmpty() { return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0; }

	public Item getItem() { return isEmpty() ? Items.AIR : this.item; }

	public int getCount() { return isEmpty() ? 0 : this.count; }

	public void setCount(int count) { if (this != EMPTY) this.count = count; }

	public void limitSize(int max) { if (!isEmpty() && this.count > max) setCount(max); }

	public void grow(int amount) { setCount(this.count + amount); }

	public void shrink(int amount) { grow(-amount); }

	public void consume(int amount, LivingEntity entity) {
		if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
	}

	public ItemStack split(int amount) {
		int taken = Math.min(amount, getCount());
		ItemStack result = copyWithCount(taken);
		shrink(taken);
		return result;
	}

	public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(this.item, this.count, this.components); }

	public ItemStack copyWithCount(int count) {
		if (isEmpty()) return EMPTY;
		ItemStack copy = copy();
		copy.setCount(count);
		return copy;
	}

	public ItemStack copyAndClear() {
		if (isEmpty()) return EMPTY;
		ItemStack copy = copy();
		setCount(0);
		return copy;
	}

	public ItemStack transmuteCopy(Item newItem, int count) {
		if (isEmpty()) return EMPTY;
		ItemStack result = new ItemStack(newItem, count);
		Map<DataComponentType<?>, Object> defaults = this.item.components();
		for (Map.Entry<DataComponentType<?>, Object> entry : this.components.entrySet())
			if (!Objects.equals(defaults.get(entry.getKey()), entry.getValue())) result.components.put(entry.getKey(), entry.getValue());
		for (DataComponentType<?> type : defaults.keySet())
			if (!this.components.containsKey(type)) result.components.remove(type);
		return result;
	}

	public boolean is(Item item) { return getItem() == item; }

	public Map<DataComponentType<?>, Object> getComponents() { return this.components; }

	@SuppressWarnings("unchecked")
	public <T> T get(DataComponentType<? extends T> type) { return (T) this.components.get(type); }

	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
		Object value = this.components.get(type);
		return value != null ? (T) value : defaultValue;
	}

	public boolean has(DataComponentType<?> type) { return this.components.containsKey(type); }

	@SuppressWarnings("unchecked")
	public <T> T set(DataComponentType<T> type, T value) {
		if (this == EMPTY) return null;
		return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
	}

	@SuppressWarnings("unchecked")
	public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) this.components.remove(type); }

	public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

	public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

	/**
	 * The unbreakable component is not checked here, though Minecraft treats an unbreakable stack
	 * as not damageable.
	 */
	public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }

	public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

	public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage())); }

	public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage()))); }

	public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

	/**
	 * Minecraft asks the item's tool component, but this stub guesses from the registry path: a
	 * name ending in _pickaxe, _axe, _shovel or _hoe counts as a tool, its tier comes from the
	 * name's prefix with wood as the fallback, and the block must not be in that tier's
	 * incorrect-for-drops tag. A diamond_pickaxe on a block outside incorrect_for_diamond_tool
	 * gives true, while a sword gives false for any block that needs a correct tool.
	 */
	public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
		if (!state.requiresCorrectToolForDrops()) return true;
		if (isEmpty()) return false;
		String path = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()).getPath();
		if (!path.matches(".*_(pickaxe|axe|shovel|hoe)")) return false;
		ToolMaterial material = path.startsWith("netherite_") ? ToolMaterial.NETHERITE : path.startsWith("diamond_") ? ToolMaterial.DIAMOND
				: path.startsWith("iron_") ? ToolMaterial.IRON : path.startsWith("golden_") ? ToolMaterial.GOLD
				: path.startsWith("stone_") ? ToolMaterial.STONE : ToolMaterial.WOOD;
		return !state.is(material.incorrectBlocksForDrops());
	}

	public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

	public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

	public void enchant(Holder<Enchantment> enchantment, int level) {
		ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
		mutable.upgrade(enchantment, level);
		set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
	}

	public Component getHoverName() {
		Component custom = get(DataComponents.CUSTOM_NAME);
		if (custom != null) return custom;
		Component itemName = get(DataComponents.ITEM_NAME);
		return itemName != null ? itemName : getItem().getName(this);
	}

	public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

	public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
		if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
		return a.getItem() == b.getItem() && a.components.equals(b.components);
	}

	public static boolean matches(ItemStack a, ItemStack b) {
		if (a == b) return true;
		return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
	}

	@Override
	public String toString() { return getCount() + " " + getItem(); }
}
