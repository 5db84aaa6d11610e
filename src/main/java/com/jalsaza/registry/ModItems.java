/*
 * Builds the mod's items and registers them in the game's item registry while the class's static
 * fields initialize, so loading the class is what performs the registration. Items go through the
 * generic register helper, which gives the properties a registry key, runs a factory and stores
 * the result. Armor goes through registerArmorSet, which registers four pieces per set and returns
 * them in a record. Static fields initialize top to bottom, so tool materials and armor sets must
 * be declared above the fields that read them. initialize then runs two item classes' own setup
 * once the fields are registered.
 */
package com.jalsaza.registry;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ArmorStatProfile;
import com.jalsaza.item.AdminClaimBlockItem;
import com.jalsaza.item.BuildersGuideItem;
import com.jalsaza.item.ClaimBeaconItem;
import com.jalsaza.item.FrostWardenSpawnerItem;
import com.jalsaza.item.FunctionTooltipItem;
import com.jalsaza.item.HeavyShieldItem;
import com.jalsaza.item.InsoFireChargeItem;
import com.jalsaza.item.LifestealChampionBladeItem;
import com.jalsaza.item.NexusBackpackItem;
import com.jalsaza.item.NexusStrengthAmplifierItem;
import com.jalsaza.item.NexusWarhammerItem;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.item.StadiumClaimBlockItem;
import com.jalsaza.item.StadiumGateItem;
import com.jalsaza.item.StadiumNpcItem;
import com.jalsaza.item.StadiumScoreboardItem;
import com.jalsaza.item.StadiumSetupBlockItem;
import com.jalsaza.item.StadiumSmokeMachineItem;
import com.jalsaza.item.ThoriumAcidBucketItem;
import com.jalsaza.item.ThoriumBladeItem;
import com.jalsaza.item.ThoriumJuggernautSpawnerItem;
import com.jalsaza.item.ThoriumWarbladeItem;
import com.jalsaza.stadium.StadiumManager;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.Weapon;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;

public final class ModItems {
    /**
     * Shared by the thorium blade, warblade and warhammer. In ToolMaterial's argument order it
     * fails to drop blocks that diamond tools can't mine, and has 2600 durability, 9.5 mining
     * speed, a 5.0 attack bonus and enchantment value 18. It is repaired with items in the thorium
     * repair tag, and is public so other classes can read it.
     */
    public static final ToolMaterial THORIUM_TOOL_MATERIAL = new ToolMaterial(
        BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
        2600,
        9.5F,
        5.0F,
        18,
        ModItemTags.THORIUM_REPAIR_MATERIALS
    );
    /**
     * Derived from the diamond material by adding 2 to durability, 2.0 to speed, 2.0 to the attack
     * bonus and 2 to enchantment value. It keeps diamond's drop rules and repair items, so it
     * follows any change to the diamond values; only the two champion blades use it.
     */
    private static final ToolMaterial CHAMPION_BLADE_MATERIAL = new ToolMaterial(
        ToolMaterial.DIAMOND.incorrectBlocksForDrops(),
        ToolMaterial.DIAMOND.durability() + 2,
        ToolMaterial.DIAMOND.speed() + 2.0F,
        ToolMaterial.DIAMOND.attackDamageBonus() + 2.0F,
        ToolMaterial.DIAMOND.enchantmentValue() + 2,
        ToolMaterial.DIAMOND.repairItems()
    );
    /**
     * Same numbers as the thorium material but repaired from the frost nexus repair tag; only the
     * frost blade uses it.
     */
    private static final ToolMaterial FROST_BLADE_MATERIAL = new ToolMaterial(
        BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
        2600,
        9.5F,
        5.0F,
        18,
        ModItemTags.FROST_NEXUS_REPAIR_MATERIALS
    );

    /**
     * Reading ModBlocks.THORIUM_ORE here makes ModBlocks initialize first if it has not already,
     * so the block exists before the block item wraps it.
     */
    public static final Item THORIUM_ORE = register("thorium_ore", properties -> new BlockItem(ModBlocks.THORIUM_ORE, properties), new Item.Properties());
    public static final Item THORIUM_ACID = register("thorium_acid", properties -> new BlockItem(ModBlocks.THORIUM_ACID, properties), new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * craftRemainder leaves an empty bucket in the crafting grid when this bucket is used as an
     * ingredient.
     */
    public static final Item THORIUM_ACID_BUCKET = register("thorium_acid_bucket", ThoriumAcidBucketItem::new, new Item.Properties().stacksTo(1).craftRemainder(Items.BUCKET).rarity(Rarity.UNCOMMON));
    public static final Item LAPIS_NEXUS_ORE = register("lapis_nexus_ore", properties -> new BlockItem(ModBlocks.LAPIS_NEXUS_ORE, properties), new Item.Properties().rarity(Rarity.RARE));
    public static final Item RAW_THORIUM = register("raw_thorium", Item::new, new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final Item THORIUM_INGOT = register("thorium_ingot", Item::new, new Item.Properties().rarity(Rarity.RARE).fireResistant());
    public static final Item FROST_CRYSTAL_INGOT = register("frost_crystal_ingot", Item::new, new Item.Properties().rarity(Rarity.RARE));
    public static final Item FROST_NEXUS_SHARD = register("frost_nexus_shard", Item::new, new Item.Properties().rarity(Rarity.EPIC).fireResistant());
    public static final Item FROST_KEY = register("frost_key", Item::new, new Item.Properties().rarity(Rarity.RARE).fireResistant());
    /**
     * Unlike the juggernaut spawner further down, this spawner item wraps a placeable block from
     * ModBlocks.
     */
    public static final Item FROST_WARDEN_SPAWNER = register("frost_warden_spawner", properties -> new FrostWardenSpawnerItem(ModBlocks.FROST_WARDEN_SPAWNER, properties), new Item.Properties().rarity(Rarity.EPIC).fireResistant());
    public static final Item LAPIS_NEXUS_INGOT = register("lapis_nexus_ingot", Item::new, new Item.Properties().rarity(Rarity.EPIC).fireResistant());
    /**
     * Fragments and upgrade templates cap stacks at 16 instead of the default 64.
     */
    public static final Item THORIUM_WITHER_FRAGMENT = register(
        "thorium_wither_fragment",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item THORIUM_BLADE_FRAGMENT = register(
        "thorium_blade_fragment",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item THORIUM_UPGRADE_TEMPLATE = register(
        "thorium_upgrade_template",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
    );
    public static final Item FROST_UPGRADE_TEMPLATE = register(
        "frost_upgrade_template",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
    );
    public static final Item LAPIS_NEXUS_UPGRADE_TEMPLATE = register(
        "lapis_nexus_upgrade_template",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
    );
    public static final Item ARMOR_UPGRADE_BENCH = register(
        "armor_upgrade_bench",
        properties -> new BlockItem(ModBlocks.ARMOR_UPGRADE_BENCH, properties),
        new Item.Properties().rarity(Rarity.RARE)
    );

    /**
     * Must stay above the four public fields below, because they call the record's accessors
     * during static initialization; declared later, the set would still be null and those reads
     * would throw. The final true makes every thorium piece fire-resistant.
     */
    private static final ArmorSet THORIUM_ARMOR = registerArmorSet(
        "thorium",
        ModArmorMaterials.THORIUM,
        ArmorStatProfile.THORIUM,
        true
    );
    public static final Item THORIUM_HELMET = THORIUM_ARMOR.helmet();
    public static final Item THORIUM_CHESTPLATE = THORIUM_ARMOR.chestplate();
    public static final Item THORIUM_LEGGINGS = THORIUM_ARMOR.leggings();
    public static final Item THORIUM_BOOTS = THORIUM_ARMOR.boots();
    /**
     * Passing false means frost nexus pieces, unlike thorium and lapis nexus armor, are not marked
     * fire-resistant.
     */
    private static final ArmorSet FROST_NEXUS_ARMOR = registerArmorSet(
        "frost_nexus",
        ModArmorMaterials.FROST_NEXUS,
        ArmorStatProfile.FROST_NEXUS,
        false
    );
    public static final Item FROST_NEXUS_HELMET = FROST_NEXUS_ARMOR.helmet();
    public static final Item FROST_NEXUS_CHESTPLATE = FROST_NEXUS_ARMOR.chestplate();
    public static final Item FROST_NEXUS_LEGGINGS = FROST_NEXUS_ARMOR.leggings();
    public static final Item FROST_NEXUS_BOOTS = FROST_NEXUS_ARMOR.boots();
    private static final ArmorSet LAPIS_NEXUS_ARMOR = registerArmorSet(
        "lapis_nexus",
        ModArmorMaterials.LAPIS_NEXUS,
        ArmorStatProfile.LAPIS_NEXUS,
        true
    );
    public static final Item LAPIS_NEXUS_HELMET = LAPIS_NEXUS_ARMOR.helmet();
    public static final Item LAPIS_NEXUS_CHESTPLATE = LAPIS_NEXUS_ARMOR.chestplate();
    public static final Item LAPIS_NEXUS_LEGGINGS = LAPIS_NEXUS_ARMOR.leggings();
    public static final Item LAPIS_NEXUS_BOOTS = LAPIS_NEXUS_ARMOR.boots();

    /**
     * Blocking behaviour comes from the BLOCKS_ATTACKS component built by HeavyShieldItem, and
     * BREAK_SOUND plays the vanilla shield-break sound when the 672 durability runs out.
     */
    public static final Item HEAVY_SHIELD = register(
        "heavy_shield",
        HeavyShieldItem::new,
        new Item.Properties()
            .durability(672)
            .component(DataComponents.BLOCKS_ATTACKS, HeavyShieldItem.blocksAttacks())
            .component(DataComponents.BREAK_SOUND, SoundEvents.SHIELD_BREAK)
            .rarity(Rarity.UNCOMMON)
    );
    /**
     * spawnEgg binds the egg to an entity type from ModEntities, so that class is initialized
     * before this field finishes.
     */
    public static final Item NEXUS_SENTINEL_SPAWN_EGG = register(
        "nexus_sentinel_spawn_egg",
        Item::new,
        new Item.Properties()
            .spawnEgg(ModEntities.NEXUS_SENTINEL)
            .rarity(Rarity.RARE)
    );
    public static final Item THORIUM_JUGGERNAUT_SPAWN_EGG = register(
        "thorium_juggernaut_spawn_egg",
        Item::new,
        new Item.Properties()
            .spawnEgg(ModEntities.THORIUM_JUGGERNAUT)
            .rarity(Rarity.EPIC)
    );
    public static final Item THORIUM_COLOSSUS_SPAWN_EGG = register(
        "thorium_colossus_spawn_egg",
        Item::new,
        new Item.Properties()
            .spawnEgg(ModEntities.THORIUM_COLOSSUS)
            .rarity(Rarity.EPIC)
    );
    public static final Item THORIUM_JUGGERNAUT_SPAWNER = register(
        "thorium_juggernaut_spawner",
        ThoriumJuggernautSpawnerItem::new,
        new Item.Properties()
            .stacksTo(1)
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    /**
     * The sword helper adds the material's 5.0 attack bonus to 8.5 and applies -2.4 as the
     * attack-speed modifier. Weapon(1, 5.0F) costs one durability per hit and disables a struck
     * shield for 5 seconds. Enchantability is read from the material, so both stay at 18.
     */
    public static final Item THORIUM_BLADE = register(
        "thorium_blade",
        ThoriumBladeItem::new,
        new Item.Properties()
            .sword(THORIUM_TOOL_MATERIAL, 8.5F, -2.4F)
            .enchantable(THORIUM_TOOL_MATERIAL.enchantmentValue())
            .component(DataComponents.WEAPON, new Weapon(1, 5.0F))
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    /**
     * Same material as the blade but with 2.0 base damage before the 5.0 bonus. No WEAPON
     * component is set here, so it keeps whatever the sword helper provides.
     */
    public static final Item THORIUM_WARBLADE = register(
        "thorium_warblade",
        ThoriumWarbladeItem::new,
        new Item.Properties()
            .sword(THORIUM_TOOL_MATERIAL, 2.0F, -2.4F)
            .enchantable(THORIUM_TOOL_MATERIAL.enchantmentValue())
            .rarity(Rarity.RARE)
            .fireResistant()
    );
    public static final Item BUILDERS_GUIDE = register(
        "builders_guide",
        BuildersGuideItem::new,
        new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)
    );
    /**
     * Uses the generic FunctionTooltipItem with a translation key instead of its own class.
     * enchantable(18) is a literal that only happens to equal the frost material's value, so
     * changing one leaves the other as it is.
     */
    public static final Item FROST_BLADE = register(
        "frost_blade",
        properties -> new FunctionTooltipItem(properties, "item.thoriumsmp.frost_blade.tooltip"),
        new Item.Properties()
            .sword(FROST_BLADE_MATERIAL, 5.5F, -2.2F)
            .enchantable(18)
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    public static final Item NEXUS_BATTERY = register(
        "nexus_battery",
        Item::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.RARE).fireResistant()
    );
    /**
     * A fresh backpack starts with an empty CONTAINER component, so the contents data is present
     * on the stack from the start.
     */
    public static final Item NEXUS_BACKPACK = register(
        "nexus_backpack",
        NexusBackpackItem::new,
        new Item.Properties()
            .stacksTo(1)
            .component(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
            .rarity(Rarity.RARE)
    );
    public static final Item NEXUS_STRENGTH_AMPLIFIER = register(
        "nexus_strength_amplifier",
        NexusStrengthAmplifierItem::new,
        new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );
    /**
     * Uses the thorium material with 9.5 base damage and a slower -3.4 speed. Enchantability is a
     * fixed 12 rather than the material's 18.
     */
    public static final Item NEXUS_WARHAMMER = register(
        "nexus_warhammer",
        NexusWarhammerItem::new,
        new Item.Properties()
            .sword(THORIUM_TOOL_MATERIAL, 9.5F, -3.4F)
            .enchantable(12)
            .component(DataComponents.WEAPON, new Weapon(1, 5.0F))
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    /**
     * Both champion blade variants share a class and identical properties; only the registry name
     * separates them.
     */
    public static final Item LIFESTEAL_CHAMPION_BLADE = register(
        "lifesteal_champion_blade",
        LifestealChampionBladeItem::new,
        new Item.Properties()
            .sword(CHAMPION_BLADE_MATERIAL, 5.0F, -2.2F)
            .enchantable(CHAMPION_BLADE_MATERIAL.enchantmentValue())
            .component(DataComponents.WEAPON, new Weapon(1, 5.0F))
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    public static final Item LIFESTEAL_CHAMPION_BLADE_AWAKENED = register(
        "lifesteal_champion_blade_awakened",
        LifestealChampionBladeItem::new,
        new Item.Properties()
            .sword(CHAMPION_BLADE_MATERIAL, 5.0F, -2.2F)
            .enchantable(CHAMPION_BLADE_MATERIAL.enchantmentValue())
            .component(DataComponents.WEAPON, new Weapon(1, 5.0F))
            .rarity(Rarity.EPIC)
            .fireResistant()
    );
    public static final Item INSO_FIRE_CHARGE = register(
        "inso_fire_charge",
        InsoFireChargeItem::new,
        new Item.Properties().stacksTo(16).rarity(Rarity.RARE).fireResistant()
    );
    /**
     * The claim beacon, admin claim block, stadium claim block and gate each stack to 1 and wrap
     * their own block in a dedicated block item class.
     */
    public static final Item CLAIM_BEACON = register(
        "claim_beacon",
        properties -> new ClaimBeaconItem(ModBlocks.CLAIM_BEACON, properties),
        new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item ADMIN_CLAIM_BLOCK = register(
        "admin_claim_block",
        properties -> new AdminClaimBlockItem(ModBlocks.ADMIN_CLAIM_BLOCK, properties),
        new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item STADIUM_CLAIM_BLOCK = register(
        "stadium_claim_block",
        properties -> new StadiumClaimBlockItem(ModBlocks.STADIUM_CLAIM_BLOCK, properties),
        new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item STADIUM_GATE = register(
        "stadium_gate",
        properties -> new StadiumGateItem(ModBlocks.STADIUM_GATE, properties),
        new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()
    );
    /**
     * Stadium controls go through registerStadiumControl, which pairs each block with a
     * StadiumManager button role.
     */
    public static final Item STADIUM_RED_BUTTON = registerStadiumControl(
        "stadium_red_button",
        ModBlocks.STADIUM_RED_BUTTON,
        StadiumManager.ButtonRole.RED
    );
    /**
     * The three scoreboard items share one class and differ only by Kind, with no ModBlocks block
     * passed in. The BLOCK kind keeps the default stack size, while SMALL and LARGE stack to 16.
     */
    public static final Item STADIUM_WALL_SCOREBOARD = register(
        "stadium_wall_scoreboard",
        properties -> new StadiumScoreboardItem(StadiumScoreboardItem.Kind.SMALL, properties),
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
    );
    public static final Item STADIUM_LARGE_SCOREBOARD = register(
        "stadium_large_scoreboard",
        properties -> new StadiumScoreboardItem(StadiumScoreboardItem.Kind.LARGE, properties),
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
    );
    public static final Item STADIUM_SCOREBOARD_BLOCK = register(
        "stadium_scoreboard_block",
        properties -> new StadiumScoreboardItem(StadiumScoreboardItem.Kind.BLOCK, properties),
        new Item.Properties().rarity(Rarity.EPIC)
    );
    public static final Item STADIUM_SMOKE_MACHINE = register(
        "stadium_smoke_machine",
        properties -> new StadiumSmokeMachineItem(ModBlocks.STADIUM_SMOKE_MACHINE, properties),
        new Item.Properties().rarity(Rarity.EPIC)
    );
    /**
     * NPC items take an entity type from ModEntities instead of a block.
     */
    public static final Item STADIUM_CROWD = register(
        "stadium_crowd",
        properties -> new StadiumNpcItem(ModEntities.STADIUM_CROWD, properties),
        new Item.Properties().rarity(Rarity.EPIC)
    );
    public static final Item SHOWCASE_NPC = register(
        "showcase_npc",
        properties -> new StadiumNpcItem(ModEntities.SHOWCASE_NPC, properties),
        new Item.Properties().rarity(Rarity.EPIC)
    );
    public static final Item SEASON_MVP_NPC = register(
        "season_mvp_npc",
        properties -> new StadiumNpcItem(ModEntities.SEASON_MVP_NPC, properties),
        new Item.Properties().rarity(Rarity.EPIC)
    );
    public static final Item STADIUM_BLUE_BUTTON = registerStadiumControl(
        "stadium_blue_button",
        ModBlocks.STADIUM_BLUE_BUTTON,
        StadiumManager.ButtonRole.BLUE
    );
    public static final Item STADIUM_START_BUTTON = registerStadiumControl(
        "stadium_start_button",
        ModBlocks.STADIUM_START_BUTTON,
        StadiumManager.ButtonRole.START
    );
    public static final Item STADIUM_CLEANUP_BUTTON = registerStadiumControl(
        "stadium_cleanup_button",
        ModBlocks.STADIUM_CLEANUP_BUTTON,
        StadiumManager.ButtonRole.CLEANUP
    );
    public static final Item STADIUM_REPAIR_STATION = registerStadiumControl(
        "stadium_repair_station",
        ModBlocks.STADIUM_REPAIR_STATION,
        StadiumManager.ButtonRole.REPAIR
    );
    /**
     * The three vault door sizes are separate blocks, each registered as a plain BlockItem
     * stacking to 16.
     */
    public static final Item THORIUM_VAULT_DOOR = register(
        "thorium_vault_door",
        properties -> new BlockItem(ModBlocks.THORIUM_VAULT_DOOR, properties),
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item THORIUM_VAULT_DOOR_9X5 = register(
        "thorium_vault_door_9x5",
        properties -> new BlockItem(ModBlocks.THORIUM_VAULT_DOOR_9X5, properties),
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant()
    );
    public static final Item THORIUM_VAULT_DOOR_4X4 = register(
        "thorium_vault_door_4x4",
        properties -> new BlockItem(ModBlocks.THORIUM_VAULT_DOOR_4X4, properties),
        new Item.Properties().stacksTo(16).rarity(Rarity.EPIC).fireResistant()
    );

    /**
     * Only static registration lives here, so instances are never created.
     */
    private ModItems() {
    }

    /**
     * Calling this first forces the class to initialize, so every item field above is registered
     * before the two item classes' setup runs.
     */
    public static void initialize() {
        NexusWarhammerItem.initialize();
        HeavyShieldItem.initialize();
    }

    /**
     * All five stadium controls share stack size 1, RARE rarity and fire resistance. The lambda
     * captures block and role, so each item is bound to the pair passed in.
     */
    private static Item registerStadiumControl(String name, Block block, StadiumManager.ButtonRole role) {
        return register(
            name,
            properties -> new StadiumSetupBlockItem(block, role, properties),
            new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant()
        );
    }

    /**
     * Pieces are registered in the order helmet, chestplate, leggings, boots, matching the
     * record's component order, so each accessor returns the intended piece.
     */
    private static ArmorSet registerArmorSet(String name, ArmorMaterial material, ArmorStatProfile statProfile, boolean fireResistant) {
        return new ArmorSet(
            registerArmorPiece(name, "helmet", material, statProfile, ArmorType.HELMET, fireResistant),
            registerArmorPiece(name, "chestplate", material, statProfile, ArmorType.CHESTPLATE, fireResistant),
            registerArmorPiece(name, "leggings", material, statProfile, ArmorType.LEGGINGS, fireResistant),
            registerArmorPiece(name, "boots", material, statProfile, ArmorType.BOOTS, fireResistant)
        );
    }

    private static Item registerArmorPiece(
        String setName,
        String pieceName,
        ArmorMaterial material,
        ArmorStatProfile statProfile,
        ArmorType armorType,
        boolean fireResistant
    ) {
        // Joins set and piece into the registry name: "thorium" and "helmet" give
        // "thorium_helmet".
        String itemName = setName + "_" + pieceName;
        // humanoidArmor sets the piece's equipment slot and protection from the material for this
        // armor type; enchantability also follows the material.
        Item.Properties properties = new Item.Properties()
            .humanoidArmor(material, armorType)
            .enchantable(material.enchantmentValue())
            .rarity(Rarity.EPIC);
        // Item.Properties setters change the builder in place and return it, so ignoring the
        // return value still applies fire resistance.
        if (fireResistant) {
            properties.fireResistant();
        }

        // Beyond the properties, PoweredArmorItem also receives the material, armor type and stat
        // profile.
        return register(
            itemName,
            itemProperties -> new PoweredArmorItem(itemProperties, material, armorType, statProfile),
            properties
        );
    }

    /**
     * The generic type lets callers get back their concrete subclass. The key is attached to the
     * properties before the factory runs, because the item constructor reads the id from them and
     * building first would fail. The same key is then used for registration, so the item's id and
     * its registry entry always match.
     */
    private static <T extends Item> T register(String name, Function<Item.Properties, T> factory, Item.Properties properties) {
        Identifier id = ThoriumSMP.id(name);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        T item = factory.apply(properties.setId(key));
        return Registry.register(BuiltInRegistries.ITEM, key, item);
    }

    /**
     * Groups one set's four pieces, so the public per-piece fields can be filled from a single
     * registration call.
     */
    private record ArmorSet(Item helmet, Item chestplate, Item leggings, Item boots) {
    }
}
