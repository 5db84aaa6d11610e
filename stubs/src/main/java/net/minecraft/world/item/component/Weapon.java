// Stand-in for the host (Minecraft 26.2): the weapon component (durability per hit, shield disabling).
package net.minecraft.world.item.component;

public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
	public Weapon(int itemDamagePerAttack) { this(itemDamagePerAttack, 0.0F); }
}
