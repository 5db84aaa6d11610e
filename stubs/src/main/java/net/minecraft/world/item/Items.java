// Stand-in for the host (Minecraft 26.2): the vanilla items the mod refers to, as plain items (block items where a block of that name exists).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
	public static final Item AIR = register("air", new Item.Properties());
	public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
	public static final Item ANCIENT_DEBRIS = register("ancient_debris", new Item.Properties());
	public static final Item ANVIL = register("anvil", new Item.Properties());
	public static final Item ARMOR_STAND = register("armor_stand", new Item.Properties().stacksTo(16));
	public static final Item ARROW = register("arrow", new Item.Properties());
	public static final Item BARRIER = register("barrier", new Item.Properties());
	public static final Item BEACON = register("beacon", new Item.Properties());
	public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
	public static final Item BLAZE_ROD = register("blaze_rod", new Item.Properties());
	public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
	public static final Item BOOK = register("book", new Item.Properties());
	public static final Item BOW = register("bow", new Item.Properties().durability(384));
	public static final Item BREEZE_ROD = register("breeze_rod", new Item.Properties());
	public static final Item BRICKS = register("bricks", new Item.Properties());
	public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
	public static final Item CAMPFIRE = register("campfire", new Item.Properties());
	public static final Item CHARCOAL = register("charcoal", new Item.Properties());
	public static final Item CHEST = register("chest", new Item.Properties());
	public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item.Properties());
	public static final Item CLOCK = register("clock", new Item.Properties());
	public static final Item COAL = register("coal", new Item.Properties());
	public static final Item COAL_BLOCK = register("coal_block", new Item.Properties());
	public static final Item COBWEB = register("cobweb", new Item.Properties());
	public static final Item COMPASS = register("compass", new Item.Properties());
	public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties());
	public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
	public static final Item COPPER_SPEAR = register("copper_spear", new Item.Properties().durability(190));
	public static final Item CRAFTING_TABLE = register("crafting_table", new Item.Properties());
	public static final Item CROSSBOW = register("crossbow", new Item.Properties().durability(465));
	public static final Item DIAMOND = register("diamond", new Item.Properties());
	/**
	 * Tools, weapons and armour get only a durability here, whereas Minecraft also gives them
	 * tool, weapon or armour components, so mining speed and attack damage are absent.
	 */
	public static final Item DIAMOND_AXE = register("diamond_axe", new Item.Properties().durability(1561));
	public static final Item DIAMOND_BLOCK = register("diamond_block", new Item.Properties());
	public static final Item DIAMOND_BOOTS = register("diamond_boots", new Item.Properties().durability(429));
	public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new Item.Properties().durability(528));
	public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item.Properties().durability(363));
	public static final Item DIAMOND_HOE = register("diamond_hoe", new Item.Properties().durability(1561));
	public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor", new Item.Properties().stacksTo(1));
	public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", new Item.Properties().durability(495));
	public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item.Properties().durability(1561));
	public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item.Properties().durability(1561));
	public static final Item DIAMOND_SPEAR = register("diamond_spear", new Item.Properties().durability(1561));
	public static final Item DIAMOND_SWORD = register("diamond_sword", new Item.Properties().durability(1561));
	public static final Item DRAGON_HEAD = register("dragon_head", new Item.Properties());
	public static final Item DRIED_KELP_BLOCK = register("dried_kelp_block", new Item.Properties());
	public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432));
	public static final Item EMERALD = register("emerald", new Item.Properties());
	public static final Item EMERALD_BLOCK = register("emerald_block", new Item.Properties());
	public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item.Properties());
	public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
	public static final Item ENDER_PEARL = register("ender_pearl", new Item.Properties().stacksTo(16));
	public static final Item END_CRYSTAL = register("end_crystal", new Item.Properties());
	public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item.Properties());
	public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item.Properties());
	public static final Item FIRE_CHARGE = register("fire_charge", new Item.Properties());
	public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item.Properties().durability(64));
	public static final Item FURNACE = register("furnace", new Item.Properties());
	public static final Item GHAST_TEAR = register("ghast_tear", new Item.Properties());
	public static final Item GLASS_PANE = register("glass_pane", new Item.Properties());
	public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
	public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
	public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties());
	public static final Item GOLDEN_SPEAR = register("golden_spear", new Item.Properties().durability(32));
	public static final Item GOLD_BLOCK = register("gold_block", new Item.Properties());
	public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
	public static final Item GUNPOWDER = register("gunpowder", new Item.Properties());
	public static final Item HEAVY_CORE = register("heavy_core", new Item.Properties());
	public static final Item IRON_BLOCK = register("iron_block", new Item.Properties());
	public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
	public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item.Properties().durability(250));
	public static final Item IRON_SPEAR = register("iron_spear", new Item.Properties().durability(250));
	public static final Item LAPIS_BLOCK = register("lapis_block", new Item.Properties());
	public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
	public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1));
	public static final Item MACE = register("mace", new Item.Properties().durability(500));
	public static final Item MAP = register("map", new Item.Properties());
	public static final Item NAME_TAG = register("name_tag", new Item.Properties());
	public static final Item NETHERITE_BOOTS = register("netherite_boots", new Item.Properties().durability(481));
	public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new Item.Properties().durability(592));
	public static final Item NETHERITE_HELMET = register("netherite_helmet", new Item.Properties().durability(407));
	public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
	public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", new Item.Properties().durability(555));
	public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item.Properties());
	public static final Item NETHERITE_SPEAR = register("netherite_spear", new Item.Properties().durability(2031));
	public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
	public static final Item OMINOUS_TRIAL_KEY = register("ominous_trial_key", new Item.Properties());
	public static final Item PLAYER_HEAD = register("player_head", new Item.Properties());
	public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
	public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new Item.Properties().stacksTo(1));
	public static final Item QUARTZ = register("quartz", new Item.Properties());
	public static final Item RAW_COPPER = register("raw_copper", new Item.Properties());
	public static final Item RAW_COPPER_BLOCK = register("raw_copper_block", new Item.Properties());
	public static final Item RAW_GOLD = register("raw_gold", new Item.Properties());
	public static final Item RAW_IRON = register("raw_iron", new Item.Properties());
	public static final Item REDSTONE = register("redstone", new Item.Properties());
	public static final Item REDSTONE_BLOCK = register("redstone_block", new Item.Properties());
	public static final Item RESPAWN_ANCHOR = register("respawn_anchor", new Item.Properties());
	public static final Item SHIELD = register("shield", new Item.Properties().durability(336));
	public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
	public static final Item SMITHING_TABLE = register("smithing_table", new Item.Properties());
	public static final Item STONE_SPEAR = register("stone_spear", new Item.Properties().durability(131));
	public static final Item TNT_MINECART = register("tnt_minecart", new Item.Properties().stacksTo(1));
	public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
	public static final Item VILLAGER_SPAWN_EGG = register("villager_spawn_egg", new Item.Properties());
	public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
	public static final Item WIND_CHARGE = register("wind_charge", new Item.Properties());
	public static final Item WOODEN_SPEAR = register("wooden_spear", new Item.Properties().durability(59));
	public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new Item.Properties());

	static {
		// every vanilla block without an item of its name gets a BlockItem (so Block.asItem() and placing work)
		for (Identifier id : java.util.List.copyOf(BuiltInRegistries.BLOCK.keySet())) {
			if (!"minecraft".equals(id.getNamespace()) || BuiltInRegistries.ITEM.containsKey(id)) continue;
			ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
			// Vanilla blocks that have no item in Minecraft, such as water or fire, also get a
			// BlockItem here.
			Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(BuiltInRegistries.BLOCK.getValue(id), new Item.Properties().setId(key)));
		}
	}

	private Items() {}

	private static Item register(String name, Item.Properties properties) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
		Identifier id = key.identifier();
		// an item named like a vanilla block places that block (touching Blocks.AIR makes sure the blocks exist first)
		if (net.minecraft.world.level.block.Blocks.AIR != null && !"air".equals(name) && BuiltInRegistries.BLOCK.containsKey(id))
			return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(BuiltInRegistries.BLOCK.getValue(id), properties.setId(key)));
		return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
	}
}
