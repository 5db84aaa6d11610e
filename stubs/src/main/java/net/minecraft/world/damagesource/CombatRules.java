// Stand-in for the host (Minecraft 26.2): CombatRules, armour and protection damage reduction.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
	public static final float MAX_ARMOR = 20.0F;
	public static final float ARMOR_PROTECTION_DIVIDER = 25.0F;
	public static final float BASE_ARMOR_TOUGHNESS = 2.0F;
	public static final float MIN_ARMOR_RATIO = 0.2F;

	private CombatRules() {}
	/**
	 * Ignores victim and source, so unlike Minecraft no weapon enchantment changes how much the
	 * armour counts.
	 */
	public static float getDamageAfterAbsorb(LivingEntity victim, float damage, DamageSource source, float totalArmor, float armorToughness) {
		float toughness = BASE_ARMOR_TOUGHNESS + armorToughness / 4.0F;
		float effectiveArmor = Math.clamp(totalArmor - damage / toughness, totalArmor * MIN_ARMOR_RATIO, MAX_ARMOR);
		return damage * (1.0F - effectiveArmor / ARMOR_PROTECTION_DIVIDER);
	}
	public static float getDamageAfterMagicAbsorb(float damage, float totalMagicArmor) {
		return damage * (1.0F - Math.clamp(totalMagicArmor, 0.0F, MAX_ARMOR) / ARMOR_PROTECTION_DIVIDER);
	}
}
