/*
 * Works out how much raw damage each King attack deals by aiming for a target number of hearts
 * against a fixed reference armour set. raw() reads per-attack config overrides and scales the
 * damage by rage rank. hit() then caps that amount so the player's actual armour, toughness and
 * Protection still leave no more than the attack's safety health. afterProtection applies the
 * standard armour formula, and rawForHealth inverts it by bisection.
 */
package com.jalsaza.finale.boss;

import com.jalsaza.finale.FinaleConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Converts heart targets into raw damage for the King's attacks, using armour, toughness and Protection, and caps
 * each hit by a per-attack safety health.
 */
public final class KingDamage {
    /**
     * openingHearts and rageHearts are hearts at rank 0 and rank 3 against the reference gear.
     * safetyHealth is in health points, so 12 is six hearts.
     */
    public enum Attack {
        MELEE("boss_melee", 1.5, 2.75, 12),
        SLAM("slam", 2.0, 3.5, 14),
        STOMP("stomp", 1.75, 2.75, 12),
        SWEEP("sweep", 1.5, 2.5, 12),
        RUPTURE("rupture", 1.75, 3, 14),
        RAGE("rage_wave", 2, 3, 14),
        PUNCH("ground_punch", 4, 5, 16),
        PUNCH_WAVE("ground_punch_wave", 1.5, 2, 12);

        public final String key;
        public final double openingHearts;
        public final double rageHearts;
        public final double safetyHealth;

        Attack(String key, double openingHearts, double rageHearts, double safetyHealth) {
            this.key = key;
            this.openingHearts = openingHearts;
            this.rageHearts = rageHearts;
            this.safetyHealth = safetyHealth;
        }
    }

    private KingDamage() {
    }

    /** Damage left after armour, toughness and Protection reduction. */
    public static double afterProtection(double rawDamage, double armour, double toughness, double protection) {
        // Example: raw 10, armour 20, toughness 8 gives 20 - 10/4 = 17.5 effective armour, then 10
        // × (1 - 0.7) = 3. With Protection 16 that becomes 3 × 0.36 = 1.08.
        double effectiveArmour = Math.clamp(armour - rawDamage / (2 + toughness / 4), armour * 0.2, 20);
        return rawDamage * (1 - effectiveArmour / 25) * (1 - Math.clamp(protection, 0, 20) / 25);
    }

    /** Finds by bisection the raw damage that deals the target health after protection. */
    public static double rawForHealth(double targetHealth, double armour, double toughness, double protection) {
        double low = 0;
        // The search range is at least 100, or thirty times the target.
        double high = Math.max(100, targetHealth * 30);
        // Forty halvings shrink a range of 100 to about 1e-10, which is far below a visible health
        // difference.
        for (int i = 0; i < 40; i++) {
            double middle = (low + high) / 2;
            if (afterProtection(middle, armour, toughness, protection) < targetHealth) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) / 2;
    }

    /** Raw damage for the given hearts against armour 30, toughness 20 and Protection 16, divided by 1.5. */
    public static double referenceRaw(double hearts) {
        return rawForHealth(hearts * 2, 30, 20, 16) / 1.5;
    }

    public static float raw(Attack attack, int rank) {
        // Both values can be overridden in FinaleConfig. The defaults come from the heart targets.
        double opening = FinaleConfig.value(attack.key + "_damage", referenceRaw(attack.openingHearts));
        double rageMultiplier = FinaleConfig.value(attack.key + "_rage_multiplier",
                referenceRaw(attack.rageHearts) / referenceRaw(attack.openingHearts));
        // Rank is clamped to 0 to 3 and interpolates linearly. With a multiplier of 1.6, rank 0
        // gives opening, rank 1 gives opening × 1.2 and rank 3 gives opening × 1.6.
        return (float) (opening * (1 + (rageMultiplier - 1) * Math.clamp(rank, 0, 3) / 3));
    }

    public static boolean hit(ThoriumKingEntity king, ServerPlayer player, Attack attack, int rank) {
        ServerLevel level = (ServerLevel) king.level();
        DamageSource source = level.damageSources().mobAttack(king);
        float requested = raw(attack, rank);
        double hardMode = level.getDifficulty() == Difficulty.HARD ? 1.5 : 1;
        // The ceiling is the raw damage that would deal exactly safetyHealth to this player's
        // armour, toughness and Protection against this source.
        double safetyCeiling = rawForHealth(attack.safetyHealth, player.getArmorValue(),
                player.getAttributeValue(Attributes.ARMOR_TOUGHNESS),
                EnchantmentHelper.getDamageProtection(level, player, source)) / hardMode;
        // The smaller of the two is used, so the configured damage can only be lowered here. The
        // return value is the player's hurt result.
        return player.hurtServer(level, source, (float) Math.min(requested, safetyCeiling));
    }
}
