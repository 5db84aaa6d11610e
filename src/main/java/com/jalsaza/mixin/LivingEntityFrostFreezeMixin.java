/*
 * Holds an entity in place while FrostBladeManager reports it frozen, using three LivingEntity
 * hooks. travel zeroes velocity and skips movement, jumpFromGround is skipped, and isImmobile
 * reports true. When the entity is not frozen, every hook leaves vanilla behaviour untouched.
 */
package com.jalsaza.mixin;

import com.jalsaza.frost.FrostBladeManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityFrostFreezeMixin {
	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$freezeTravel(Vec3 movementInput, CallbackInfo callback) {
		LivingEntity entity = (LivingEntity) (Object) this;
		if (FrostBladeManager.isFrozen(entity)) {
			// Clearing velocity stops existing momentum as well, not only new movement input.
			entity.setDeltaMovement(Vec3.ZERO);
			callback.cancel();
		}
	}

	@Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$freezeJump(CallbackInfo callback) {
		LivingEntity entity = (LivingEntity) (Object) this;
		if (FrostBladeManager.isFrozen(entity)) {
			callback.cancel();
		}
	}

	@Inject(method = "isImmobile", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$freezeMovement(CallbackInfoReturnable<Boolean> callback) {
		LivingEntity entity = (LivingEntity) (Object) this;
		if (FrostBladeManager.isFrozen(entity)) {
			// Only the frozen case overrides the result; otherwise the vanilla check decides.
			callback.setReturnValue(true);
		}
	}
}
