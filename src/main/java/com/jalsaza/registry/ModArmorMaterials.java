/*
 * Defines the custom armor materials and the equipment-asset keys that link armor to its equipment
 * model and texture assets. Each key is built under EquipmentAssets.ROOT_ID from a mod-namespaced
 * id. Each material refers to its base key and to a repair-ingredient tag from ModItemTags. The
 * materials are plain constants, and nothing is registered here.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;

import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

public final class ModArmorMaterials {
    public static final ResourceKey<EquipmentAsset> THORIUM_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ThoriumSMP.id("thorium"));
    public static final ResourceKey<EquipmentAsset> FROST_NEXUS_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ThoriumSMP.id("frost_nexus"));
    /**
     * The overlay keys use the same root with their own ids, so they name assets separate from the
     * base frost and lapis keys.
     */
    public static final ResourceKey<EquipmentAsset> FROST_NEXUS_OVERLAY_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ThoriumSMP.id("frost_nexus_overlay"));
    public static final ResourceKey<EquipmentAsset> LAPIS_NEXUS_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ThoriumSMP.id("lapis_nexus"));
    public static final ResourceKey<EquipmentAsset> LAPIS_NEXUS_OVERLAY_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, ThoriumSMP.id("lapis_nexus_overlay"));

    /**
     * Arguments in order are: durability multiplier, per-piece defense, enchantability, equip
     * sound, toughness, knockback resistance, repair tag and asset key. makeDefense takes boots,
     * leggings, chestplate, helmet, then body armor.
     */
    public static final ArmorMaterial THORIUM = new ArmorMaterial(
            42,
            ArmorMaterials.makeDefense(3, 4, 5, 3, 15),
            14,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            2.0F,
            0.02F,
            ModItemTags.THORIUM_REPAIR_MATERIALS,
            THORIUM_ASSET
    );

    /**
     * Same layout as THORIUM. FROST_NEXUS has the highest durability, toughness and knockback
     * resistance of the three materials.
     */
    public static final ArmorMaterial FROST_NEXUS = new ArmorMaterial(
            75,
            ArmorMaterials.makeDefense(3, 6, 7, 4, 20),
            18,
            SoundEvents.ARMOR_EQUIP_DIAMOND,
            4.0F,
            0.10F,
            ModItemTags.FROST_NEXUS_REPAIR_MATERIALS,
            FROST_NEXUS_ASSET
    );

    /**
     * LAPIS_NEXUS gives up some of that durability and toughness, but has chestplate defense 8 and
     * enchantability 20.
     */
    public static final ArmorMaterial LAPIS_NEXUS = new ArmorMaterial(
            54,
            ArmorMaterials.makeDefense(3, 6, 8, 4, 20),
            20,
            SoundEvents.ARMOR_EQUIP_DIAMOND,
            3.25F,
            0.08F,
            ModItemTags.LAPIS_NEXUS_REPAIR_MATERIALS,
            LAPIS_NEXUS_ASSET
    );

    private ModArmorMaterials() {
    }
}
