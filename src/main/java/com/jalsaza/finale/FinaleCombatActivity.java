/*
 * Runs the finale's out-of-combat penalty for each participant. Each finale state sets a combat
 * timeout, and refresh restarts it when two players fight. tick counts the timeout down; once it
 * reaches zero, the player gets a warning and takes 1 damage of a custom type every 5 seconds.
 * enter resets the timers when the state changes, and clearWarning removes the action-bar warning.
 */
package com.jalsaza.finale;

import com.jalsaza.ThoriumSMP;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class FinaleCombatActivity {
    private final FinaleManager manager;
    private final MinecraftServer server;

    public FinaleCombatActivity(FinaleManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    public void enter(FinaleState previous, FinaleState next) {
        // Remaining timers carry over when entering FINAL_TWO and when going from FINAL_TWO to
        // FINAL_DUEL. Any other change resets them to the new state's timeout.
        boolean preserve = next == FinaleState.FINAL_TWO || (previous == FinaleState.FINAL_TWO && next == FinaleState.FINAL_DUEL);
        for (FinaleData.Participant entry : manager.data().participants.values()) {
            clearWarning(entry);
            if (!preserve) entry.combatRemainingMs = next.combatTimeoutMs();
            entry.inactivityDamageMs = 5000L;
            entry.activityInitialized = next.combatTimeoutMs() > 0 || next == FinaleState.FINAL_TWO;
            if (next == FinaleState.FINAL_TWO) entry.activityInitialized = true;
        }
    }

    public void refresh(ServerPlayer attacker, ServerPlayer victim) {
        long duration = manager.data().state.combatTimeoutMs();
        // No countdown runs in a state without a timeout, while paused, or while an entry is
        // pending.
        if (duration <= 0 || manager.data().paused || manager.data().entryPending) return;
        // In a free-for-all, the penalty stops once two or fewer survivors remain.
        if (manager.data().state == FinaleState.FINAL_FFA && manager.survivors().size() <= 2) return;
        for (ServerPlayer player : new ServerPlayer[]{attacker, victim}) {
            FinaleData.Participant entry = manager.entry(player);
            // Dead players, non-participants and admins are not refreshed.
            if (entry == null || !entry.alive || manager.admin(player)) continue;
            clearWarning(entry);
            entry.combatRemainingMs = duration;
            entry.inactivityDamageMs = 5000L;
            entry.activityInitialized = true;
        }
    }

    public void tick(long elapsedMs) {
        long duration = manager.data().state.combatTimeoutMs();
        if (duration <= 0 || manager.data().paused || manager.data().entryPending) return;
        if (manager.data().state == FinaleState.FINAL_FFA && manager.survivors().size() <= 2) return;
        for (FinaleData.Participant entry : manager.data().participants.values()) {
            if (!entry.alive) continue;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
            // Online players are exempt while they are admins, inactive, teleporting or have nobody to fight
            if (player != null && (manager.admin(player) || !manager.active(player) || entry.pendingTeleport != null)
                    || player != null && server.getPlayerList().getPlayers().stream().noneMatch(other -> other != player
                    && manager.pvpRule(player, other) == FinaleManager.PvpRule.ALLOW)) continue;
            // If no timer was set when the state was entered, a full timeout is given at the first
            // tick it applies.
            if (!entry.activityInitialized) {
                entry.combatRemainingMs = duration;
                entry.inactivityDamageMs = 5000L;
                entry.activityInitialized = true;
            }
            long oldRemaining = entry.combatRemainingMs;
            // Example: with 300 ms remaining and 1000 ms elapsed, the timer becomes 0, overtime is
            // 700, and the damage countdown falls from 5000 to 4300. Once the timer is already 0,
            // all of the elapsed time counts as overtime.
            entry.combatRemainingMs = Math.max(0, oldRemaining - elapsedMs);
            if (entry.combatRemainingMs > 0) continue;
            long overtime = Math.max(0, elapsedMs - oldRemaining);
            entry.inactivityDamageMs -= overtime;
            // Offline participants still build up overtime but get no message or damage, so damage
            // can come as soon as they return.
            if (player == null) continue;
            if (!entry.combatInactive) {
                entry.combatInactive = true;
                player.sendSystemMessage(Component.literal("Out of combat. Fight or take damage."), true);
            }
            if (entry.inactivityDamageMs <= 0L) {
                // Carry the overshoot into the next 5 second damage interval
                entry.inactivityDamageMs = 5000 - Math.floorMod(-entry.inactivityDamageMs, 5000);
                // Throws if the finale_inactivity damage type is not in the registry.
                Holder.Reference<DamageType> type = server.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE, ThoriumSMP.id("finale_inactivity")));
                player.hurtServer(player.level(), new DamageSource(type), 1.0f);
            }
        }
    }

    private void clearWarning(FinaleData.Participant entry) {
        if (entry.combatInactive) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.id);
            // An empty action-bar message replaces the warning, and it is sent only if a warning
            // was showing.
            if (player != null) player.sendSystemMessage(Component.empty(), true);
        }
        entry.combatInactive = false;
    }
}
