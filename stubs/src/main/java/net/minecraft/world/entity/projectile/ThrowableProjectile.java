// Stand-in for the host (Minecraft 26.2): ThrowableProjectile, a thrown projectile.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
	protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) { super(type, level); }
	protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z, Level level) { this(type, level); setPos(x, y, z); }
	protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity owner, Level level) {
		this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level);
		setOwner(owner);
	}
	protected double getDefaultGravity() { return 0.03; }

	/** Flies along its movement in small steps: the first block with a collision shape or hittable entity on the way is hit (onHit); then drag and gravity. */
	@Override public void tick() {
		super.tick();
		if (isRemoved() || level() == null || level().isClientSide()) return;
		Vec3 from = position(), movement = getDeltaMovement();
		// Samples points 0.1 apart and entities within 0.25 of each, rather than Minecraft's exact
		// ray and box sweep, so a thin corner can be missed.
		int steps = Math.max(1, (int) Math.ceil(movement.length() / 0.1));
		BlockPos last = BlockPos.containing(from);
		for (int i = 1; i <= steps; i++) {
			Vec3 at = from.add(movement.scale(i / (double) steps));
			BlockPos pos = BlockPos.containing(at);
			if (!pos.equals(last) && !level().getBlockState(pos).getCollisionShape(level(), pos).isEmpty()) {
				Direction face = pos.getY() != last.getY() ? (pos.getY() < last.getY() ? Direction.UP : Direction.DOWN)
						: pos.getX() != last.getX() ? (pos.getX() < last.getX() ? Direction.EAST : Direction.WEST)
						: (pos.getZ() < last.getZ() ? Direction.SOUTH : Direction.NORTH);
				setPos(at.x, at.y, at.z);
				hit(new BlockHitResult(at, face, pos, false));
				return;
			}
			last = pos;
			for (Entity target : level().getEntities(this, new AABB(at, at).inflate(0.25), this::canHitEntity)) {
				setPos(at.x, at.y, at.z);
				hit(new EntityHitResult(target));
				return;
			}
		}
		Vec3 to = from.add(movement);
		setPos(to.x, to.y, to.z);
		// Drag is always 0.99, with none of Minecraft's stronger drag in water.
		setDeltaMovement(movement.scale(0.99).add(0.0, -getDefaultGravity(), 0.0));
		if (getY() < level().getMinY() - 64) discard();
	}
}
