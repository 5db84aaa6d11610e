/*
 * Hooks a server player's damage and death handling to enforce event and claim PvP rules, scale
 * weapon damage and keep combat tags. On each hurtServer call the amount is first replaced by
 * CustomWeaponDamage's value. A HEAD check then walks a fixed chain of rule sources and may cancel
 * the hit with a false result, and a RETURN hook tags both players only if the hit went through.
 * The two hurtServer hooks share one per-player flag recording whether the stadium allowed the
 * hit, so stadium fights skip the ordinary combat tag. On death, the stronghold, advancement and
 * stats recorders run before the combat tag is cleared.
 */
package com.jalsaza.mixin;

import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.advancement.ThoriumAdvancements;
import com.jalsaza.balance.CustomWeaponDamage;
import com.jalsaza.claim.AdminClaimManager;
import com.jalsaza.claim.TeamClaimManager;
import com.jalsaza.endfight.EndFightManager;
import com.jalsaza.finale.FinaleDeathAudit;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.stronghold.StrongholdManager;
import com.jalsaza.team.TeamManager;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerCombatMixin {

    /**
     * Set at the head of hurtServer and consumed at its return; true only when the stadium rule
     * explicitly allowed the current player-versus-player hit. It is reset at both ends so a value
     * never carries into the next hit on this player.
     */
    @Unique
    private boolean thoriumsmp$stadiumCombatHit;

    /**
     * index 3 selects the float amount argument (0 is this, then level, source, amount). The
     * replacement value comes from CustomWeaponDamage, which is given the player being hit, the
     * source and the incoming amount.
     */
    @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true, index = 3)
    private float thoriumsmp$buffCustomWeaponDamage(float amount, ServerLevel serverLevel, DamageSource damageSource, float originalAmount) {
        return CustomWeaponDamage.adjustPlayerDamage((ServerPlayer) (Object) this, damageSource, amount);
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$blockFriendlyFire(ServerLevel serverLevel, DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> callbackInfo) {
        // Cleared first because every return below except the stadium ALLOW must leave it false.
        thoriumsmp$stadiumCombatHit = false;
        ServerPlayer victim = (ServerPlayer) (Object) this;
        FinaleManager finale = FinaleManager.get(serverLevel.getServer());
        // Finale participants take no hit at all from NaN, infinite, zero or negative amounts;
        // e.g. an amount of 0.0 returns false here before any other rule runs.
        if (finale.participating(victim) && (!Float.isFinite(amount) || amount <= 0.0F)) {
            callbackInfo.setReturnValue(false);
            return;
        }
        if (finale.blocksDamage(victim, damageSource)) {
            FinaleDeathAudit.blocked(victim, damageSource, amount);
            callbackInfo.setReturnValue(false);
            return;
        }
        // Everything below applies only to hits caused by another player; mobs, the environment
        // and sources without an entity stop here and get vanilla handling.
        if (!(damageSource.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        // Rule sources are checked in strict precedence: finale, end fight, stadium, stronghold,
        // then team friendly fire and the two claim kinds. BLOCK cancels the hit, ALLOW returns at
        // once and skips every later check (including team and claim protection), and any other
        // value falls through to the next source.
        FinaleManager.PvpRule finaleRule = finale.pvpRule(attacker, victim);
        if (finaleRule == FinaleManager.PvpRule.BLOCK) {
            callbackInfo.setReturnValue(false);
            return;
        }
        if (finaleRule == FinaleManager.PvpRule.ALLOW) {
            return;
        }
        EndFightManager endFight = EndFightManager.get(serverLevel.getServer());
        EndFightManager.PvpRule endFightRule = endFight.pvpRule(attacker, victim);
        if (endFightRule == EndFightManager.PvpRule.BLOCK) {
            // The true argument shows the message on the action bar rather than in chat.
            attacker.sendSystemMessage(Component.literal(endFight.pvpBlockedMessage()), true);
            callbackInfo.setReturnValue(false);
            return;
        }
        if (endFightRule == EndFightManager.PvpRule.ALLOW) {
            return;
        }

        StadiumManager stadium = StadiumManager.get(serverLevel.getServer());
        StadiumManager.PvpRule stadiumRule = stadium.pvpRule(attacker, victim);
        if (stadiumRule == StadiumManager.PvpRule.BLOCK) {
            attacker.sendSystemMessage(Component.literal(stadium.pvpBlockedMessage()), true);
            callbackInfo.setReturnValue(false);
            return;
        }
        if (stadiumRule == StadiumManager.PvpRule.ALLOW) {
            // Stadium-approved hits still get the totem-fight mark at return, but not the normal
            // combat tag.
            thoriumsmp$stadiumCombatHit = true;
            return;
        }

        StrongholdManager stronghold = StrongholdManager.get(serverLevel.getServer());
        StrongholdManager.PvpRule eventRule = stronghold.postStrongholdPvpRule(attacker, victim);
        if (eventRule == StrongholdManager.PvpRule.BLOCK) {
            attacker.sendSystemMessage(Component.literal(stronghold.postStrongholdPvpBlockedMessage()), true);
            callbackInfo.setReturnValue(false);
            return;
        }
        if (eventRule == StrongholdManager.PvpRule.ALLOW) {
            return;
        }

        TeamManager teams = TeamManager.get(serverLevel.getServer());
        // Team friendly fire is refused without a message, unlike the claim checks below.
        if (teams.blocksFriendlyFire(attacker, victim)) {
            callbackInfo.setReturnValue(false);
            return;
        }

        TeamClaimManager claims = TeamClaimManager.get(serverLevel.getServer());
        if (claims.blocksPvP(attacker, victim)) {
            attacker.sendSystemMessage(Component.literal("PvP is disabled in this claim."), true);
            callbackInfo.setReturnValue(false);
            return;
        }

        AdminClaimManager adminClaims = AdminClaimManager.get(serverLevel.getServer());
        if (adminClaims.blocksPvP(attacker, victim)) {
            attacker.sendSystemMessage(Component.literal("PvP is disabled in this claim."), true);
            callbackInfo.setReturnValue(false);
        }
    }

    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void thoriumsmp$tagPlayerCombat(ServerLevel serverLevel, DamageSource damageSource, float amount, CallbackInfoReturnable<Boolean> callbackInfo) {
        boolean stadiumCombatHit = thoriumsmp$stadiumCombatHit;
        thoriumsmp$stadiumCombatHit = false;
        // Only a hit that hurtServer reported as applied and that a player caused counts; a null
        // or false result ends here.
        if (!Boolean.TRUE.equals(callbackInfo.getReturnValue()) || !(damageSource.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        ServerPlayer victim = (ServerPlayer) (Object) this;
        // A victim who died from this hit, or who is already eliminated from the finale, is not
        // tagged.
        if (!victim.isAlive() || FinaleManager.get(serverLevel.getServer()).eliminated(victim)) {
            return;
        }
        // The totem-fight mark is recorded for every counted hit, stadium ones included, before
        // the stadium flag decides whether the regular tag follows.
        CombatTagManager.markTotemFight(attacker, victim);
        if (stadiumCombatHit) {
            return;
        }
        CombatTagManager.tagPlayers(attacker, victim);
    }

    @Inject(method = "die", at = @At("HEAD"))
    private void thoriumsmp$clearCombatOnDeath(DamageSource ignoredDamageSource, CallbackInfo callbackInfo) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Runs at the head of die, before vanilla death handling; the combat tag is cleared only
        // after the stronghold, advancement and stats hooks have been called.
        StrongholdManager.get(player.level().getServer()).onPlayerDeath(player);
        ThoriumAdvancements.recordPlayerDeath(player, ignoredDamageSource);
        StatsManager.recordPlayerDeath(player, ignoredDamageSource);
        CombatTagManager.clear(player);
    }
}
