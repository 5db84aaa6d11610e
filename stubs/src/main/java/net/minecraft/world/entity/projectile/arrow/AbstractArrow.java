// Stand-in for the host (Minecraft 26.2): AbstractArrow, an arrow-like projectile that can be picked up.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
	public Pickup pickup = Pickup.DISALLOWED;
	protected boolean inGround;
	private double baseDamage = 2.0;
	private ItemStack pickupItemStack = ItemStack.EMPTY;

	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
	protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, ItemStack pickupItemStack) { this(type, level); this.pickupItemStack = pickupItemStack.copy(); }

	protected ItemStack getPickupItem() { return pickupItemStack.copy(); }

	/**
	 * Damage is the speed times base damage, rounded up, with no critical bonus or piercing, and
	 * the arrow is always discarded, never bouncing off as in Minecraft.
	 */
	@Override protected void onHitEntity(EntityHitResult hitResult) {
		Entity target = hitResult.getEntity();
		float damage = (float) Math.ceil(Math.clamp(getDeltaMovement().length() * baseDamage, 0.0, Integer.MAX_VALUE));
		if (level() instanceof net.minecraft.server.level.ServerLevel level && damage > 0)
			target.hurtServer(level, damageSources().arrow(this, getOwner() == null ? this : getOwner()), damage);
		discard();
	}

	public void playerTouch(Player player) {
		if (!inGround || isRemoved()) return;
		if (pickup == Pickup.ALLOWED && player.getInventory().add(getPickupItem())) discard();
		else if (pickup == Pickup.CREATIVE_ONLY && player.isCreative()) discard();
	}

	public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
}
