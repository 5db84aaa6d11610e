/*
 * Keeps champion blades in their awakened form and returns thrown ones from the void. On each
 * server tick every online player's inventory is converted and any attack-damage modifier under
 * the champion blade id is removed; recoverFromVoid is a separate entry point that returns true
 * only after moving a falling blade into its thrower's inventory and discarding the entity.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class ChampionBladeManager {
    private static final Identifier DAMAGE_BOOST_ID = ThoriumSMP.id("champion_blade_power");

    private ChampionBladeManager() {
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                normalizeInventory(player);
                AttributeInstance damage = player.getAttribute(Attributes.ATTACK_DAMAGE);
                if (damage != null) {
                    damage.removeModifier(DAMAGE_BOOST_ID);
                }
            }
        });
    }

    /**
     * Checks run in order and any failure returns false with the entity untouched; both the
     * feature switch and the thrower have to allow it. Example: with a world floor of -64 the item
     * must be below -72.
     */
    public static boolean recoverFromVoid(ItemEntity item) {
        if (!(item.level() instanceof ServerLevel level)) {
            return false;
        }
        if (!AdminState.get(level.getServer()).isEnabled(ServerFeature.CHAMPION_BLADE_ABILITIES)) {
            return false;
        }
        // Only recover once the item has fallen more than 8 blocks below the world's floor
        if (item.getY() >= level.getMinY() - 8) {
            return false;
        }
        if (!isChampionBlade(item.getItem())) {
            return false;
        }

        Entity thrower = item.getOwner();
        if (!(thrower instanceof ServerPlayer player)) {
            return false;
        }

        // Either form of the blade comes back as the awakened item with the same count.
        ItemStack recovered = item.getItem().transmuteCopy(
            ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED,
            item.getItem().getCount()
        );
        player.getInventory().placeItemBackInInventory(recovered);
        player.sendSystemMessage(Component.literal("Warden Blade returned from the void.").withStyle(ChatFormatting.AQUA));
        // Discarding after the copy is placed keeps the blade from being in the inventory and the
        // world at once.
        item.discard();
        return true;
    }

    public static boolean isChampionBlade(ItemStack stack) {
        return stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE) || stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED);
    }

    /**
     * Each plain blade in any slot is swapped for an awakened copy of equal count; awakened blades
     * and other stacks stay as they are.
     */
    private static void normalizeInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE)) {
                player.getInventory().setItem(slot, stack.transmuteCopy(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED, stack.getCount()));
            }
        }
    }
}
