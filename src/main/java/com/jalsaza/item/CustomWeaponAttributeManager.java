/*
 * Adjusts players' attack damage each server tick from what they hold in the main hand. Two
 * attack-damage modifiers with separate ids are managed: a flat -1 while a held Thorium Blade is
 * on cooldown, if the admin feature for its abilities is on, and a flat bonus for a Thorium Blade
 * or Nexus Warhammer held under Strength II or higher. Because the ids differ, each is added or
 * removed without touching the other.
 */
package com.jalsaza.item;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModItems;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public final class CustomWeaponAttributeManager {
    private static final Identifier COOLDOWN_PENALTY_ID = ThoriumSMP.id("thorium_blade_cooldown");
    private static final Identifier STRENGTH_BONUS_ID = ThoriumSMP.id("custom_weapon_strength_bonus");
    private static final double STRENGTH_TWO_BONUS = 2.0;
    private static final double STRENGTH_THREE_BONUS = 4.0;
    private static final AttributeModifier COOLDOWN_PENALTY = new AttributeModifier(
        COOLDOWN_PENALTY_ID,
        -1.0,
        AttributeModifier.Operation.ADD_VALUE
    );

    private CustomWeaponAttributeManager() {
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Read once per tick and shared by every player in the loop.
            boolean thoriumBladeEnabled = AdminState.get(server).isEnabled(ServerFeature.THORIUM_BLADE_ABILITIES);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                updateCooldownPenalty(player, thoriumBladeEnabled);
                updateStrengthBonus(player);
            }
        });
    }

    private static void updateCooldownPenalty(ServerPlayer player, boolean thoriumBladeEnabled) {
        AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null) {
            return;
        }

        ItemStack heldItem = player.getMainHandItem();
        // All three must hold; switching items or the cooldown ending drops the penalty at the
        // next end of tick.
        boolean onCooldown = thoriumBladeEnabled
            && heldItem.is(ModItems.THORIUM_BLADE)
            && player.getCooldowns().isOnCooldown(heldItem);
        if (onCooldown) {
            attackDamage.addOrUpdateTransientModifier(COOLDOWN_PENALTY);
        } else {
            attackDamage.removeModifier(COOLDOWN_PENALTY_ID);
        }
    }

    private static void updateStrengthBonus(ServerPlayer player) {
        AttributeInstance attackDamage = player.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage == null) {
            return;
        }

        double bonusAmount = strengthBonus(player);
        AttributeModifier existing = attackDamage.getModifier(STRENGTH_BONUS_ID);
        if (bonusAmount <= 0.0D) {
            if (existing != null) {
                attackDamage.removeModifier(STRENGTH_BONUS_ID);
            }
            return;
        }

        // The modifier is only rewritten when missing or when its amount changed, so a steady
        // bonus is left in place between ticks. Example: moving from Strength III to Strength II
        // changes 4.0 to 2.0 and triggers one update.
        if (existing == null || Double.compare(existing.amount(), bonusAmount) != 0) {
            attackDamage.addOrUpdateTransientModifier(new AttributeModifier(
                STRENGTH_BONUS_ID,
                bonusAmount,
                AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    private static double strengthBonus(ServerPlayer player) {
        ItemStack mainHand = player.getMainHandItem();
        if (!mainHand.is(ModItems.THORIUM_BLADE) && !mainHand.is(ModItems.NEXUS_WARHAMMER)) {
            return 0.0D;
        }

        MobEffectInstance strength = player.getEffect(MobEffects.STRENGTH);
        if (strength == null) {
            return 0.0D;
        }
        if (strength.getAmplifier() >= 2) {
            return STRENGTH_THREE_BONUS;
        }
        if (strength.getAmplifier() == 1) {
            return STRENGTH_TWO_BONUS;
        }
        return 0.0D;
    }
}
