// Stand-in for the host (Minecraft 26.2): ThrownTrident, a thrown trident.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/**
 * A hit deals a fixed 8 damage once, without Minecraft's enchantment bonus.
 */
public class ThrownTrident extends AbstractArrow {
	private boolean dealtDamage;
	public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) { super(type, level); }
	@Override protected void onHitEntity(EntityHitResult hitResult) {
		Entity target = hitResult.getEntity();
		if (!dealtDamage && level() instanceof net.minecraft.server.level.ServerLevel level)
			target.hurtServer(level, damageSources().trident(this, getOwner() == null ? this : getOwner()), 8.0F);
		dealtDamage = true;
		setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
	}
}
