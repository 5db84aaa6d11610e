/*
 * Traces each damage call on a server player through hurtServer and lets FinaleManager take over
 * deaths. A HEAD hook opens a FinaleDeathAudit attempt, and the middle hooks mark it fatal,
 * totem-saved or handled. The die redirect asks handleFatalDeath whether the manager handles the
 * death instead of vanilla. The RETURN hook passes the finished attempt to FinaleDeathAudit.finish
 * and clears the field, so the hooks rely on running in this order within one hurtServer call.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleDeathAudit;
import com.jalsaza.finale.FinaleManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class FinaleDeathMixin {
    @Unique private FinaleDeathAudit.Attempt thorium$deathAttempt;

    @Inject(method = "hurtServer", at = @At("HEAD"))
    private void thorium$beginFatalTrace(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        // Always overwritten at HEAD, so an attempt left over from an earlier call never carries
        // into this one; non-players get null, which makes every later hook skip tracing.
        thorium$deathAttempt = (Object) this instanceof ServerPlayer player ? FinaleDeathAudit.begin(player, amount) : null;
    }

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("RETURN"))
    private void thorium$traceLethalMitigatedDamage(DamageSource source, float amount, CallbackInfoReturnable<Float> callback) {
        // Fatal means the damage after mitigation covers health plus absorption: with health 6 and
        // absorption 4, a result of 10 or more counts.
        if (thorium$deathAttempt != null && (Object) this instanceof ServerPlayer player && callback.getReturnValue() >= player.getHealth() + player.getAbsorptionAmount()) {
            thorium$deathAttempt.fatal = true;
        }
    }

    @Inject(method = "checkTotemDeathProtection", at = @At("RETURN"))
    private void thorium$traceTotem(DamageSource source, CallbackInfoReturnable<Boolean> callback) {
        // A totem that fired means the hit would have killed, so the attempt is marked fatal even
        // though the player survives.
        if (thorium$deathAttempt != null && Boolean.TRUE.equals(callback.getReturnValue())) {
            thorium$deathAttempt.fatal = true;
            thorium$deathAttempt.totem = true;
        }
    }

    @Redirect(method = "hurtServer", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;die(Lnet/minecraft/world/damagesource/DamageSource;)V"))
    private void thorium$eliminateAfterTotems(LivingEntity entity, DamageSource deathSource, ServerLevel level, DamageSource source, float amount) {
        // When handleFatalDeath returns true, vanilla die is skipped entirely; the manager then
        // owns the outcome of this death.
        boolean handled = entity instanceof ServerPlayer player && FinaleManager.get(level.getServer()).handleFatalDeath(player, deathSource, amount);
        if (thorium$deathAttempt != null) {
            thorium$deathAttempt.fatal = true;
            thorium$deathAttempt.handled = handled;
            thorium$deathAttempt.nativeDeath = !handled;
        }
        // Unhandled deaths and non-player entities fall through to the normal die call, keeping
        // vanilla behaviour.
        if (!handled) entity.die(deathSource);
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void thorium$finishFatalTrace(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
        if ((Object) this instanceof ServerPlayer player) {
            FinaleDeathAudit.finish(player, source, Boolean.TRUE.equals(callback.getReturnValue()), thorium$deathAttempt);
        }
        // Reset after finish so the attempt is never reused outside this call.
        thorium$deathAttempt = null;
    }
}
