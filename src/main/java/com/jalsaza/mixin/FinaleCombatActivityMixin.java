/*
 * Reports real player-versus-player damage to FinaleManager. The HEAD hook of actuallyHurt
 * snapshots the victim's health and absorption, but only when attacker and victim are different
 * server players and pvpRule says ALLOW. The RETURN hook compares against that snapshot and calls
 * pvpActivity only if either value dropped. The three unique fields carry this state between the
 * two hooks of one actuallyHurt call.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class FinaleCombatActivityMixin {
    @Unique private float finale$healthBefore;
    @Unique private float finale$absorptionBefore;
    @Unique private boolean finale$legitimatePvp;

    @Inject(method = "actuallyHurt", at = @At("HEAD"))
    private void finale$beforeDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo callback) {
        // Cleared first so a snapshot left by an earlier hit can never count for this one when the
        // early returns below skip recording.
        finale$legitimatePvp = false;
        if (!((Object) this instanceof ServerPlayer victim) || !(source.getEntity() instanceof ServerPlayer attacker) || attacker == victim) return;
        FinaleManager manager = FinaleManager.get(level.getServer());
        if (manager.pvpRule(attacker, victim) != FinaleManager.PvpRule.ALLOW) return;
        finale$healthBefore = victim.getHealth();
        finale$absorptionBefore = victim.getAbsorptionAmount();
        finale$legitimatePvp = true;
    }

    @Inject(method = "actuallyHurt", at = @At("RETURN"))
    private void finale$afterDamage(ServerLevel level, DamageSource source, float amount, CallbackInfo callback) {
        // Example: health 20 and absorption 4 before, then health 20 and absorption 0 after,
        // counts as activity; a hit that leaves both values unchanged is ignored.
        if (finale$legitimatePvp && (Object) this instanceof ServerPlayer victim && source.getEntity() instanceof ServerPlayer attacker
                && (victim.getHealth() < finale$healthBefore || victim.getAbsorptionAmount() < finale$absorptionBefore)) {
            FinaleManager.get(level.getServer()).pvpActivity(attacker, victim);
        }
        finale$legitimatePvp = false;
    }
}
