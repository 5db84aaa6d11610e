/*
 * Each server tick, gives every online player a flat one-point attack damage penalty while a
 * Thorium Blade in the main hand is on cooldown and the blade ability feature is enabled, and
 * otherwise removes that penalty. initialize must run once at startup to register the tick handler
 * that drives updatePenalty.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public final class ThoriumBladeCooldownManager {
    /**
     * The same ID is used to add and to remove the modifier, so the two calls always refer to one
     * entry.
     */
    private static final Identifier PENALTY_ID = ThoriumSMP.id("thorium_blade_cooldown");
    // Attack damage reduction applied while the held blade is on cooldown
    private static final AttributeModifier COOLDOWN_PENALTY = new AttributeModifier(
            PENALTY_ID,
            -1.0D,
            AttributeModifier.Operation.ADD_VALUE
    );

    private ThoriumBladeCooldownManager() {
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            // The feature flag is read once per tick for all players; turning the feature off
            // strips the penalties on the next tick.
            boolean enabled = AdminState.get(server).isEnabled(ServerFeature.THORIUM_BLADE_ABILITIES);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                updatePenalty(player, enabled);
            }
        });
    }

    private static void updatePenalty(ServerPlayer player, boolean enabled) {
        AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        // Players without an attack damage attribute are skipped.
        if (attackDamage == null) {
            return;
        }

        ItemStack mainHand = player.getMainHandItem();
        // Held item and cooldown are checked fresh every tick, so switching items or the cooldown
        // ending clears the penalty within one tick.
        boolean coolingDown = enabled && mainHand.is(ModItems.THORIUM_BLADE) && player.getCooldowns().isOnCooldown(mainHand);
        if (coolingDown) {
            // A repeated call replaces the entry with the same ID, so the penalty never stacks; as
            // ADD_VALUE, a total of 8 becomes 7.
            attackDamage.addOrUpdateTransientModifier(COOLDOWN_PENALTY);
        } else {
            attackDamage.removeModifier(PENALTY_ID);
        }
    }
}
