/*
 * Registers a custom creative-inventory tab that lists the mod's items, and adds subsets of those
 * items to six vanilla creative tabs. The tab is built and registered in static field
 * initializers, so it is registered the first time this class is loaded, and calling initialize()
 * is enough to trigger that. initialize() only attaches Fabric output listeners. Both the tab's
 * display lambda and those listeners run later, when the game fills in tab contents, so every
 * referenced ModItems field must be set by then.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;

public final class ModItemGroups {
    /**
     * Registry key for the custom tab, built from the mod's id helper. The registration below
     * reuses this key so the tab's registry name and this constant always match.
     */
    public static final ResourceKey<CreativeModeTab> THORIUM_NEXUS_KEY = ResourceKey.create(
        Registries.CREATIVE_MODE_TAB,
        ThoriumSMP.id("thorium_nexus")
    );
    /**
     * Registered during static initialization of this class, not inside initialize(). The icon is
     * a supplier, so the blade stack is only created when the tab is drawn. The title is a
     * translatable component, so its text comes from the language files under that key.
     */
    public static final CreativeModeTab THORIUM_NEXUS = Registry.register(
        BuiltInRegistries.CREATIVE_MODE_TAB,
        THORIUM_NEXUS_KEY,
        FabricCreativeModeTab.builder()
            .title(Component.translatable("itemGroup.thoriumsmp.thorium_nexus"))
            .icon(() -> new ItemStack(ModItems.THORIUM_BLADE))
            .displayItems((parameters, entries) -> {
                // Accept order is display order: ores and acid first, then materials, templates,
                // weapons, armor, claim and stadium blocks, NPCs, vault doors and spawn eggs.
                // There are 62 entries, and every item that is also added to a vanilla tab below
                // appears in this list too.
                entries.accept(ModItems.THORIUM_ORE);
                entries.accept(ModItems.LAPIS_NEXUS_ORE);
                entries.accept(ModItems.THORIUM_ACID);
                entries.accept(ModItems.THORIUM_ACID_BUCKET);
                entries.accept(ModItems.RAW_THORIUM);
                entries.accept(ModItems.THORIUM_INGOT);
                entries.accept(ModItems.FROST_CRYSTAL_INGOT);
                entries.accept(ModItems.FROST_NEXUS_SHARD);
                entries.accept(ModItems.FROST_KEY);
                // The frost warden spawner is shown only in this tab. No vanilla-tab listener in
                // initialize() adds it.
                entries.accept(ModItems.FROST_WARDEN_SPAWNER);
                entries.accept(ModItems.LAPIS_NEXUS_INGOT);
                entries.accept(ModItems.THORIUM_WITHER_FRAGMENT);
                entries.accept(ModItems.THORIUM_BLADE_FRAGMENT);
                entries.accept(ModItems.THORIUM_UPGRADE_TEMPLATE);
                entries.accept(ModItems.FROST_UPGRADE_TEMPLATE);
                entries.accept(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE);
                entries.accept(ModItems.ARMOR_UPGRADE_BENCH);
                entries.accept(ModItems.THORIUM_BLADE);
                entries.accept(ModItems.THORIUM_WARBLADE);
                entries.accept(ModItems.FROST_BLADE);
                // Like the frost warden spawner, the builder's guide appears only in this custom
                // tab.
                entries.accept(ModItems.BUILDERS_GUIDE);
                entries.accept(ModItems.NEXUS_WARHAMMER);
                entries.accept(ModItems.NEXUS_BATTERY);
                entries.accept(ModItems.NEXUS_BACKPACK);
                entries.accept(ModItems.NEXUS_STRENGTH_AMPLIFIER);
                entries.accept(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED);
                entries.accept(ModItems.THORIUM_HELMET);
                entries.accept(ModItems.THORIUM_CHESTPLATE);
                entries.accept(ModItems.THORIUM_LEGGINGS);
                entries.accept(ModItems.THORIUM_BOOTS);
                entries.accept(ModItems.FROST_NEXUS_HELMET);
                entries.accept(ModItems.FROST_NEXUS_CHESTPLATE);
                entries.accept(ModItems.FROST_NEXUS_LEGGINGS);
                entries.accept(ModItems.FROST_NEXUS_BOOTS);
                entries.accept(ModItems.LAPIS_NEXUS_HELMET);
                entries.accept(ModItems.LAPIS_NEXUS_CHESTPLATE);
                entries.accept(ModItems.LAPIS_NEXUS_LEGGINGS);
                entries.accept(ModItems.LAPIS_NEXUS_BOOTS);
                entries.accept(ModItems.HEAVY_SHIELD);
                entries.accept(ModItems.INSO_FIRE_CHARGE);
                entries.accept(ModItems.CLAIM_BEACON);
                entries.accept(ModItems.ADMIN_CLAIM_BLOCK);
                entries.accept(ModItems.STADIUM_CLAIM_BLOCK);
                entries.accept(ModItems.STADIUM_RED_BUTTON);
                entries.accept(ModItems.STADIUM_BLUE_BUTTON);
                entries.accept(ModItems.STADIUM_START_BUTTON);
                entries.accept(ModItems.STADIUM_CLEANUP_BUTTON);
                entries.accept(ModItems.STADIUM_REPAIR_STATION);
                entries.accept(ModItems.STADIUM_WALL_SCOREBOARD);
                entries.accept(ModItems.STADIUM_LARGE_SCOREBOARD);
                entries.accept(ModItems.STADIUM_SCOREBOARD_BLOCK);
                // The smoke machine, the crowd and the two NPC items that follow are also missing
                // from every vanilla-tab listener, so this tab is the only place they appear in
                // the creative inventory.
                entries.accept(ModItems.STADIUM_SMOKE_MACHINE);
                entries.accept(ModItems.STADIUM_CROWD);
                entries.accept(ModItems.SHOWCASE_NPC);
                entries.accept(ModItems.SEASON_MVP_NPC);
                entries.accept(ModItems.THORIUM_VAULT_DOOR);
                entries.accept(ModItems.THORIUM_VAULT_DOOR_9X5);
                entries.accept(ModItems.THORIUM_VAULT_DOOR_4X4);
                entries.accept(ModItems.NEXUS_SENTINEL_SPAWN_EGG);
                entries.accept(ModItems.THORIUM_JUGGERNAUT_SPAWN_EGG);
                entries.accept(ModItems.THORIUM_COLOSSUS_SPAWN_EGG);
                entries.accept(ModItems.THORIUM_JUGGERNAUT_SPAWNER);
            })
            .build()
    );

    /**
     * Private so this holder of static constants and setup code is never instantiated.
     */
    private ModItemGroups() {
    }

    /**
     * Each call registers one more listener on each of the six vanilla tab events, so calling this
     * twice would add every item twice to those tabs. Referencing this class here also forces the
     * static tab registration above to run.
     */
    public static void initialize() {
        // The listener receives the tab's output and appends these four entries to the vanilla
        // natural blocks tab, in the order given.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.NATURAL_BLOCKS).register(entries -> {
            entries.accept(ModItems.THORIUM_ORE);
            entries.accept(ModItems.LAPIS_NEXUS_ORE);
            entries.accept(ModItems.THORIUM_ACID);
            entries.accept(ModItems.THORIUM_ACID_BUCKET);
        });
        // Raw materials, ingots, shards, fragments and the three upgrade templates, plus the
        // battery and the strength amplifier, are grouped as crafting ingredients.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.INGREDIENTS).register(entries -> {
            entries.accept(ModItems.RAW_THORIUM);
            entries.accept(ModItems.THORIUM_INGOT);
            entries.accept(ModItems.FROST_CRYSTAL_INGOT);
            entries.accept(ModItems.FROST_NEXUS_SHARD);
            entries.accept(ModItems.FROST_KEY);
            entries.accept(ModItems.LAPIS_NEXUS_INGOT);
            entries.accept(ModItems.THORIUM_WITHER_FRAGMENT);
            entries.accept(ModItems.THORIUM_BLADE_FRAGMENT);
            entries.accept(ModItems.THORIUM_UPGRADE_TEMPLATE);
            entries.accept(ModItems.FROST_UPGRADE_TEMPLATE);
            entries.accept(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE);
            entries.accept(ModItems.NEXUS_BATTERY);
            entries.accept(ModItems.NEXUS_STRENGTH_AMPLIFIER);
        });
        // Weapons, all twelve armor pieces, the shield and the fire charge go into combat. The
        // claim beacon and the admin claim block are listed here as well.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(entries -> {
            entries.accept(ModItems.THORIUM_BLADE);
            entries.accept(ModItems.THORIUM_WARBLADE);
            entries.accept(ModItems.FROST_BLADE);
            entries.accept(ModItems.NEXUS_WARHAMMER);
            entries.accept(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED);
            entries.accept(ModItems.THORIUM_HELMET);
            entries.accept(ModItems.THORIUM_CHESTPLATE);
            entries.accept(ModItems.THORIUM_LEGGINGS);
            entries.accept(ModItems.THORIUM_BOOTS);
            entries.accept(ModItems.FROST_NEXUS_HELMET);
            entries.accept(ModItems.FROST_NEXUS_CHESTPLATE);
            entries.accept(ModItems.FROST_NEXUS_LEGGINGS);
            entries.accept(ModItems.FROST_NEXUS_BOOTS);
            entries.accept(ModItems.LAPIS_NEXUS_HELMET);
            entries.accept(ModItems.LAPIS_NEXUS_CHESTPLATE);
            entries.accept(ModItems.LAPIS_NEXUS_LEGGINGS);
            entries.accept(ModItems.LAPIS_NEXUS_BOOTS);
            entries.accept(ModItems.HEAVY_SHIELD);
            entries.accept(ModItems.INSO_FIRE_CHARGE);
            entries.accept(ModItems.CLAIM_BEACON);
            entries.accept(ModItems.ADMIN_CLAIM_BLOCK);
        });
        // The backpack is the only item this listener adds to tools and utilities.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES).register(entries -> {
            entries.accept(ModItems.NEXUS_BACKPACK);
        });
        // The juggernaut spawner is listed with the spawn eggs even though it is not an egg, and
        // it is also added to functional blocks below.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SPAWN_EGGS).register(entries -> {
            entries.accept(ModItems.NEXUS_SENTINEL_SPAWN_EGG);
            entries.accept(ModItems.THORIUM_JUGGERNAUT_SPAWN_EGG);
            entries.accept(ModItems.THORIUM_COLOSSUS_SPAWN_EGG);
            entries.accept(ModItems.THORIUM_JUGGERNAUT_SPAWNER);
        });
        // Collects the upgrade bench, the claim and stadium blocks, the spawner and the three
        // vault door sizes. The smoke machine and the crowd from the custom tab are not included
        // here.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(entries -> {
            entries.accept(ModItems.ARMOR_UPGRADE_BENCH);
            // This admin claim block entry duplicates the one in the combat listener, so the item
            // shows up in both vanilla tabs.
            entries.accept(ModItems.ADMIN_CLAIM_BLOCK);
            entries.accept(ModItems.STADIUM_CLAIM_BLOCK);
            entries.accept(ModItems.STADIUM_RED_BUTTON);
            entries.accept(ModItems.STADIUM_BLUE_BUTTON);
            entries.accept(ModItems.STADIUM_START_BUTTON);
            entries.accept(ModItems.STADIUM_CLEANUP_BUTTON);
            entries.accept(ModItems.STADIUM_REPAIR_STATION);
            entries.accept(ModItems.STADIUM_WALL_SCOREBOARD);
            entries.accept(ModItems.STADIUM_LARGE_SCOREBOARD);
            entries.accept(ModItems.STADIUM_SCOREBOARD_BLOCK);
            entries.accept(ModItems.THORIUM_JUGGERNAUT_SPAWNER);
            entries.accept(ModItems.THORIUM_VAULT_DOOR);
            entries.accept(ModItems.THORIUM_VAULT_DOOR_9X5);
            entries.accept(ModItems.THORIUM_VAULT_DOOR_4X4);
        });
    }
}
