/*
 * Measures the damage an entity really lost, health plus absorption, across hurtServer and reports
 * it to EndFightManager. The head hook stores the total before damage, and the return hook
 * subtracts the total after. Both hooks must run on the same call for the difference to mean
 * anything.
 */
package com.jalsaza.mixin;

import com.jalsaza.endfight.EndFightManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityEndFightDamageMixin {
	/**
	 * Per-entity scratch value, overwritten at the start of each hurtServer call.
	 */
	@Unique
	private float thoriumsmp$effectiveHealthBeforeDamage;

	@Inject(method = "hurtServer", at = @At("HEAD"))
	private void thoriumsmp$captureHealthBeforeEndFightDamage(ServerLevel level, DamageSource source, float originalDamage, CallbackInfoReturnable<Boolean> callback) {
		LivingEntity entity = (LivingEntity) (Object) this;
		this.thoriumsmp$effectiveHealthBeforeDamage = entity.getHealth() + entity.getAbsorptionAmount();
	}

	@Inject(method = "hurtServer", at = @At("RETURN"))
	private void thoriumsmp$recordEndFightDamage(ServerLevel level, DamageSource source, float originalDamage, CallbackInfoReturnable<Boolean> callback) {
		// Calls that returned false, meaning the hit was not applied, are never reported.
		if (!Boolean.TRUE.equals(callback.getReturnValue())) {
			return;
		}

		LivingEntity entity = (LivingEntity) (Object) this;
		float effectiveHealthAfterDamage = entity.getHealth() + entity.getAbsorptionAmount();
		// Example: 20 health plus 4 absorption before and 14 plus 0 after records 10, whatever the
		// raw damage was; a net gain clamps to 0 and is skipped.
		float effectiveDamage = Math.max(0.0f, this.thoriumsmp$effectiveHealthBeforeDamage - effectiveHealthAfterDamage);
		if (effectiveDamage > 0.0f) {
			EndFightManager.get(level.getServer()).recordDamage(entity, source, effectiveDamage);
		}
	}
}
