// Stand-in for the host (Minecraft 26.2): keys of equipment assets (armour textures).
package net.minecraft.world.item.equipment;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface EquipmentAssets {
	ResourceKey<? extends Registry<EquipmentAsset>> ROOT_ID = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("equipment_asset"));
	ResourceKey<EquipmentAsset> IRON = create("iron");
	ResourceKey<EquipmentAsset> GOLD = create("gold");
	ResourceKey<EquipmentAsset> DIAMOND = create("diamond");
	ResourceKey<EquipmentAsset> NETHERITE = create("netherite");

	static ResourceKey<EquipmentAsset> create(String name) { return ResourceKey.create(ROOT_ID, Identifier.withDefaultNamespace(name)); }
}
