/*
 * Holds armor, toughness and knockback resistance bonuses as one immutable record, with three
 * presets rising from THORIUM through LAPIS_NEXUS to FROST_NEXUS.
 */
package com.jalsaza.armor;

public record ArmorStatProfile(double armorBonus, double toughnessBonus, double knockbackResistanceBonus) {
	public static final ArmorStatProfile THORIUM = new ArmorStatProfile(1.0, 1.0, 0.02);
	public static final ArmorStatProfile LAPIS_NEXUS = new ArmorStatProfile(1.5, 1.5, 0.05);
	public static final ArmorStatProfile FROST_NEXUS = new ArmorStatProfile(2.5, 2.0, 0.10);
}
