// Stand-in for the host (Minecraft 26.2): ThrownEnderpearl, a thrown ender pearl.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Has no hit handling, so landing teleports no one, unlike Minecraft.
 */
public class ThrownEnderpearl extends ThrowableItemProjectile {
	public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, Level level) { super(type, level); }
	public ThrownEnderpearl(EntityType<? extends ThrownEnderpearl> type, LivingEntity owner, Level level, ItemStack stack) { super(type, owner, level, stack); }
	@Override protected Item getDefaultItem() { return Items.ENDER_PEARL; }
}
