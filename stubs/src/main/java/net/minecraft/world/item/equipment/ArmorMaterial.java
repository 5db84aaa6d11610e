// Stand-in for the host (Minecraft 26.2): the numbers behind a set of armour.
package net.minecraft.world.item.equipment;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public record ArmorMaterial(int durability, Map<ArmorType, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
		float toughness, float knockbackResistance, TagKey<Item> repairIngredient, ResourceKey<EquipmentAsset> assetId) {

	public ItemAttributeModifiers createAttributes(ArmorType type) {
		int protection = this.defense.getOrDefault(type, 0);
		ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
		EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
		Identifier id = Identifier.withDefaultNamespace("armor." + type.getName());
		builder.add(Attributes.ARMOR, new AttributeModifier(id, protection, AttributeModifier.Operation.ADD_VALUE), group);
		builder.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, this.toughness, AttributeModifier.Operation.ADD_VALUE), group);
		if (this.knockbackResistance > 0.0F)
			builder.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, this.knockbackResistance, AttributeModifier.Operation.ADD_VALUE), group);
		return builder.build();
	}
}
