/*
 * Computes finale scores as awards tied to a random run id and hands them to global stats. Calls
 * record awards into the finale data, deduplicated by a run-scoped key. flush() forwards only the
 * awards not yet delivered to StatsManager, whose per-run totals feed the ladder. ensure() opens a
 * run lazily, so scoring before startRun() still has a run. Placement, kill, death and champion
 * awards come from elimination(), winner() and bossDeath(); mirror() copies outside activity
 * awards into the same run.
 */
package com.jalsaza.finale;

import com.jalsaza.stats.StatsManager;
import com.jalsaza.team.TeamManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

/** Finale scoring; recorded awards are delivered to global stats on flush. */
public final class FinaleScoring {
    private final FinaleManager manager;
    private final MinecraftServer server;
    /**
     * Index into scoreAwards up to which awards were already sent; kept on this object rather than
     * in the finale data.
     */
    private int delivered;

    public FinaleScoring(final FinaleManager manager, final MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    public void startRun() {
        // Pending awards from the previous run are delivered before the list is cleared, so none
        // are dropped.
        flush();
        final var data = this.manager.data();
        data.scoringRun = UUID.randomUUID();
        data.scoreAwards.clear();
        this.delivered = 0;
        data.eligibleCompetitors = 0;
        data.eliminationSequence = 0;
        data.championId = null;
        data.championBonusAwarded = false;
        for (final var entry : data.participants.values()) {
            final ServerPlayer online = this.server.getPlayerList().getPlayer(entry.id);
            // Offline participants keep their pvpEligible flag. Online ones must not be in
            // creative, and spectators count only if they were eliminated by the boss.
            entry.scoreEligible = online == null ? entry.pvpEligible
                    : !online.isCreative() && (!online.isSpectator() || entry.bossEliminated);
            entry.finalPlacement = 0;
            entry.eliminationOrder = 0;
            if (entry.scoreEligible) data.eligibleCompetitors++;
            // A participant matching a fixed name, ignoring case, becomes the champion whose
            // killer earns a one-time bonus.
            if (entry.name.equalsIgnoreCase("ExampleChampion")) data.championId = entry.id;
        }
        // Snapshot the competitive roster size at the start of the run.
        data.competitiveRosterSize = data.eligibleCompetitors;
    }

    private void ensure() {
        if (this.manager.data().scoringRun == null) {
            this.startRun();
        }
    }

    public void reset() {
        this.flush();
        this.delivered = 0;
        final var data = this.manager.data();
        data.championId = null;
        data.scoringRun = null;
        data.scoreAwards.clear();
        data.eligibleCompetitors = 0;
        data.eliminationSequence = 0;
        data.championBonusAwarded = false;
    }

    public boolean eligible(final ServerPlayer player) {
        final var data = this.manager.data();
        final var entry = this.manager.entry(player);
        return data.scoringRun != null && entry != null && entry.scoreEligible;
    }

    private void add(final FinaleData.Participant entry, final String key, final String kind,
                     final double points, final int kills, final int deaths) {
        final var data = this.manager.data();
        // Ids are prefixed by the run id, and an existing award with the same id is kept, so
        // repeated calls for one event score once. The check is a linear scan over all awards.
        final String id = data.scoringRun + ":" + key;
        if (data.scoreAwards.stream().noneMatch(award -> award.id().equals(id))) {
            data.scoreAwards.add(new StatsManager.FinaleAward(id, data.scoringRun, entry.id,
                    entry.name, kind, points, kills, deaths));
        }
    }

    public void flush() {
        final var data = this.manager.data();
        // Only the tail past delivered is sent, as a copy, so this object never forwards the same
        // award twice.
        if (this.delivered < data.scoreAwards.size()) {
            StatsManager.get(this.server).applyFinaleAwards(List.copyOf(data.scoreAwards.subList(
                    this.delivered, data.scoreAwards.size())));
            this.delivered = data.scoreAwards.size();
        }
    }

    public void bossDeath(final FinaleData.Participant entry, final DamageSource source) {
        this.ensure();
        if (entry.scoreEligible && this.genuine(source)) {
            // The key includes the participant's death count, so deaths recorded under different
            // counts score separately at -10.
            this.add(entry, "death:" + entry.id + ":" + entry.deaths, "death", -10.0, 0, 1);
        }
    }

    public void elimination(final FinaleData.Participant victim, final ServerPlayer player,
                            final DamageSource source, final boolean kill) {
        this.ensure();
        if (!victim.scoreEligible || victim.finalPlacement > 0) return;
        final var data = this.manager.data();
        // Placement counts down from the roster size in elimination order; first place is left to winner().
        victim.eliminationOrder = ++data.eliminationSequence;
        // With 8 eligible competitors, the first one eliminated gets place 8 and the seventh gets
        // place 2. The eighth would compute place 1, which is cleared to 0. Orders beyond the
        // roster clamp to 0 and get no placement award, and a victim already placed was skipped by
        // the earlier return.
        victim.finalPlacement = Math.max(0, data.eligibleCompetitors
                - (int) victim.eliminationOrder + 1);
        if (victim.finalPlacement == 1) victim.finalPlacement = 0;
        if (victim.finalPlacement > 0) this.placement(victim);

        if (kill && (source == null || this.genuine(source))) {
            this.add(victim, "death:" + victim.id + ":" + victim.deaths, "death", -10.0, 0, 1);
            // Credit goes to the player behind the damage, or else to the victim's recorded kill
            // credit.
            final ServerPlayer killer = source != null
                    && source.getEntity() instanceof ServerPlayer attacker ? attacker
                    : player != null && player.getKillCredit() instanceof ServerPlayer credited
                    ? credited : null;
            // A kill scores only for a different, score-eligible, active killer in the same level
            // while not paused. In HARDCORE_BATTLE it also needs the team check not to block
            // damage between the two.
            if (killer != null && player != null && killer != player && this.eligible(killer)
                    && this.manager.active(killer) && killer.level() == player.level()
                    && !data.paused && (data.state != FinaleState.HARDCORE_BATTLE
                    || !TeamManager.get(this.server).blocksFriendlyFire(killer, player))) {
                final var participant = this.manager.entry(killer);
                this.add(participant, "kill:" + victim.id, "kill", 10.0, 1, 0);
                // The champion bonus is paid only once per run.
                if (victim.id.equals(data.championId) && !data.championBonusAwarded) {
                    data.championBonusAwarded = true;
                    this.add(participant, "champion:" + victim.id, "champion",
                            15.0, 0, 0);
                }
            }
        }
    }

    /**
     * Damage of type GENERIC_KILL earns neither the death penalty nor kill credit.
     */
    private boolean genuine(final DamageSource source) {
        return !source.is(DamageTypes.GENERIC_KILL);
    }

    private void placement(final FinaleData.Participant entry) {
        // Five points per competitor placed below: with 8 eligible, place 8 earns 0, place 2 earns
        // 30 and the winner 35.
        final int points = Math.max(0, this.manager.data().eligibleCompetitors - entry.finalPlacement)
                * 5;
        this.add(entry, "placement:" + entry.id, "placement", points, 0, 0);
    }

    public void winner(final FinaleData.Participant entry) {
        this.ensure();
        // A winner who already has a place, or who is not score eligible, gets nothing more.
        if (entry.scoreEligible && entry.finalPlacement <= 0) {
            entry.finalPlacement = 1;
            this.placement(entry);
        }
    }

    /**
     * Records an existing activity award under the current run. Playtime awards
     * count regardless of the player's alive, spectator or creative state.
     */
    public boolean mirror(final ServerPlayer player, final String key, final double points,
                          final int kills) {
        final var data = this.manager.data();
        final var entry = this.manager.entry(player);
        final boolean playtime = key.startsWith("playtime:");
        // Playtime keys skip only the alive, boss-eliminated, spectator and creative checks;
        // participation, the completed state and run eligibility still apply.
        if (!this.manager.participating(player) || data.state == FinaleState.COMPLETED
                || !this.eligible(player) || (!playtime && (!entry.alive || entry.bossEliminated || player.isSpectator()
                || player.isCreative()))) return false;
        // The result is true whenever the checks pass, including when the key was already
        // recorded.
        this.add(entry, key + ":" + entry.id, "existing", points, kills, 0);
        data.save(this.server);
        this.flush();
        return true;
    }

    /** One ladder line for a score-eligible participant. */
    public record Row(UUID player, String name, int placement, boolean alive,
                      double points, int kills) {}

    public List<Row> rows() {
        final var data = this.manager.data();
        final var stats = StatsManager.get(this.server);
        final ArrayList<Row> rows = new ArrayList<>();
        for (final var entry : data.participants.values()) {
            if (!entry.scoreEligible) continue;
            // Totals come from StatsManager, so undelivered awards are not counted until flush(),
            // which show() calls first.
            final var totals = stats.finaleTotals(data.scoringRun, entry.id);
            rows.add(new Row(entry.id, entry.name, entry.finalPlacement,
                    entry.alive, totals.points(), totals.kills()));
        }
        // Rows with placement 0 sort ahead of placed ones, and placed ones follow by ascending
        // place. Ties break by name ignoring case, then by UUID text.
        rows.sort(Comparator.comparingInt((Row row) ->
                        row.placement() == 0 ? 0 : row.placement())
                .thenComparing(Row::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(row -> row.player().toString()));
        return List.copyOf(rows);
    }

    public int show(final CommandSourceStack source, final int page) {
        this.flush();
        final List<Row> rows = this.rows();
        // Ten rows per page, with at least one page: 23 rows give 3 pages, and page 3 shows rows
        // 21 to 23.
        final int maximum = Math.max(1, (rows.size() + 9) / 10);
        if (page < 1 || page > maximum) {
            source.sendFailure(Component.literal("Choose a page from 1 to " + maximum + "."));
            return 0;
        }
        source.sendSystemMessage(Component.literal("THORIUM NEXUS – FINAL EVENT LADDER")
                .withStyle(ChatFormatting.GOLD));
        if (rows.isEmpty()) {
            source.sendSystemMessage(Component.literal("No Final Event standings yet."));
        }
        for (final var row : rows.subList(Math.min(rows.size(), (page - 1) * 10),
                Math.min(rows.size(), page * 10))) {
            final String place = row.placement() > 0 ? "#" + row.placement()
                    : row.alive() ? "Active" : "Unranked";
            // Whole point totals print without decimals; others print with one decimal place.
            final String points = row.points() == Math.rint(row.points())
                    ? Long.toString((long) row.points())
                    : String.format(Locale.ROOT, "%.1f", row.points());
            source.sendSystemMessage(Component.literal(place + "  " + row.name()
                    + "  |  " + points + " pts  |  " + row.kills() + " kills"));
        }
        if (maximum > 1) source.sendSystemMessage(Component.literal("Page " + page + "/"
                        + maximum + " — /nexusfinale ladder <page>")
                .withStyle(ChatFormatting.GRAY));
        return 1;
    }
}
