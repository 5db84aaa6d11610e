// Stand-in for the host (Minecraft 26.2): Projectile, an entity with an owner that can be shot and hit things.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
	private Entity owner;
	private UUID ownerId;
	private boolean leftOwner;
	private boolean hasBeenShot;

	protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

	public void setOwner(Entity owner) { this.owner = owner; this.ownerId = owner == null ? null : owner.getUUID(); }
	public Entity getOwner() { return owner != null && !owner.isRemoved() ? owner : null; }

	@Override public void tick() {
		if (!hasBeenShot) hasBeenShot = true;
		if (!leftOwner) leftOwner = owner == null || owner.isRemoved() || owner.distanceToSqr(this) > 4.0;
		super.tick();
	}

	/**
	 * Ignores inaccuracy, so there is no random spread as in Minecraft.
	 */
	public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
		Vec3 movement = new Vec3(x, y, z).normalize().scale(velocity);
		setDeltaMovement(movement);
		double horizontal = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
		setYRot((float) (Math.atan2(movement.x, movement.z) * 180.0 / Math.PI));
		setXRot((float) (Math.atan2(movement.y, horizontal) * 180.0 / Math.PI));
	}
	/**
	 * Does not add the shooter's own movement to the shot, unlike Minecraft.
	 */
	public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity, float inaccuracy) {
		float radians = (float) (Math.PI / 180.0);
		double x = -Math.sin(yRot * radians) * Math.cos(xRot * radians);
		double y = -Math.sin((xRot + roll) * radians);
		double z = Math.cos(yRot * radians) * Math.cos(xRot * radians);
		shoot(x, y, z, velocity, inaccuracy);
	}

	protected void onHit(HitResult hitResult) {
		if (hitResult instanceof EntityHitResult entityHit) onHitEntity(entityHit);
		else if (hitResult instanceof BlockHitResult blockHit) onHitBlock(blockHit);
	}
	protected void onHitEntity(EntityHitResult hitResult) {}
	protected void onHitBlock(BlockHitResult hitResult) {}
	public void hit(HitResult hitResult) { onHit(hitResult); }
	protected boolean canHitEntity(Entity target) { return target.canBeHitByProjectile() && !target.isSpectator() && (leftOwner || target != owner); }
}
