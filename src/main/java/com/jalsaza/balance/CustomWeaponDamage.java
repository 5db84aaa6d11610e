/*
 * Scales melee damage that one player deals to another according to the armor the victim wears.
 * adjustPlayerDamage picks a bonus table from the attacker's main-hand weapon. It then sums one
 * per-piece fraction for each of the four armor slots and multiplies the damage by one plus that
 * sum. Any other weapon or damage source leaves the damage unchanged.
 */
package com.jalsaza.balance;

import com.jalsaza.armor.ThoriumArmorPiece;
import com.jalsaza.registry.ModItems;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class CustomWeaponDamage {
    /**
     * Fractions apply per piece, in the order thorium, lapisNexus, frostNexus, and matching pieces
     * stack: the thorium blade against four thorium pieces adds 0.64.
     */
    private static final ArmorBonuses THORIUM_BLADE_BONUSES = new ArmorBonuses(0.16, 0.14, 0.12);
    private static final ArmorBonuses NEXUS_WARHAMMER_BONUSES = new ArmorBonuses(0.115, 0.10, 0.085);
    private static final ArmorBonuses WARDEN_BLADE_BONUSES = new ArmorBonuses(0.06, 0.05, 0.04);
    private static final List<EquipmentSlot> ARMOR_SLOTS = List.of(
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    );

    private CustomWeaponDamage() {
    }

    public static float adjustPlayerDamage(ServerPlayer victim, DamageSource source, float damage) {
        if (damage <= 0.0F || !source.is(DamageTypes.PLAYER_ATTACK) || !(source.getEntity() instanceof ServerPlayer attacker)) {
            return damage;
        }
        // The player must also be the direct hitter, so any hit where the credited player is not
        // the direct entity keeps its base damage.
        if (source.getDirectEntity() != attacker) {
            return damage;
        }

        ItemStack weapon = attacker.getMainHandItem();
        ArmorBonuses bonuses = bonusesFor(weapon);
        if (bonuses == null) {
            return damage;
        }

        double bonus = 0.0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            bonus += bonuses.bonusFor(victim.getItemBySlot(slot));
        }
        // Example: a thorium blade deals 10 damage to a victim in two thorium and two frost
        // pieces, giving a bonus of 0.16+0.16+0.12+0.12 = 0.56 and 15.6 damage.
        return (float) (damage * (1.0 + bonus));
    }

    private static ArmorBonuses bonusesFor(ItemStack weapon) {
        if (weapon.is(ModItems.THORIUM_BLADE)) {
            return THORIUM_BLADE_BONUSES;
        }
        if (weapon.is(ModItems.NEXUS_WARHAMMER)) {
            return NEXUS_WARHAMMER_BONUSES;
        }
        if (weapon.is(ModItems.LIFESTEAL_CHAMPION_BLADE) || weapon.is(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED)) {
            return WARDEN_BLADE_BONUSES;
        }
        return null;
    }

    // Extra damage fraction per armor piece, by the armor tier the victim wears
    private record ArmorBonuses(double thorium, double lapisNexus, double frostNexus) {
        double bonusFor(ItemStack armor) {
            // Frost is checked first, then lapis nexus, then thorium, so a piece that matches
            // several checks gets the earliest fraction; an empty slot or any other armor adds 0.
            if (ThoriumArmorPiece.isFrost(armor)) {
                return frostNexus;
            }
            if (ThoriumArmorPiece.isLapisNexus(armor)) {
                return lapisNexus;
            }
            return ThoriumArmorPiece.isThorium(armor) ? thorium : 0.0;
        }
    }
}
