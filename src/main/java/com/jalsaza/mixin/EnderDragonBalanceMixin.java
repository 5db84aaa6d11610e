/*
 * Makes the Ender Dragon tougher: its max health constant 200 becomes 320, the contact damage
 * constant 10 becomes 16 and the knockback damage constant 5 becomes 8. Its wall check is
 * cancelled in the End, so its body breaks no blocks there. Each server-side aiStep also moves
 * dragons whose saved base max health differs from 320 onto the new value.
 */
package com.jalsaza.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderDragon.class)
public abstract class EnderDragonBalanceMixin {
	private static final double DRAGON_MAX_HEALTH = 320.0;

	@ModifyConstant(method = "createAttributes", constant = @Constant(doubleValue = 200.0))
	private static double thoriumsmp$increaseDragonMaxHealth(double original) {
		return DRAGON_MAX_HEALTH;
	}

	/**
	 * Dragons loaded from a save keep their stored base max health, which the changed attribute
	 * default alone would not update.
	 */
	@Inject(method = "aiStep", at = @At("HEAD"))
	private void thoriumsmp$syncSavedDragonHealth(CallbackInfo callback) {
		EnderDragon dragon = (EnderDragon) (Object) this;
		if (!dragon.level().isClientSide()) {
			applyDragonHealth(dragon);
		}
	}

	@Inject(method = "checkWalls", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$protectEndBlocks(ServerLevel level, AABB body, CallbackInfoReturnable<Boolean> callback) {
		// Cancelling with false skips the whole vanilla wall check in the End, including the
		// blocks it would break.
		if (Level.END.equals(level.dimension())) {
			callback.setReturnValue(false);
		}
	}

	private static final float DRAGON_CONTACT_DAMAGE = 16.0f;
	private static final float DRAGON_KNOCKBACK_DAMAGE = 8.0f;

	@ModifyConstant(method = "hurt(Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;)V", constant = @Constant(floatValue = 10.0f))
	private float thoriumsmp$increaseDragonContactDamage(float original) {
		return DRAGON_CONTACT_DAMAGE;
	}

	@ModifyConstant(method = "knockBack(Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;)V", constant = @Constant(floatValue = 5.0f))
	private float thoriumsmp$increaseDragonKnockbackDamage(float original) {
		return DRAGON_KNOCKBACK_DAMAGE;
	}

	private static void applyDragonHealth(EnderDragon dragon) {
		AttributeInstance maxHealth = dragon.getAttribute(Attributes.MAX_HEALTH);
		// Skips when the attribute is missing or already within 0.01 of 320, so the rescale
		// happens once per dragon.
		if (maxHealth == null || Math.abs(maxHealth.getBaseValue() - DRAGON_MAX_HEALTH) < 0.01) {
			return;
		}

		float currentHealth = dragon.getHealth();
		// Floor of 1.0 keeps the division defined when a stored max is zero.
		double currentMaxHealth = Math.max(1.0, maxHealth.getBaseValue());
		float healthRatio = Math.clamp(currentHealth / (float) currentMaxHealth, 0.0f, 1.0f);
		maxHealth.setBaseValue(DRAGON_MAX_HEALTH);
		// Example: 150 of 200 gives a ratio of 0.75, so health becomes 240; the max keeps health
		// from ever being lowered.
		dragon.setHealth(Math.max(currentHealth, (float) DRAGON_MAX_HEALTH * healthRatio));
	}
}
