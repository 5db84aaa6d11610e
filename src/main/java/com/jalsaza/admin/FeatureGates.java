/*
 * Decides, per server, whether mod content may be crafted, used, shown as a recipe or listed in
 * the guide, by reading feature switches from AdminState. Craft checks map an output stack to the
 * first disabled feature and message the player. Recipe checks work on recipe identifiers in the
 * "thoriumsmp" namespace. Guide checks scan a fixed item list and collect the registry ids of
 * items whose feature is off. Every check reads AdminState at call time, so toggling a feature
 * takes effect on the next call.
 */
package com.jalsaza.admin;

import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.armor.ThoriumFuelTier;
import com.jalsaza.registry.ModItems;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class FeatureGates {

    private FeatureGates() {
    }

    /**
     * Also used by recipeVisible for frost_ recipes; it is separate from the armour-use switch, so
     * frost gear can be craftable yet unusable, or the reverse.
     */
    public static boolean frostCraftingEnabled(MinecraftServer server) {
        return AdminState.get(server).isEnabled(ServerFeature.FROST_NEXUS_EQUIPMENT);
    }

    public static boolean frostArmorUseEnabled(MinecraftServer server) {
        return AdminState.get(server).isEnabled(ServerFeature.FROST_NEXUS_ARMOR_USE);
    }

    /**
     * Non-frost stacks pass without touching AdminState because the && short-circuits; on refusal
     * the red message is sent with the overlay flag set to true.
     */
    public static boolean frostAllowed(ServerPlayer player, ItemStack stack) {
        if (ThoriumArmorPiece.isFrost(stack) && !frostArmorUseEnabled(player.level().getServer())) {
            player.sendSystemMessage(Component.literal("Frost armour use is disabled.").withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Returns true when disabledCraftFeature finds nothing, which includes an empty stack and a
     * null server; for example, a Frost Blade with FROST_NEXUS_EQUIPMENT off produces
     * "<displayName> is disabled on this server." and false.
     */
    public static boolean craftOutputAllowed(ServerPlayer player, ItemStack stack) {
        ServerFeature disabledFeature = disabledCraftFeature(player.level().getServer(), stack);
        if (disabledFeature == null) {
            return true;
        }
        player.sendSystemMessage(Component.literal(disabledFeature.displayName() + " is disabled on this server.")
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * Recipes outside the "thoriumsmp" namespace are always visible; inside it only the paths
     * tested below are gated, and any other path stays visible.
     */
    public static boolean recipeVisible(MinecraftServer server, Identifier recipeId) {
        if (!"thoriumsmp".equals(recipeId.getNamespace())) {
            return true;
        }
        String path = recipeId.getPath();
        // Prefix match, unlike isFrostRecipe, which matches "frost" anywhere:
        // "frost_upgrade_template" needs both frost equipment and armour fuel, while "frost_blade"
        // needs only frost equipment.
        if (path.startsWith("frost_")) {
            return frostCraftingEnabled(server)
                    && (!path.contains("upgrade_template") || enabled(server, ServerFeature.THORIUM_ARMOR_FUEL));
        }
        // Non-frost upgrade recipes only, since any path starting with frost_ has already returned
        // above.
        if (path.equals("armor_upgrade_bench")
                || path.equals("thorium_upgrade_template")
                || path.equals("lapis_nexus_upgrade_template")) {
            return enabled(server, ServerFeature.THORIUM_ARMOR_FUEL);
        }
        if (path.equals("inso_fire_charge")) {
            return enabled(server, ServerFeature.INSO_FIRE_CHARGE);
        }
        if (path.equals("nexus_battery") || path.equals("nexus_warhammer")) {
            return enabled(server, ServerFeature.NEXUS_WARHAMMER_ABILITIES);
        }
        if (path.equals("thorium_blade")
                || path.equals("thorium_wither_fragment")
                || path.equals("thorium_blade_fragment")) {
            return enabled(server, ServerFeature.THORIUM_BLADE_ABILITIES);
        }
        if (path.equals("lifesteal_champion_blade")) {
            return enabled(server, ServerFeature.CHAMPION_BLADE_ABILITIES);
        }
        return true;
    }

    /**
     * Insertion order follows guideControlledItems, so the result is stable for the same switches;
     * with every relevant feature on the set is empty.
     */
    public static Set<Identifier> hiddenItemIds(MinecraftServer server) {
        Set<Identifier> hidden = new LinkedHashSet<>();
        for (Item item : guideControlledItems()) {
            if (!guideItemVisible(server, item)) {
                hidden.add(BuiltInRegistries.ITEM.getKey(item));
            }
        }
        return hidden;
    }

    /**
     * Frost armour is detected through ThoriumArmorPiece.isFrost, not by item identity, unlike the
     * guide checks, which name the four frost armour items.
     */
    public static boolean isFrostContent(ItemStack stack) {
        return stack.is(ModItems.FROST_CRYSTAL_INGOT)
                || stack.is(ModItems.FROST_NEXUS_SHARD)
                || stack.is(ModItems.FROST_KEY)
                || stack.is(ModItems.FROST_BLADE)
                || stack.is(ModItems.FROST_UPGRADE_TEMPLATE)
                || ThoriumArmorPiece.isFrost(stack);
    }

    public static boolean isFrostFuel(ThoriumFuelTier tier) {
        return tier == ThoriumFuelTier.FROST_CRYSTAL;
    }

    /**
     * Matches any thoriumsmp path containing "frost", e.g. "frost_key".
     */
    public static boolean isFrostRecipe(Identifier id) {
        return "thoriumsmp".equals(id.getNamespace()) && id.getPath().contains("frost");
    }

    /**
     * Checks run in a fixed order and the first disabled feature wins: a frost upgrade template
     * with both frost equipment and armour fuel off reports FROST_NEXUS_EQUIPMENT. Claim blocks,
     * spawn eggs and acid are not checked here, so they are never refused as craft output.
     */
    private static ServerFeature disabledCraftFeature(MinecraftServer server, ItemStack stack) {
        if (stack.isEmpty() || server == null) {
            return null;
        }
        Item item = stack.getItem();
        // With frost equipment on, the frost template falls through to the armour-upgrade check
        // below.
        if (isFrostContent(stack) && !enabled(server, ServerFeature.FROST_NEXUS_EQUIPMENT)) {
            return ServerFeature.FROST_NEXUS_EQUIPMENT;
        }
        if (isArmorUpgradeContent(item) && !enabled(server, ServerFeature.THORIUM_ARMOR_FUEL)) {
            return ServerFeature.THORIUM_ARMOR_FUEL;
        }
        if (item == ModItems.INSO_FIRE_CHARGE && !enabled(server, ServerFeature.INSO_FIRE_CHARGE)) {
            return ServerFeature.INSO_FIRE_CHARGE;
        }
        if ((item == ModItems.NEXUS_BATTERY || item == ModItems.NEXUS_WARHAMMER)
                && !enabled(server, ServerFeature.NEXUS_WARHAMMER_ABILITIES)) {
            return ServerFeature.NEXUS_WARHAMMER_ABILITIES;
        }
        if ((item == ModItems.LIFESTEAL_CHAMPION_BLADE || item == ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED)
                && !enabled(server, ServerFeature.CHAMPION_BLADE_ABILITIES)) {
            return ServerFeature.CHAMPION_BLADE_ABILITIES;
        }
        if (isThoriumBladeContent(item) && !enabled(server, ServerFeature.THORIUM_BLADE_ABILITIES)) {
            return ServerFeature.THORIUM_BLADE_ABILITIES;
        }
        return null;
    }

    private static boolean guideItemVisible(MinecraftServer server, Item item) {
        return disabledGuideFeature(server, item) == null;
    }

    /**
     * Unlike the craft check, each feature group after the frost block returns as soon as the item
     * matches, whether the feature is on or off, so a matched item never reaches later groups.
     */
    private static ServerFeature disabledGuideFeature(MinecraftServer server, Item item) {
        // Frost items that pass this check still go through the remaining gates (the frost template is also armor upgrade content)
        if ((item == ModItems.FROST_CRYSTAL_INGOT
                || item == ModItems.FROST_NEXUS_SHARD
                || item == ModItems.FROST_KEY
                || item == ModItems.FROST_BLADE
                || item == ModItems.FROST_UPGRADE_TEMPLATE
                || item == ModItems.FROST_NEXUS_HELMET
                || item == ModItems.FROST_NEXUS_CHESTPLATE
                || item == ModItems.FROST_NEXUS_LEGGINGS
                || item == ModItems.FROST_NEXUS_BOOTS)
                && !enabled(server, ServerFeature.FROST_NEXUS_EQUIPMENT)) {
            return ServerFeature.FROST_NEXUS_EQUIPMENT;
        }
        if (isArmorUpgradeContent(item)) {
            return enabled(server, ServerFeature.THORIUM_ARMOR_FUEL)
                    ? null
                    : ServerFeature.THORIUM_ARMOR_FUEL;
        }
        if (item == ModItems.INSO_FIRE_CHARGE) {
            return enabled(server, ServerFeature.INSO_FIRE_CHARGE)
                    ? null
                    : ServerFeature.INSO_FIRE_CHARGE;
        }
        if (item == ModItems.NEXUS_BATTERY || item == ModItems.NEXUS_WARHAMMER) {
            return enabled(server, ServerFeature.NEXUS_WARHAMMER_ABILITIES)
                    ? null
                    : ServerFeature.NEXUS_WARHAMMER_ABILITIES;
        }
        if (item == ModItems.LIFESTEAL_CHAMPION_BLADE || item == ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED) {
            return enabled(server, ServerFeature.CHAMPION_BLADE_ABILITIES)
                    ? null
                    : ServerFeature.CHAMPION_BLADE_ABILITIES;
        }
        if (isThoriumBladeContent(item)) {
            return enabled(server, ServerFeature.THORIUM_BLADE_ABILITIES)
                    ? null
                    : ServerFeature.THORIUM_BLADE_ABILITIES;
        }
        // The beacon is hidden if either TEAMS or TEAM_CLAIMS is off, and TEAM_CLAIMS is reported
        // even when only TEAMS is off.
        if (item == ModItems.CLAIM_BEACON && (!enabled(server, ServerFeature.TEAMS) || !enabled(server, ServerFeature.TEAM_CLAIMS))) {
            return ServerFeature.TEAM_CLAIMS;
        }
        if (item == ModItems.ADMIN_CLAIM_BLOCK && !enabled(server, ServerFeature.ADMIN_CLAIMS)) {
            return ServerFeature.ADMIN_CLAIMS;
        }
        if (item == ModItems.NEXUS_SENTINEL_SPAWN_EGG && !enabled(server, ServerFeature.NEXUS_SENTINEL)) {
            return ServerFeature.NEXUS_SENTINEL;
        }
        if ((item == ModItems.THORIUM_JUGGERNAUT_SPAWN_EGG || item == ModItems.THORIUM_COLOSSUS_SPAWN_EGG)
                && !enabled(server, ServerFeature.TRIAL_JUGGERNAUTS)) {
            return ServerFeature.TRIAL_JUGGERNAUTS;
        }
        if ((item == ModItems.THORIUM_ACID || item == ModItems.THORIUM_ACID_BUCKET)
                && !enabled(server, ServerFeature.THORIUM_ACID_DAMAGE)) {
            return ServerFeature.THORIUM_ACID_DAMAGE;
        }
        return null;
    }

    /**
     * Includes the frost template, so even with frost equipment on it is refused or hidden while
     * armour fuel is off.
     */
    private static boolean isArmorUpgradeContent(Item item) {
        return item == ModItems.ARMOR_UPGRADE_BENCH
                || item == ModItems.THORIUM_UPGRADE_TEMPLATE
                || item == ModItems.FROST_UPGRADE_TEMPLATE
                || item == ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE;
    }

    private static boolean isThoriumBladeContent(Item item) {
        return item == ModItems.THORIUM_BLADE
                || item == ModItems.THORIUM_WITHER_FRAGMENT
                || item == ModItems.THORIUM_BLADE_FRAGMENT;
    }

    /**
     * Only items listed here can appear in hiddenItemIds, and a gated item missing from this list
     * is never hidden. List.of builds a new immutable list on each call and throws on null
     * elements, so every ModItems field must be set before the first call.
     */
    private static List<Item> guideControlledItems() {
        return List.of(
                ModItems.THORIUM_ACID,
                ModItems.THORIUM_ACID_BUCKET,
                ModItems.THORIUM_BLADE,
                ModItems.THORIUM_WITHER_FRAGMENT,
                ModItems.THORIUM_BLADE_FRAGMENT,
                ModItems.FROST_CRYSTAL_INGOT,
                ModItems.FROST_NEXUS_SHARD,
                ModItems.FROST_KEY,
                ModItems.FROST_BLADE,
                ModItems.FROST_UPGRADE_TEMPLATE,
                ModItems.FROST_NEXUS_HELMET,
                ModItems.FROST_NEXUS_CHESTPLATE,
                ModItems.FROST_NEXUS_LEGGINGS,
                ModItems.FROST_NEXUS_BOOTS,
                ModItems.ARMOR_UPGRADE_BENCH,
                ModItems.THORIUM_UPGRADE_TEMPLATE,
                ModItems.LAPIS_NEXUS_UPGRADE_TEMPLATE,
                ModItems.INSO_FIRE_CHARGE,
                ModItems.NEXUS_BATTERY,
                ModItems.NEXUS_WARHAMMER,
                ModItems.LIFESTEAL_CHAMPION_BLADE,
                ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED,
                ModItems.CLAIM_BEACON,
                ModItems.ADMIN_CLAIM_BLOCK,
                ModItems.NEXUS_SENTINEL_SPAWN_EGG,
                ModItems.THORIUM_JUGGERNAUT_SPAWN_EGG,
                ModItems.THORIUM_COLOSSUS_SPAWN_EGG
        );
    }

    /**
     * Looks up AdminState afresh on each call; nothing is cached in this class.
     */
    private static boolean enabled(MinecraftServer server, ServerFeature feature) {
        return AdminState.get(server).isEnabled(feature);
    }
}
