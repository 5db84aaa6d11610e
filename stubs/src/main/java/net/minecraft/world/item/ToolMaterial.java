// Stand-in for the host (Minecraft 26.2): the numbers behind a tier of tools.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus, int enchantmentValue, TagKey<Item> repairItems) {
	public static final ToolMaterial WOOD = new ToolMaterial(blockTag("incorrect_for_wooden_tool"), 59, 2.0F, 0.0F, 15, repairTag("wooden_tool_materials"));
	public static final ToolMaterial STONE = new ToolMaterial(blockTag("incorrect_for_stone_tool"), 131, 4.0F, 1.0F, 5, repairTag("stone_tool_materials"));
	public static final ToolMaterial IRON = new ToolMaterial(blockTag("incorrect_for_iron_tool"), 250, 6.0F, 2.0F, 14, repairTag("iron_tool_materials"));
	public static final ToolMaterial DIAMOND = new ToolMaterial(blockTag("incorrect_for_diamond_tool"), 1561, 8.0F, 3.0F, 10, repairTag("diamond_tool_materials"));
	public static final ToolMaterial GOLD = new ToolMaterial(blockTag("incorrect_for_gold_tool"), 32, 12.0F, 0.0F, 22, repairTag("gold_tool_materials"));
	public static final ToolMaterial NETHERITE = new ToolMaterial(blockTag("incorrect_for_netherite_tool"), 2031, 9.0F, 4.0F, 15, repairTag("netherite_tool_materials"));

	private static TagKey<Block> blockTag(String name) { return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }

	private static TagKey<Item> repairTag(String name) { return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)); }
}
