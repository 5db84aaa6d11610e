// Stand-in for the host (Minecraft 26.2): an item type with its default data components and behaviour hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
	public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
	public static final int DEFAULT_MAX_STACK_SIZE = 64;

	private final Map<DataComponentType<?>, Object> components;
	private final Item craftingRemainingItem;
	private final ResourceKey<Item> id;
	private final String descriptionId;
	private final boolean fireResistant;
	private final EntityType<?> spawnEggType;

	public Item(Properties properties) {
		this.components = new LinkedHashMap<>(properties.components);
		this.craftingRemainingItem = properties.craftingRemainingItem;
		this.id = properties.id;
		this.descriptionId = properties.descriptionId(this);
		this.fireResistant = properties.fireResistant;
		this.spawnEggType = properties.spawnEggType;
	}

	/**
	 * The game returns air when BY_BLOCK has no entry; this stub first looks up an item registered
	 * under the block's identifier.
	 */
	public static Item byBlock(Block block) {
		Item item = BY_BLOCK.get(block);
		if (item != null) return item;
		Identifier key = BuiltInRegistries.BLOCK.getKey(block);
		if (key != null) {
			Item byName = BuiltInRegistries.ITEM.getValue(key);
			if (byName != null) return byName;
		}
		return Items.AIR;
	}

	@Override
	public Item asItem() { return this; }

	public Map<DataComponentType<?>, Object> components() { return this.components; }

	@SuppressWarnings("unchecked")
	public <T> T getDefault(DataComponentType<? extends T> type) { return (T) this.components.get(type); }

	public int getDefaultMaxStackSize() {
		Object size = this.components.get(DataComponents.MAX_STACK_SIZE);
		return size instanceof Integer value ? value : DEFAULT_MAX_STACK_SIZE;
	}

	public Item getCraftingRemainder() { return this.craftingRemainingItem; }

	public Component getName() { return Component.translatable(this.descriptionId); }

	public Component getName(ItemStack stack) { return getName(); }

	/** As the game's: an item that blocks attacks (a shield) starts being used (raised); anything else passes. */
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// The game also starts eating consumables and swaps swappable equipment here; this stub
		// handles only attack blockers.
		if (player.getItemInHand(hand).has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS)) { player.startUsingItem(hand); return InteractionResult.CONSUME; }
		return InteractionResult.PASS;
	}

	public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {}

	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingUseDuration) { return false; }

	public boolean useOnRelease(ItemStack stack) { return false; }

	public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

	public int getUseDuration(ItemStack stack, LivingEntity entity) { return stack.has(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS) ? 72000 : 0; }

	public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, EquipmentSlot slot) {}

	public void onCraftedBy(ItemStack stack, Player player) {}

	public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {}

	public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

	public int getBarWidth(ItemStack stack) {
		int max = stack.getMaxDamage();
		return max <= 0 ? 13 : Math.clamp(Math.round(13.0F - stack.getDamageValue() * 13.0F / max), 0, 13);
	}

	/**
	 * The game uses an HSV hue of ratio/3, giving bright yellow at half damage; this linear mix
	 * gives 127 red, 127 green.
	 */
	public int getBarColor(ItemStack stack) {
		int max = stack.getMaxDamage();
		float ratio = max <= 0 ? 1.0F : Math.max(0.0F, (max - (float) stack.getDamageValue()) / max);
		int red = (int) (255 * (1.0F - ratio));
		int green = (int) (255 * ratio);
		return red << 16 | green << 8;
	}

	public boolean canFitInsideContainerItems() { return true; }

	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip, TooltipFlag flag) {}

	@Override
	public String toString() {
		Identifier key = BuiltInRegistries.ITEM.getKey(this);
		return key != null ? key.toString() : this.id != null ? this.id.identifier().toString() : super.toString();
	}

	public interface TooltipContext {
		TooltipContext EMPTY = new TooltipContext() {};

		default Level level() { return null; }
	}

	public static class Properties {
		private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
		private Item craftingRemainingItem;
		private ResourceKey<Item> id;
		private String descriptionPrefix;
		private boolean fireResistant;
		private EntityType<?> spawnEggType;

		public Properties() {
			this.components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
			this.components.put(DataComponents.RARITY, Rarity.COMMON);
		}

		public <T> Properties component(DataComponentType<T> type, T value) {
			if (value == null) this.components.remove(type);
			else this.components.put(type, value);
			return this;
		}

		public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

		public Properties durability(int maxDamage) {
			component(DataComponents.MAX_DAMAGE, maxDamage);
			component(DataComponents.MAX_STACK_SIZE, 1);
			return component(DataComponents.DAMAGE, 0);
		}

		public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

		/**
		 * The game adds a fire damage-resistance component; this stub only stores a flag.
		 */
		public Properties fireResistant() { this.fireResistant = true; return this; }

		public Properties craftRemainder(Item item) { this.craftingRemainingItem = item; return this; }

		public Properties spawnEgg(EntityType<?> type) { this.spawnEggType = type; return this; }

		/**
		 * The game stores the value as an enchantable component; this stub ignores it.
		 */
		public Properties enchantable(int value) { return this; }

		public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }

		public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
			// The game also applies the material's repair and enchantability components; this sets
			// only durability and attack modifiers.
			durability(material.durability());
			return component(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.weapon(material.attackDamageBonus() + attackDamage, attackSpeed));
		}

		public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
			durability(type.getDurability(material.durability()));
			component(DataComponents.ATTRIBUTE_MODIFIERS, material.createAttributes(type));
			return component(DataComponents.EQUIPPABLE, net.minecraft.world.item.equipment.Equippable.builder(type.getSlot()).setEquipSound(material.equipSound()).setAsset(material.assetId()).build());
		}

		String descriptionId(Item item) {
			// The game throws when no id was set; this stub falls back to a fixed key.
			if (this.id == null) return "item.unregistered";
			Identifier key = this.id.identifier();
			String prefix = this.descriptionPrefix != null ? this.descriptionPrefix : item instanceof BlockItem ? "block" : "item";
			return prefix + "." + key.getNamespace() + "." + key.getPath().replace('/', '.');
		}
	}
}
