/*
 * Each server tick, scans every online player's inventory and equipment slots and rewrites
 * enchantments on this mod's items. Fire Aspect is removed from any enchanted item whose registry
 * namespace is thoriumsmp, and the thorium blade keeps only Unbreaking and Mending. Each strip
 * method returns whether it changed the stack, and any change marks the inventory dirty and
 * resyncs the open menu.
 */
package com.jalsaza.balance;

import com.jalsaza.registry.ModItems;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

public final class FireAspectGuard {
    private FireAspectGuard() {
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(FireAspectGuard::stripFromPlayers);
    }

    public static boolean stripFireAspect(ItemStack stack) {
        // The cheap checks run before the registry lookup and the enchantment scan, and an
        // untouched stack returns false so it triggers no sync.
        if (stack.isEmpty() || !stack.isEnchanted() || !isThoriumItem(stack) || !hasFireAspect(stack)) {
            return false;
        }

        EnchantmentHelper.updateEnchantments(
                stack,
                enchantments -> enchantments.removeIf(enchantment -> enchantment.is(Enchantments.FIRE_ASPECT))
        );
        return true;
    }

    private static void stripFromPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            stripFromPlayer(player);
        }
    }

    private static void stripFromPlayer(ServerPlayer player) {
        boolean changed = false;
        Inventory inventory = player.getInventory();

        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // The |= form still calls both methods: for a blade with Sharpness, Fire Aspect and
            // Mending, the first call drops Fire Aspect and the second drops Sharpness, leaving
            // Mending.
            changed |= stripFireAspect(stack);
            changed |= stripDisallowedThoriumBladeEnchantments(stack);
        }

        // Equipment slots may hold stacks already seen above; a second pass finds nothing left to
        // strip and returns false.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            changed |= stripFireAspect(stack);
            changed |= stripDisallowedThoriumBladeEnchantments(stack);
        }

        if (changed) {
            inventory.setChanged();
            // Without these calls the client could keep showing the old enchantments until some
            // other inventory update arrives.
            player.containerMenu.broadcastChanges();
        }
    }

    private static boolean stripDisallowedThoriumBladeEnchantments(ItemStack stack) {
        if (!stack.is(ModItems.THORIUM_BLADE) || !stack.isEnchanted()) {
            return false;
        }

        // Checks before rewriting, so a blade with only allowed enchantments is left as is and
        // reports no change.
        boolean hasDisallowed = stack.getEnchantments().keySet().stream()
                .anyMatch(enchantment -> !isAllowedThoriumBladeEnchantment(enchantment));
        if (!hasDisallowed) {
            return false;
        }

        EnchantmentHelper.updateEnchantments(
                stack,
                enchantments -> enchantments.removeIf(enchantment -> !isAllowedThoriumBladeEnchantment(enchantment))
        );
        return true;
    }

    private static boolean isAllowedThoriumBladeEnchantment(Holder<Enchantment> enchantment) {
        return enchantment.is(Enchantments.UNBREAKING) || enchantment.is(Enchantments.MENDING);
    }

    private static boolean hasFireAspect(ItemStack stack) {
        return stack.getEnchantments().keySet().stream()
                .anyMatch(enchantment -> enchantment.is(Enchantments.FIRE_ASPECT));
    }

    private static boolean isThoriumItem(ItemStack stack) {
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // A null id yields false, so only items registered under the thoriumsmp namespace count.
        return id != null && "thoriumsmp".equals(id.getNamespace());
    }
}
