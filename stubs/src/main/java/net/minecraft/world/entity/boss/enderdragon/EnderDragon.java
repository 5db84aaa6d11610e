// Stand-in for the host (Minecraft 26.2): EnderDragon, the End boss (no AI: aiStep, wall checks and hits are plain hooks).
package net.minecraft.world.entity.boss.enderdragon;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EnderDragon extends Mob implements Enemy {
	public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); setNoGravity(true); }

	public static AttributeSupplier.Builder createAttributes() { return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 200.0); }

	@Override public void aiStep() { super.aiStep(); }
	/**
	 * Breaks nothing and reports false; the game destroys blocks the box touches when allowed.
	 */
	private boolean checkWalls(ServerLevel level, AABB box) { return false; }
	/**
	 * Only hurts; the game also pushes each living entity away.
	 */
	private void knockBack(ServerLevel level, List<Entity> entities) {
		for (Entity entity : entities) if (entity instanceof LivingEntity living) living.hurtServer(level, damageSources().mobAttack(this), 5.0F);
	}
	private void hurt(ServerLevel level, List<Entity> entities) {
		for (Entity entity : entities) if (entity instanceof LivingEntity) entity.hurtServer(level, damageSources().mobAttack(this), 10.0F);
	}
}
