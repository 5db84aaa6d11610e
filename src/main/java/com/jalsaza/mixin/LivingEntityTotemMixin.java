/*
 * Wraps LivingEntity's totem check for server players. At the start, CombatTagManager can refuse
 * the totem; at the end, a check that did save the player is recorded as a combat totem use.
 */
package com.jalsaza.mixin;

import com.jalsaza.admin.CombatTagManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** At most two totems save a player in one fight; each one used counts. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityTotemMixin {
	/**
	 * Forcing false at HEAD skips vanilla's check, so no totem is used and the damage goes ahead.
	 */
	@Inject(method = "checkTotemDeathProtection", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$limitCombatTotems(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
		if ((Object) this instanceof ServerPlayer player && !CombatTagManager.canUseCombatTotem(player, source)) {
			callback.setReturnValue(false);
		}
	}

	/**
	 * getReturnValueZ reads the primitive boolean. Only a check that returned true, meaning a
	 * totem saved the player, is recorded.
	 */
	@Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
	private void thoriumsmp$countCombatTotem(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
		if (callback.getReturnValueZ() && (Object) this instanceof ServerPlayer player) {
			CombatTagManager.recordCombatTotemUse(player, source);
		}
	}
}
