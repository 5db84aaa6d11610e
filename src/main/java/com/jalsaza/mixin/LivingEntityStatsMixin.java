/*
 * When a living entity dies and the damage source's entity is a server player, passes that player
 * and the victim to the advancement and stats kill recorders.
 */
package com.jalsaza.mixin;

import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.stats.StatsManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityStatsMixin {
	/**
	 * Runs at the head of die, before vanilla death logic, for every kind of living entity,
	 * players included.
	 */
	@Inject(method = "die", at = @At("HEAD"))
	private void thoriumsmp$recordCustomMobKill(DamageSource source, CallbackInfo callback) {
		if (source.getEntity() instanceof ServerPlayer player) {
			ThoriumAdvancements.recordKill(player, (LivingEntity) (Object) this);
			StatsManager.recordCustomMobKill(player, (LivingEntity) (Object) this);
		}
	}
}
