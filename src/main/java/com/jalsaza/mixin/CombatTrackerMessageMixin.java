/*
 * Replaces the death message when the dying entity is an invisible player or its killer is an
 * invisible player, writing "Unknown Player" in gray for whoever is invisible. When neither is,
 * the hook returns early and the vanilla message is built as usual.
 */
package com.jalsaza.mixin;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CombatTracker.class)
public abstract class CombatTrackerMessageMixin {
	/**
	 * The entity this combat tracker belongs to, i.e. the one whose death message is built.
	 */
	@Shadow
	@Final
	private LivingEntity mob;

	@Inject(method = "getDeathMessage", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$censorInvisiblePlayers(CallbackInfoReturnable<Component> callback) {
		DamageSource source = this.mob.getLastDamageSource();
		// A null damage source means no attacker, so only the victim's own invisibility can
		// trigger the replacement.
		Entity attackerEntity = source == null ? null : source.getEntity();
		boolean victimInvisible = this.mob instanceof Player && this.mob.hasEffect(MobEffects.INVISIBILITY);
		boolean attackerInvisible = attackerEntity instanceof Player attacker && attacker.hasEffect(MobEffects.INVISIBILITY);
		if (!victimInvisible && !attackerInvisible) {
			return;
		}

		MutableComponent victimName = victimInvisible
			? Component.literal("Unknown Player").withStyle(ChatFormatting.GRAY)
			: this.mob.getDisplayName().copy();
		MutableComponent message = Component.literal("").append(victimName);
		// The attacker phrase needs a living attacker other than the victim; a non-living source
		// or self-inflicted death ends with " died." instead. Example: an invisible player killed
		// by a zombie reads "Unknown Player was defeated by Zombie", since only player attackers
		// are checked for invisibility.
		if (attackerEntity instanceof LivingEntity attacker && attackerEntity != this.mob) {
			MutableComponent attackerName = attackerInvisible
				? Component.literal("Unknown Player").withStyle(ChatFormatting.GRAY)
				: attacker.getDisplayName().copy();
			message.append(Component.literal(" was defeated by ").withStyle(ChatFormatting.GRAY)).append(attackerName);
		} else {
			message.append(Component.literal(" died.").withStyle(ChatFormatting.GRAY));
		}
		// Setting the return value cancels the vanilla method, so its own message is never built.
		callback.setReturnValue(message);
	}
}
