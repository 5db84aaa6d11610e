// Stand-in for the host (Minecraft 26.2): the item data component types used.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
	public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
	public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
	public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
	public static final DataComponentType<Integer> DAMAGE = register("damage");
	public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost");
	public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
	public static final DataComponentType<Component> ITEM_NAME = register("item_name");
	public static final DataComponentType<ItemLore> LORE = register("lore");
	public static final DataComponentType<Rarity> RARITY = register("rarity");
	public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
	public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
	public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
	public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data");
	public static final DataComponentType<TooltipDisplay> TOOLTIP_DISPLAY = register("tooltip_display");
	/**
	 * CONSUMABLE, DEATH_PROTECTION and CONTAINER_LOOT carry plain Object values here, while
	 * Minecraft types each of them with its own component class.
	 */
	public static final DataComponentType<Object> CONSUMABLE = register("consumable");
	public static final DataComponentType<Weapon> WEAPON = register("weapon");
	public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable");
	public static final DataComponentType<Object> DEATH_PROTECTION = register("death_protection");
	public static final DataComponentType<BlocksAttacks> BLOCKS_ATTACKS = register("blocks_attacks");
	public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");
	public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents");
	public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks");
	public static final DataComponentType<ResolvableProfile> PROFILE = register("profile");
	public static final DataComponentType<ItemContainerContents> CONTAINER = register("container");
	public static final DataComponentType<Object> CONTAINER_LOOT = register("container_loot");
	public static final DataComponentType<Holder<SoundEvent>> BREAK_SOUND = register("break_sound");

	private DataComponents() {}

	/**
	 * Builds each type from its identifier alone, with no codecs, where Minecraft attaches codecs
	 * through a builder.
	 */
	private static <T> DataComponentType<T> register(String name) {
		Identifier id = Identifier.withDefaultNamespace(name);
		return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, id, new DataComponentType<T>(id));
	}
}
