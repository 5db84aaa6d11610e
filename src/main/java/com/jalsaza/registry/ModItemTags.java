/*
 * Holds item tag keys under the mod's namespace, one per armor material family. Which items each
 * tag contains comes from data files.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class ModItemTags {
    /**
     * Creating a key only names the tag; if no data defines it, it matches no items.
     */
    public static final TagKey<Item> THORIUM_REPAIR_MATERIALS = TagKey.create(
        Registries.ITEM,
        ThoriumSMP.id("thorium_repair_materials")
    );

    public static final TagKey<Item> FROST_NEXUS_REPAIR_MATERIALS = TagKey.create(
        Registries.ITEM,
        ThoriumSMP.id("frost_nexus_repair_materials")
    );

    public static final TagKey<Item> LAPIS_NEXUS_REPAIR_MATERIALS = TagKey.create(
        Registries.ITEM,
        ThoriumSMP.id("lapis_nexus_repair_materials")
    );

    private ModItemTags() {
    }
}
