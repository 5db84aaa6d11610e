/*
 * Adjusts vanilla balance. It caps the stack sizes of enchanted golden apples and wind charges and
 * keeps maces, spears and netherite armor out of creative tabs, loot and player inventories. It
 * also reshapes trial vault loot and enchanted-apple chest loot. The loot handler first filters
 * removed items, then tunes trial vault tables, and only when the ENCHANTED_APPLE_LOOT feature is
 * enabled thins enchanted apples by a per-table keep chance.
 */
package com.jalsaza.balance;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;

public final class VanillaBalanceTweaks {
    private static final int ENCHANTED_GOLDEN_APPLE_STACK_SIZE = 16;
    private static final int WIND_CHARGE_STACK_SIZE = 32;
    /**
     * Keys are loot table ids as namespace:path strings; each value is the chance that a given
     * enchanted golden apple stack survives, so 0.30 keeps about three in ten.
     */
    private static final Map<String, Float> ENCHANTED_GOLDEN_APPLE_KEEP_CHANCES = Map.of(
            "minecraft:chests/ancient_city", 0.30f,
            "minecraft:chests/ancient_city_ice_box", 0.30f,
            "minecraft:chests/trial_chambers/reward", 0.50f,
            "minecraft:chests/trial_chambers/reward_unique", 0.35f,
            "minecraft:chests/trial_chambers/reward_ominous", 0.35f,
            "minecraft:chests/trial_chambers/reward_ominous_unique", 0.20f
    );
    /**
     * Includes the common reward tables, which get vault tuning but have no entry in the apple
     * keep-chance map.
     */
    private static final Set<String> TRIAL_VAULT_LOOT_TABLES = Set.of(
            "minecraft:chests/trial_chambers/reward",
            "minecraft:chests/trial_chambers/reward_common",
            "minecraft:chests/trial_chambers/reward_unique",
            "minecraft:chests/trial_chambers/reward_ominous",
            "minecraft:chests/trial_chambers/reward_ominous_common",
            "minecraft:chests/trial_chambers/reward_ominous_unique"
    );
    private static final Set<Item> REMOVED_SURVIVAL_ITEMS = Set.of(
            Items.MACE,
            Items.WOODEN_SPEAR,
            Items.STONE_SPEAR,
            Items.COPPER_SPEAR,
            Items.IRON_SPEAR,
            Items.GOLDEN_SPEAR,
            Items.DIAMOND_SPEAR,
            Items.NETHERITE_SPEAR,
            Items.NETHERITE_HELMET,
            Items.NETHERITE_CHESTPLATE,
            Items.NETHERITE_LEGGINGS,
            Items.NETHERITE_BOOTS
    );

    private VanillaBalanceTweaks() {
    }

    public static void initialize() {
        DefaultItemComponentEvents.MODIFY.register(context -> {
            // Sets the default max stack size for every stack of these items, replacing the
            // vanilla value.
            context.modify(Items.ENCHANTED_GOLDEN_APPLE, components ->
                    components.set(DataComponents.MAX_STACK_SIZE, ENCHANTED_GOLDEN_APPLE_STACK_SIZE));
            context.modify(Items.WIND_CHARGE, components ->
                    components.set(DataComponents.MAX_STACK_SIZE, WIND_CHARGE_STACK_SIZE));
        });
        CreativeModeTabEvents.MODIFY_OUTPUT_ALL.register((tab, output) -> {
            // Filters both the tab view and the search results; otherwise removed items would
            // still appear in creative search.
            output.getDisplayStacks().removeIf(VanillaBalanceTweaks::isRemovedSurvivalWeapon);
            output.getSearchTabStacks().removeIf(VanillaBalanceTweaks::isRemovedSurvivalWeapon);
        });
        LootTableEvents.MODIFY_DROPS.register((holder, context, drops) -> {
            drops.removeIf(VanillaBalanceTweaks::isRemovedSurvivalWeapon);
            holder.unwrapKey().ifPresent(key -> {
                // Matched against the string keys above; a loot table without a registry key skips
                // both the vault tuning and the apple thinning.
                String lootTable = key.identifier().toString();
                if (TRIAL_VAULT_LOOT_TABLES.contains(lootTable)) {
                    tuneTrialVaultDrops(context, drops);
                }

                if (!AdminState.get(context.getLevel().getServer()).isEnabled(ServerFeature.ENCHANTED_APPLE_LOOT)) {
                    return;
                }

                Float keepChance = ENCHANTED_GOLDEN_APPLE_KEEP_CHANCES.get(lootTable);
                if (keepChance == null) {
                    return;
                }
                // Draws a fresh roll for every stack in the drops, apple or not; an apple is
                // removed when its roll exceeds the keep chance, e.g. roll 0.42 against 0.30
                // removes it and 0.18 keeps it.
                drops.removeIf(stack -> shouldRemoveEnchantedGoldenApple(
                        stack,
                        context.getRandom().nextFloat(),
                        keepChance
                ));
            });
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // There is no instabuild exemption here, so creative players lose these items too,
            // with one overlay message per player per tick.
            server.getPlayerList().getPlayers().forEach(player -> {
                boolean removed = false;
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (isRemovedSurvivalWeapon(stack)) {
                        player.getInventory().setItem(slot, ItemStack.EMPTY);
                        removed = true;
                    }
                }
                if (removed) {
                    player.sendOverlayMessage(Component.translatable("message.thoriumsmp.removed_survival_weapon"));
                }
            });
        });
    }

    public static boolean isRemovedSurvivalWeapon(ItemStack stack) {
        return !stack.isEmpty() && REMOVED_SURVIVAL_ITEMS.contains(stack.getItem());
    }

    private static void tuneTrialVaultDrops(LootContext context, List<ItemStack> drops) {
        // Each heavy core is kept when its roll is at most 0.85, about 85 percent of the time. The
        // extra drops use independent rolls: 12 percent for 1 or 2 thorium ingots, since
        // nextInt(2) is 0 or 1, and 5 percent for an upgrade template.
        drops.removeIf(stack -> stack.is(Items.HEAVY_CORE) && context.getRandom().nextFloat() > 0.85f);
        if (context.getRandom().nextFloat() < 0.12f) {
            drops.add(new ItemStack(ModItems.THORIUM_INGOT, 1 + context.getRandom().nextInt(2)));
        }
        if (context.getRandom().nextFloat() < 0.05f) {
            drops.add(new ItemStack(ModItems.THORIUM_UPGRADE_TEMPLATE));
        }
    }

    private static boolean shouldRemoveEnchantedGoldenApple(ItemStack stack, float roll, float keepChance) {
        // nextFloat lies in [0, 1), so the chance that an apple stays equals keepChance.
        return stack.getItem() == Items.ENCHANTED_GOLDEN_APPLE && roll > keepChance;
    }
}
