/*
 * Writes log lines about damage to finale participants and changes no game or finale state. begin
 * snapshots health, absorption, the death count and flags before damage is applied, returning null
 * for non-participants. The caller sets the Attempt's public flags while handling the damage, and
 * finish compares the snapshot with the participant entry afterwards to log one outcome line.
 * blocked logs cancelled generic kills and large raw hits, lifecycle logs named player events, and
 * role classifies the player for every line.
 */
package com.jalsaza.finale;

import com.jalsaza.ThoriumSMP;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

/** Read-only diagnostics for fatal finale damage. */
public final class FinaleDeathAudit {
    /**
     * The final fields are fixed at construction; fatal, totem, handled and nativeDeath start
     * false and are the only parts callers change.
     */
    public static final class Attempt {
        final float before;
        final float absorption;
        final float amount;
        final int deaths;
        final boolean bossEliminated, alive, totemAvailable;
        public boolean fatal;
        public boolean totem;
        public boolean handled;
        public boolean nativeDeath;
        Attempt(ServerPlayer player, float amount, FinaleData.Participant entry) {
            before = player.getHealth();
            absorption = player.getAbsorptionAmount();
            this.amount = amount;
            deaths = entry.deaths;
            bossEliminated = entry.bossEliminated;
            alive = entry.alive;
            // A totem counts as available when either hand holds an item with the death protection
            // component, checked before the damage lands.
            totemAvailable = player.getMainHandItem().has(DataComponents.DEATH_PROTECTION)
                || player.getOffhandItem().has(DataComponents.DEATH_PROTECTION);
        }
    }

    private FinaleDeathAudit() {}

    /**
     * Returns null for non-participants; finish treats null as nothing to log, so callers can pass
     * the result straight through.
     */
    public static Attempt begin(ServerPlayer player, float amount) {
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        return manager.participating(player) ? new Attempt(player, amount, manager.entry(player)) : null;
    }

    public static void finish(ServerPlayer player, DamageSource source, boolean accepted, Attempt attempt) {
        // Only fatal, totem, handled, native-death or generic-kill attempts are logged.
        if (attempt == null) return;
        if (!attempt.fatal && !attempt.totem && !attempt.handled && !attempt.nativeDeath
            && !source.is(DamageTypes.GENERIC_KILL)) return;
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        FinaleData.Participant entry = manager.entry(player);
        // Skips logging when the participant entry is no longer present.
        if (entry == null) return;
        // A death counts as recorded only when deaths rose between begin and finish, e.g. 2 before
        // and 3 after.
        boolean recorded = entry.deaths > attempt.deaths;
        // other_survival is true when the damage was fatal but no totem, handler or native death
        // accounts for the player surviving.
        ThoriumSMP.LOGGER.info(
            "Finale fatal outcome: uuid={} stage={} role={} source={} incoming_damage={} health_before={} absorption_before={} health_after={} damage_cancelled={} native_death_cancelled={} totem_available={} totem_used={} other_survival={} native_death_entered={} elimination_recorded={} deaths_before={} deaths_after={} boss_eliminated_before={} boss_eliminated_after={} competitive_alive_before={} competitive_alive_after={} gamemode={} active_boss_fighters={} paused={} pause_reason={}",
            player.getUUID(), manager.data().state, role(player), sourceId(source), attempt.amount,
            attempt.before, attempt.absorption, player.getHealth(), !accepted,
            attempt.handled, attempt.totemAvailable, attempt.totem,
            attempt.fatal && !attempt.totem && !attempt.handled && !attempt.nativeDeath,
            attempt.nativeDeath, recorded, attempt.deaths, entry.deaths,
            attempt.bossEliminated, entry.bossEliminated,
            attempt.alive, entry.alive, player.gameMode(), manager.bossRoster().active(),
            manager.data().paused, manager.data().pauseReason);
    }

    /** Logs blocked generic kills and potentially lethal raw damage to participants. */
    public static void blocked(ServerPlayer player, DamageSource source, float amount) {
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        if (!manager.participating(player)) return;
        if (source.is(DamageTypes.GENERIC_KILL)) {
            // Health is logged twice because the kill was cancelled, so before and after are the
            // same value.
            ThoriumSMP.LOGGER.info(
                "Finale damage blocked: uuid={} stage={} role={} source={} health_before={} health_after={} damage_cancelled=true native_death_entered=false elimination_recorded=false paused={} pause_reason={}",
                player.getUUID(), manager.data().state, role(player), source.getMsgId(),
                player.getHealth(), player.getHealth(), manager.data().paused,
                manager.data().pauseReason);
        } else if (amount >= player.getHealth() + player.getAbsorptionAmount()) {
            // The raw amount is compared before armor and effects reduce it.
            ThoriumSMP.LOGGER.debug(
                "Finale potentially lethal raw damage blocked before mitigation: uuid={} stage={} source={} amount={} health={} paused={}",
                player.getUUID(), manager.data().state, source.getMsgId(), amount,
                player.getHealth(), manager.data().paused);
        }
    }

    /**
     * Prefers the damage type's registry key, falls back to the message id when the type has no
     * key, and appends the attacker's UUID and entity type id when an attacker exists.
     */
    private static String sourceId(DamageSource source) {
        return source.typeHolder().unwrapKey().map(key -> key.identifier().toString())
            .orElse(source.getMsgId())
            + (source.getEntity() == null ? "" : " attacker=" + source.getEntity().getUUID()
                + " type=" + BuiltInRegistries.ENTITY_TYPE.getKey(source.getEntity().getType()));
    }

    /**
     * Logs deaths as 0 when the player has no participant entry.
     */
    public static void lifecycle(ServerPlayer player, String event, String details) {
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        FinaleData.Participant entry = manager.entry(player);
        ThoriumSMP.LOGGER.info(
            "Finale player lifecycle: event={} uuid={} stage={} role={} health={} gamemode={} deaths={} active_boss_fighters={} details={}",
            event, player.getUUID(), manager.data().state, role(player), player.getHealth(),
            player.gameMode(), entry == null ? 0 : entry.deaths,
            manager.bossRoster().active(), details);
    }

    /**
     * The first matching check wins, so a PvP-eliminated participant reports PVP_ELIMINATED even
     * while dead or spectating, and BOSS_ELIMINATED applies only while the state is a boss
     * encounter.
     */
    private static String role(ServerPlayer player) {
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        FinaleData.Participant entry = manager.entry(player);
        if (entry == null || !manager.participating(player)) return "NOT_PARTICIPATING";
        if (!entry.alive) return "PVP_ELIMINATED";
        if (manager.data().state.bossEncounter() && entry.bossEliminated) return "BOSS_ELIMINATED";
        if (!player.isAlive()) return "NATIVE_DEAD";
        if (player.isSpectator() || player.isCreative()) return "OBSERVER";
        return manager.isBossCombatant(player) ? "BOSS_FIGHTER"
            : manager.active(player) ? "ELIGIBLE_PARTICIPANT" : "WAITING";
    }
}
