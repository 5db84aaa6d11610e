/*
 * Grants advancements in two ways: from game events, and from a periodic scan. Other code calls
 * the public record methods when a player crafts, upgrades armour, kills an entity or dies.
 * initialize registers an end-of-tick handler that, every 100 ticks, checks each online player's
 * inventory and equipment against a fixed item-to-path table. The same handler also searches for
 * Thorium ore or acid blocks near players in the Overworld. Every grant goes through award, which
 * grants "root" first. Any path with no matching advancement is silently skipped.
 */
package com.jalsaza.advancement;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.entity.ThoriumColossusEntity;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModItems;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-side advancement rewards.
 */
public final class ThoriumAdvancements {
    /**
     * At the standard 20 ticks per second, 100 ticks means a scan about every 5 seconds.
     */
    private static final int INVENTORY_SCAN_INTERVAL_TICKS = 100;
    /**
     * Covers 25 by 25 columns and up to 17 layers, which is 25 × 25 × 17 = 10,625 block reads per
     * player per scan when no match is found.
     */
    private static final int CRATER_SCAN_RADIUS = 12;
    /**
     * Armour and both hands are checked as well as the inventory slots. An item seen in both
     * places simply requests the same path again.
     */
    private static final List<EquipmentSlot> PLAYER_EQUIPMENT_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

    /**
     * Built once when the class loads. Lookups match the exact Item instance.
     */
    private static final Map<Item, String> ITEM_ADVANCEMENTS = itemAdvancements();

    private ThoriumAdvancements() {}

    /**
     * Each call registers another tick listener, so this should run once at startup.
     */
    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(ThoriumAdvancements::tick);
    }

    /**
     * Empty stacks are ignored. After the item-table award, at most one crafting advancement is
     * given: the first matching branch, in the order written, wins.
     */
    public static void recordCraft(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        awardForItem(player, stack);

        if (ThoriumArmorPiece.isThorium(stack)) award(player, "crafting/thorium_armor");
        else if (ThoriumArmorPiece.isFrost(stack)) award(player, "crafting/frost_armor");
        else if (ThoriumArmorPiece.isLapisNexus(stack)) award(player, "crafting/lapis_nexus_armor");
        else if (stack.is(ModItems.THORIUM_BLADE)) award(player, "crafting/thorium_blade");
        else if (stack.is(ModItems.THORIUM_WARBLADE)) award(player, "crafting/thorium_warblade");
        else if (stack.is(ModItems.NEXUS_WARHAMMER)) award(player, "crafting/nexus_warhammer");
        else if (stack.is(ModItems.ARMOR_UPGRADE_BENCH)) award(player, "crafting/armor_upgrade_bench");
    }

    /**
     * Convenience overload that passes an empty stack and changedTier true.
     */
    public static void recordArmorUpgrade(ServerPlayer player, ThoriumFuelTier tier) {
        recordArmorUpgrade(player, ItemStack.EMPTY, tier, true);
    }

    /**
     * Every call awards powered_armor. The NETHERITE tier adds netherite_powered_armor. The
     * max-upgrade award also requires that the tier changed in this call and that the stack is
     * Thorium armour.
     */
    public static void recordArmorUpgrade(ServerPlayer player, ItemStack armor, ThoriumFuelTier tier,
                                          boolean changedTier) {
        award(player, "crafting/powered_armor");
        if (tier == ThoriumFuelTier.NETHERITE) {
            award(player, "crafting/netherite_powered_armor");
            if (changedTier && ThoriumArmorPiece.isThorium(armor)) {
                award(player, "crafting/thorium_armor_max_upgrade");
            }
        }
    }

    /**
     * Only the two listed entity types grant anything; any other target is ignored.
     */
    public static void recordKill(ServerPlayer player, LivingEntity target) {
        if (target instanceof ThoriumJuggernautEntity) award(player, "combat/kill_juggernaut");
        else if (target instanceof ThoriumColossusEntity) award(player, "combat/kill_colossus");
    }

    /**
     * Needs the damage source's entity to be a different ServerPlayer. Self-kills, mob kills and
     * environmental deaths grant nothing, and a player kill rewards both the attacker and the
     * victim.
     */
    public static void recordPlayerDeath(ServerPlayer victim, DamageSource source) {
        Entity killer = source.getEntity();
        if (killer instanceof ServerPlayer attacker && attacker != victim) {
            award(attacker, "combat/first_blood");
            award(victim, "combat/taste_of_defeat");
        }
    }

    /**
     * Granting "root" before any child means a child advancement never shows up without its root.
     * A call for "root" itself grants it once.
     */
    public static void award(ServerPlayer player, String path) {
        if (!"root".equals(path)) awardDirect(player, "root");
        awardDirect(player, path);
    }

    /**
     * The path is turned into an id through ThoriumSMP.id. If no advancement has that id, nothing
     * happens. The criterion must be named "trigger" in the advancement's definition for the grant
     * to count.
     */
    private static void awardDirect(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements()
                .get(ThoriumSMP.id(path));
        if (advancement != null) {
            player.getAdvancements().award(advancement, "trigger");
        }
    }

    private static void tick(MinecraftServer server) {
        // Runs on ticks whose count is a multiple of 100, and all players are scanned on that same
        // tick.
        if (server.getTickCount() % INVENTORY_SCAN_INTERVAL_TICKS != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            scanInventory(player);
            scanCraterDiscovery(player);
        }
    }

    private static void scanInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            awardForItem(player, player.getInventory().getItem(slot));
        }
        for (EquipmentSlot slot : PLAYER_EQUIPMENT_SLOTS) {
            awardForItem(player, player.getItemBySlot(slot));
        }
    }

    /**
     * Items missing from the table, including an empty stack, find no path and award nothing.
     */
    private static void awardForItem(ServerPlayer player, ItemStack stack) {
        String path = ITEM_ADVANCEMENTS.get(stack.getItem());
        if (path != null) award(player, path);
    }

    private static void scanCraterDiscovery(ServerPlayer player) {
        // Only players standing in the Overworld are checked for craters.
        if (!(player.level() instanceof ServerLevel level) || !level.dimension().equals(Level.OVERWORLD)) return;

        BlockPos center = player.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = center.getX() - CRATER_SCAN_RADIUS; x <= center.getX() + CRATER_SCAN_RADIUS; x++) {
            // The vertical range is 8 blocks above and below the player, clamped to the world
            // limits. For example, at y = -60 with a minimum of -64, it runs from -64 to -52.
            for (int y = Math.max(level.getMinY(), center.getY() - 8);
                    y <= Math.min(level.getMaxY(), center.getY() + 8); y++) {
                for (int z = center.getZ() - CRATER_SCAN_RADIUS; z <= center.getZ() + CRATER_SCAN_RADIUS; z++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    // Stops at the first ore or acid block found. A player staying near a crater
                    // asks for the same award on every scan.
                    if (state.is(ModBlocks.THORIUM_ORE) || state.is(ModBlocks.THORIUM_ACID)) {
                        award(player, "world/discover_thorium_crater");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Several items share one path: the acid and its bucket, both Warden blades, the three vault
     * doors, and the four pieces of each armour set. Holding any one of them earns that
     * advancement.
     */
    private static Map<Item, String> itemAdvancements() {
        Map<Item, String> map = new LinkedHashMap<>();
        map.put(ModItems.THORIUM_ORE, "items/thorium_ore");
        map.put(ModItems.THORIUM_ACID, "items/thorium_acid");
        map.put(ModItems.THORIUM_ACID_BUCKET, "items/thorium_acid");
        map.put(ModItems.RAW_THORIUM, "items/raw_thorium");
        map.put(ModItems.THORIUM_INGOT, "items/thorium_ingot");
        map.put(ModItems.FROST_CRYSTAL_INGOT, "items/frost_crystal_ingot");
        map.put(ModItems.LAPIS_NEXUS_ORE, "items/lapis_nexus_ore");
        map.put(ModItems.LAPIS_NEXUS_INGOT, "items/lapis_nexus_ingot");
        map.put(ModItems.THORIUM_WITHER_FRAGMENT, "items/thorium_wither_fragment");
        map.put(ModItems.THORIUM_BLADE_FRAGMENT, "items/thorium_blade_fragment");
        map.put(ModItems.THORIUM_UPGRADE_TEMPLATE, "items/thorium_upgrade_template");
        map.put(ModItems.FROST_UPGRADE_TEMPLATE, "items/frost_upgrade_template");
        map.put(ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE, "items/lapis_nexus_upgrade_template");
        map.put(ModItems.ARMOR_UPGRADE_BENCH, "items/armor_upgrade_bench");
        map.put(ModItems.THORIUM_BLADE, "items/thorium_blade");
        map.put(ModItems.THORIUM_WARBLADE, "items/thorium_warblade");
        map.put(ModItems.NEXUS_BATTERY, "items/nexus_battery");
        map.put(ModItems.NEXUS_BACKPACK, "items/nexus_backpack");
        map.put(ModItems.NEXUS_WARHAMMER, "items/nexus_warhammer");
        map.put(ModItems.LIFESTEAL_CHAMPION_BLADE, "items/warden_blade");
        map.put(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED, "items/warden_blade");
        map.put(ModItems.HEAVY_SHIELD, "items/heavy_shield");
        map.put(ModItems.INSO_FIRE_CHARGE, "items/inso_fire_charge");
        map.put(ModItems.CLAIM_BEACON, "items/claim_beacon");
        map.put(ModItems.ADMIN_CLAIM_BLOCK, "items/admin_claim_block");
        map.put(ModItems.THORIUM_VAULT_DOOR, "items/thorium_vault_door");
        map.put(ModItems.THORIUM_VAULT_DOOR_9X5, "items/thorium_vault_door");
        map.put(ModItems.THORIUM_VAULT_DOOR_4X4, "items/thorium_vault_door");
        map.put(ModItems.THORIUM_HELMET, "items/thorium_armor");
        map.put(ModItems.THORIUM_CHESTPLATE, "items/thorium_armor");
        map.put(ModItems.THORIUM_LEGGINGS, "items/thorium_armor");
        map.put(ModItems.THORIUM_BOOTS, "items/thorium_armor");
        map.put(ModItems.FROST_NEXUS_HELMET, "items/frost_armor");
        map.put(ModItems.FROST_NEXUS_CHESTPLATE, "items/frost_armor");
        map.put(ModItems.FROST_NEXUS_LEGGINGS, "items/frost_armor");
        map.put(ModItems.FROST_NEXUS_BOOTS, "items/frost_armor");
        map.put(ModItems.LAPIS_NEXUS_HELMET, "items/lapis_nexus_armor");
        map.put(ModItems.LAPIS_NEXUS_CHESTPLATE, "items/lapis_nexus_armor");
        map.put(ModItems.LAPIS_NEXUS_LEGGINGS, "items/lapis_nexus_armor");
        map.put(ModItems.LAPIS_NEXUS_BOOTS, "items/lapis_nexus_armor");
        return map;
    }
}
