/*
 * Runs a two-phase server event in the End. In the dragon phase PvP is blocked and damage to the
 * dragon is tallied; when the dragon dies in the End, team PvP begins, and the event finishes when
 * one competition team is left or an admin ends it. One manager per server is cached in a static
 * field and driven by lifecycle, tick and death hooks, plus damage reports from outside.
 * Per-player stats live in entries that decide the ranking, the winner and the rewards, which are
 * queued per player and handed over once that player is online. All state, including pending
 * rewards and event history, is kept in a JSON file in the world folder; loading restores it and
 * applies migrations by stored version.
 */
package com.jalsaza.endfight;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.EndFightTrackerS2CPayload;
import com.jalsaza.registry.ModItems;
import com.jalsaza.team.TeamManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public final class EndFightManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "thoriumsmp_end_fight.json";
    /**
     * Written into every save. read compares the stored version with the two migration versions
     * below, so each migration runs only for files older than it; once a file has been saved again
     * it carries this value and neither migration runs.
     */
    private static final int DATA_VERSION = 3;
    private static final int REQUESTED_STANDINGS_VERSION = 2;
    private static final int PARADOX_HISTORY_TITLE_VERSION = 3;
    /**
     * An attacker whose last hit on the victim is within this many milliseconds of the death earns
     * an assist, unless that attacker is also the killer.
     */
    private static final long ASSIST_WINDOW_MILLIS = 30_000L;
    /**
     * A contender who stays offline this long during PvP is eliminated. It is measured from
     * lastOnlineMillis, which tick refreshes while the player is online and read resets when a PvP
     * save is loaded.
     */
    private static final long DISCONNECT_ELIMINATION_MILLIS = 60_000L;
    /**
     * tick checks for a winner only once this long has passed since PvP began, so a board that
     * starts with zero or one team does not end the event at once.
     */
    private static final long FINAL_CHECK_DELAY_MILLIS = 5_000L;
    /**
     * While the state is dirty, saveTimer counts ticks and save runs when it reaches this count.
     * save resets the timer, so changes are written in batches and not every tick.
     */
    private static final int SAVE_INTERVAL_TICKS = 600;
    /**
     * The first this-many entries in rankedEntries get the larger placement reward; every other
     * entry gets the smaller one.
     */
    private static final int HIGH_PLACEMENT_COUNT = 3;
    /**
     * History is kept newest first, and finish trims it from the end to this size.
     */
    private static final int MAX_HISTORY_ENTRIES = 50;
    /**
     * Fixed recipient of the dragon wings. queueDragonWings adds its elytra and rockets under this
     * ID, and they are handed out only when the player with this UUID is online.
     */
    private static final UUID WINGS_RECIPIENT = UUID.fromString("00000000-0000-0000-0000-000000000000");
    /**
     * Used as the name in the wings broadcast when the receiving player's name is blank, and as
     * one of the lookups in the standings migration.
     */
    private static final String WINGS_FALLBACK_NAME = "Player_Alpha";
    /**
     * Formats the finish date for history records as day without padding, abbreviated English
     * month name and four-digit year, independent of the server locale.
     */
    private static final DateTimeFormatter HISTORY_DATE = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH);

    /**
     * The cached manager. get replaces it whenever it is null or belongs to a different server
     * instance.
     */
    private static volatile EndFightManager current;
    /**
     * Keeps initialize from registering the payload and the hooks more than once.
     */
    private static boolean eventsRegistered;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Insertion order matters here: firstEntry, firstActiveEntry and entryByName return the first
     * match in this order, and save writes entries in it.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /**
     * Rewards not yet handed over, keyed by player. They are saved and survive restarts and new
     * events, because start does not clear this map.
     */
    private final Map<UUID, RewardBundle> pendingRewards = new LinkedHashMap<>();
    /**
     * Real team id mapped to member id and name, captured when PvP starts. issueRewards pays the
     * winning team's bonus to this roster, so members who never enrolled still receive it.
     */
    private final Map<UUID, Map<UUID, String>> teamRosters = new LinkedHashMap<>();
    /**
     * Newest first; the INACTIVE tracker title and historyEntries read from it.
     */
    private final List<HistoryEntry> history = new ArrayList<>();
    /**
     * Victim id mapped to attacker id and the time of that attacker's last hit. It is filled only
     * during PvP and is never saved, so assist credit is lost on a restart.
     */
    private final Map<UUID, Map<UUID, Long>> recentAttackers = new HashMap<>();
    /**
     * Time of the last portal warning per player. tick drops records older than ten seconds.
     */
    private final Map<UUID, Long> portalWarnings = new HashMap<>();

    private Phase phase = Phase.INACTIVE;
    private long startedAtMillis;
    private long pvpStartedAtMillis;
    /**
     * Becomes true once the only teams left are allied with each other. From then on pvpRule no
     * longer shields allies.
     */
    private boolean allianceShowdown;
    /**
     * Set by every state change and cleared only by a successful save.
     */
    private boolean dirty;
    private int saveTimer;

    private EndFightManager(MinecraftServer server) {
        this.server = server;
        // The event file sits in the root folder of the world that is loaded.
        this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    /**
     * Registers the tracker payload for clientbound play and the four server hooks. It must run
     * before the server starts, or SERVER_STARTED will not load the event file.
     */
    public static void initialize() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;
        PayloadTypeRegistry.clientboundPlay().register(
                EndFightTrackerS2CPayload.TYPE,
                EndFightTrackerS2CPayload.CODEC
        );

        ServerLifecycleEvents.SERVER_STARTED.register(EndFightManager::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(EndFightManager::clear);
        // Goes through get, so the tick creates or reloads a manager for this server if the cached
        // one is missing or belongs to another server.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        ServerLivingEntityEvents.AFTER_DEATH.register(EndFightManager::afterDeath);
    }

    /**
     * Returns the cached manager for this server. Otherwise it builds one from disk, which also
     * replaces the cache.
     */
    public static EndFightManager get(MinecraftServer server) {
        EndFightManager manager = current;
        if (manager == null || manager.server != server) {
            manager = load(server);
        }
        return manager;
    }

    /**
     * The manager is published to current only after read finishes, so callers of get never
     * receive one that is partly loaded.
     */
    private static EndFightManager load(MinecraftServer server) {
        EndFightManager manager = new EndFightManager(server);
        manager.read();
        current = manager;
        return manager;
    }

    /**
     * Writes the state and drops the cache, but only if the cached manager belongs to the stopping
     * server.
     */
    private static void clear(MinecraftServer server) {
        EndFightManager manager = current;
        if (manager != null && manager.server == server) {
            manager.save();
            current = null;
        }
    }

    /**
     * Refuses while an event runs. Otherwise it opens the End permanently and resets the per-event
     * state; pending rewards and history are kept. It then enrolls every online player with a
     * fresh team snapshot, saves, and makes sure a live dragon exists. The returned text says
     * whether the dragon could be provided, but the event starts either way.
     */
    public String start() {
        if (isActive()) {
            return "The End Fight is already active. " + status();
        }
        // The unlock happens before any other step and is not undone by manualEnd or finish.
        AdminState.get(server).unlockEndAccessPermanently();

        phase = Phase.DRAGON;
        startedAtMillis = System.currentTimeMillis();
        pvpStartedAtMillis = 0L;
        allianceShowdown = false;
        // This discards the stats of the previous event, which the INACTIVE tracker had been
        // showing as last results.
        entries.clear();
        teamRosters.clear();
        recentAttackers.clear();

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            enroll(player, true);
        }
        dirty = true;
        // The new state is written before the dragon spawn is attempted, so a failed spawn still
        // leaves a started event on disk.
        save();

        boolean dragonReady = ensureDragon();
        Component announcement = Component.empty()
                .append(Component.literal("END FIGHT EVENT STARTED\n")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD))
                .append(Component.literal("End access is permanently open.\n")
                        .withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal("PvP starts after the Dragon falls.\n")
                        .withStyle(ChatFormatting.GREEN))
                .append(Component.literal("Enter before the Dragon falls to compete.")
                        .withStyle(ChatFormatting.GOLD));
        broadcast(announcement, SoundEvents.ENDER_DRAGON_GROWL, 0.8F, 0.9F);

        return dragonReady
                ? "End Fight started. End open forever. Dragon ready."
                : "End Fight started. End open forever. Dragon spawn failed.";
    }

    /**
     * The winner comes from selectWinningTeam standings, not from who is still alive alone. finish
     * with manual set to true also writes a log line.
     */
    public String manualEnd() {
        if (!isActive()) {
            return "End Fight is inactive.";
        }
        WinningTeam winner = selectWinningTeam();
        finish(winner, true);
        return winner == null ? "End Fight ended manually. No winner." : "End Fight ended manually. " + winner.name() + " won.";
    }

    /**
     * Fighter and team counts in the PvP phase include only contenders who are not eliminated.
     */
    public String status() {
        return switch (phase) {
            case INACTIVE -> "End Fight inactive. Tracked players: " + entries.size() + " players.";
            case DRAGON -> "Dragon phase. PvP off. " + entries.size() + " players enrolled.";
            case PVP -> "End Fight PvP. " + activeTeamIds().size() + " teams left. " + contenderCount() + " fighters left.";
        };
    }

    public boolean isActive() {
        return phase != Phase.INACTIVE;
    }

    /**
     * While an event runs, every gateway teleport is refused for every entity. Only players get a
     * warning, and warnPortal throttles it.
     */
    public boolean blocksGateway(Entity entity) {
        if (!isActive()) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            warnPortal(player, "Gateways locked until one team remains.");
        }
        return true;
    }

    /**
     * Blocks leaving the End through the return portal for every entity, but only while an event
     * runs and only from the End dimension.
     */
    public boolean blocksReturnPortal(ServerLevel level, Entity entity) {
        if (!isActive() || !Level.END.equals(level.dimension())) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            warnPortal(player, "Exit locked until one team remains.");
        }
        return true;
    }

    /**
     * Applies only in PvP, to a player moving into the End from another dimension. Non-eliminated
     * contenders may pass. Everyone else is refused and given a portal cooldown, so the portal
     * does not retry at once.
     */
    public boolean blocksEndEntry(ServerPlayer player, ServerLevel targetLevel) {
        if (phase != Phase.PVP || !Level.END.equals(targetLevel.dimension()) || Level.END.equals(player.level().dimension())) {
            return false;
        }
        Entry entry = entries.get(player.getUUID());
        if (entry != null && entry.contender && !entry.eliminated) {
            return false;
        }
        player.setPortalCooldown();
        player.sendSystemMessage(Component.literal("PvP active. No new or eliminated fighters may enter.").withStyle(ChatFormatting.RED));
        return true;
    }

    /**
     * NORMAL leaves combat to the usual rules, ALLOW permits a hit and BLOCK cancels it. With no
     * event every hit is NORMAL, and in the dragon phase every player hit is BLOCK. In PvP, fights
     * involving someone outside the End are NORMAL, and inside the End only two active contenders
     * from different competition teams may fight. Example: the attacker's team lists the victim's
     * team as its ally, so the hit is BLOCK until allianceShowdown turns true, and ALLOW
     * afterwards.
     */
    public PvpRule pvpRule(ServerPlayer attacker, ServerPlayer victim) {
        if (phase == Phase.INACTIVE) {
            return PvpRule.NORMAL;
        }
        if (phase == Phase.DRAGON) {
            return PvpRule.BLOCK;
        }
        if (!Level.END.equals(attacker.level().dimension()) || !Level.END.equals(victim.level().dimension())) {
            return PvpRule.NORMAL;
        }

        Entry attackerEntry = entries.get(attacker.getUUID());
        Entry victimEntry = entries.get(victim.getUUID());
        if (!activeContender(attackerEntry) || !activeContender(victimEntry)) {
            return PvpRule.BLOCK;
        }
        // Uses competition ids, so two solo players never count as the same team.
        if (competitionTeamId(attackerEntry).equals(competitionTeamId(victimEntry))) {
            return PvpRule.BLOCK;
        }
        // Alliances come from the snapshot stored in each entry, not from the current TeamManager
        // state.
        if (!allianceShowdown && areSnapshotAllies(attackerEntry, victimEntry)) {
            return PvpRule.BLOCK;
        }
        return PvpRule.ALLOW;
    }

    public String pvpBlockedMessage() {
        if (phase == Phase.DRAGON) {
            return "PvP starts after the Dragon falls.";
        }
        return "Not an active opposing fighter.";
    }

    /**
     * Builds one row per entry, eliminated players and non-contenders included, in rankedEntries
     * order with 1-based ranks. The header text comes from phaseDisplay.
     */
    public EndFightTrackerS2CPayload trackerPayload() {
        List<Entry> ranked = rankedEntries();
        List<EndFightTrackerS2CPayload.Row> rows = new ArrayList<>(ranked.size());
        for (int index = 0; index < ranked.size(); index++) {
            Entry entry = ranked.get(index);
            rows.add(new EndFightTrackerS2CPayload.Row(
                    index + 1,
                    entry.name,
                    entry.teamName,
                    entry.score(),
                    entry.damage,
                    entry.kills,
                    entry.assists,
                    entry.deaths,
                    entry.eliminated
            ));
        }
        return new EndFightTrackerS2CPayload(phaseDisplay(), rows);
    }

    /**
     * The override replaces the computed score everywhere score() is read: ranking, tracker, team
     * standings and reward placement. Kills, damage and the other combat stats stay as they are.
     * The player is found by case-insensitive name, the first match in insertion order. A
     * negative, NaN or infinite value is refused before the lookup.
     */
    public String setTrackerScore(String playerName, double score) {
        if (!Double.isFinite(score) || score < 0.0D) {
            return "Score must be a finite number, 0 or higher.";
        }
        Entry entry = entryByName(playerName);
        if (entry == null) {
            return "No End Fight tracker entry was found for " + playerName + ".";
        }
        entry.scoreOverride = score;
        dirty = true;
        save();
        return String.format(Locale.ROOT, "%s: score %.1f. Combat stats unchanged.", entry.name, score);
    }

    /**
     * Clears the override and reports the score computed from the current stats, for example 235.5
     * for an entry with 55.5 damage, 2 kills, 1 assist and 3 deaths.
     */
    public String resetTrackerScore(String playerName) {
        Entry entry = entryByName(playerName);
        if (entry == null) {
            return "No End Fight tracker entry was found for " + playerName + ".";
        }
        entry.scoreOverride = null;
        dirty = true;
        save();
        return String.format(Locale.ROOT, "%s: score reset to %.1f.", entry.name, entry.score());
    }

    /**
     * Callers get an unmodifiable copy and cannot change the history.
     */
    public List<HistoryEntry> historyEntries() {
        return List.copyOf(history);
    }

    public void saveNow() {
        save();
    }

    /**
     * Removes the player from entries, pending rewards, rosters and assist records, both as victim
     * and as attacker. The file is rewritten only if one of these maps actually changed; history
     * stays as it is.
     */
    public void resetPlayerData(UUID playerId) {
        boolean changed = entries.remove(playerId) != null;
        changed |= pendingRewards.remove(playerId) != null;
        recentAttackers.remove(playerId);
        for (Map<UUID, Long> attackers : recentAttackers.values()) {
            changed |= attackers.remove(playerId) != null;
        }
        for (Map<UUID, String> roster : teamRosters.values()) {
            changed |= roster.remove(playerId) != null;
        }
        if (changed) {
            dirty = true;
            save();
        }
    }

    /**
     * Each tick, in order: keeps online players enrolled, hands out waiting rewards, and in PvP
     * eliminates contenders who left the End or stayed offline too long before checking for a
     * winner. It then prunes portal warnings and runs the batched save.
     */
    private void tick() {
        long now = System.currentTimeMillis();

        if (isActive()) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // In the dragon phase every tick refreshes team snapshots, so team changes still
                // count. In PvP only new entries get a snapshot, so teams are frozen for everyone
                // already enrolled.
                enroll(player, phase == Phase.DRAGON);
            }
        }

        // Returns at once when nothing is pending, so calling it every tick costs little.
        deliverPendingRewards();

        if (phase == Phase.PVP) {
            boolean changed = false;
            for (Entry entry : entries.values()) {
                if (!activeContender(entry)) {
                    continue;
                }
                // An online contender is eliminated as soon as they are outside the End. An
                // offline one is eliminated once 60 seconds have passed since lastOnlineMillis.
                ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId);
                if (player != null) {
                    entry.lastOnlineMillis = now;
                    if (!Level.END.equals(player.level().dimension())) {
                        entry.eliminated = true;
                        changed = true;
                    }
                } else if (now - entry.lastOnlineMillis >= DISCONNECT_ELIMINATION_MILLIS) {
                    entry.eliminated = true;
                    changed = true;
                }
            }
            if (changed) {
                dirty = true;
            }
            if (now - pvpStartedAtMillis >= FINAL_CHECK_DELAY_MILLIS) {
                checkForWinner();
            }
        }

        portalWarnings.entrySet().removeIf(warning -> now - warning.getValue() > 10_000L);
        // saveTimer advances only while dirty. A failed save leaves both dirty and the timer as
        // they are, so the save is tried again on each following tick.
        if (dirty && ++saveTimer >= SAVE_INTERVAL_TICKS) {
            save();
        }
    }

    /**
     * Creates an entry on first sight and keeps its stored name in step with the player's current
     * name. It refreshes lastOnlineMillis and takes a team snapshot when asked, or when the entry
     * is new.
     */
    private void enroll(ServerPlayer player, boolean refreshTeam) {
        long now = System.currentTimeMillis();
        Entry entry = entries.get(player.getUUID());
        boolean newEntry = entry == null;
        if (entry == null) {
            entry = new Entry(player.getUUID(), player.getName().getString());
            // A player seen for the first time during PvP is recorded as eliminated and stays a
            // non-contender, so they appear on the tracker but cannot fight.
            entry.eliminated = phase == Phase.PVP;
            entries.put(player.getUUID(), entry);
            dirty = true;
        }
        if (!entry.name.equals(player.getName().getString())) {
            entry.name = player.getName().getString();
            dirty = true;
        }
        entry.lastOnlineMillis = now;
        if (refreshTeam || newEntry) {
            refreshTeamSnapshot(entry);
        }
    }

    /**
     * Copies the player's team id, team name and one allied team from TeamManager into the entry.
     * A player without a team gets no ids and the team name "Solo " plus their name. dirty is set
     * only when one of the three values changed.
     */
    private void refreshTeamSnapshot(Entry entry) {
        TeamManager teams = TeamManager.get(server);
        TeamManager.TeamMembership membership = teams.membershipOf(entry.playerId).orElse(null);
        UUID previousTeam = entry.teamId;
        UUID previousAlly = entry.allyTeamId;
        String previousName = entry.teamName;
        if (membership == null) {
            entry.teamId = null;
            entry.allyTeamId = null;
            entry.teamName = "Solo " + entry.name;
        } else {
            entry.teamId = membership.teamId();
            entry.teamName = membership.teamName();
            // Only one ally is recorded, the first element of the collection returned by
            // alliedTeamIds, so with several allies the order of that collection decides which one
            // counts.
            entry.allyTeamId = teams.alliedTeamIds(membership.teamId()).stream().findFirst().orElse(null);
        }
        if (!Objects.equals(previousTeam, entry.teamId)
                || !Objects.equals(previousAlly, entry.allyTeamId)
                || !previousName.equals(entry.teamName)) {
            dirty = true;
        }
    }

    /**
     * Takes the damage a target actually received. It counts only when the attacker is an enrolled
     * player and the amount is finite and positive. In the dragon phase only hits on the dragon in
     * the End add to damage. In PvP only hits between two active contenders in the End count, and
     * each such hit also records its time for assist credit.
     */
    public void recordDamage(LivingEntity target, DamageSource source, float damageTaken) {
        if (!isActive() || !(source.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        Entry attackerEntry = entries.get(attacker.getUUID());
        if (attackerEntry == null || !Float.isFinite(damageTaken) || damageTaken <= 0.0F) {
            return;
        }

        if (phase == Phase.DRAGON && target instanceof EnderDragon && Level.END.equals(target.level().dimension())) {
            attackerEntry.damage += damageTaken;
            dirty = true;
            return;
        }

        if (phase == Phase.PVP && target instanceof ServerPlayer victim && Level.END.equals(target.level().dimension())) {
            Entry victimEntry = entries.get(victim.getUUID());
            if (activeContender(attackerEntry) && activeContender(victimEntry)) {
                attackerEntry.damage += damageTaken;
                recentAttackers.computeIfAbsent(victim.getUUID(), ignored -> new HashMap<>())
                        .put(attacker.getUUID(), System.currentTimeMillis());
                dirty = true;
            }
        }
    }

    /**
     * A dragon death in the End during the dragon phase starts PvP. Player deaths are passed to
     * recordPlayerDeath. Other deaths are ignored.
     */
    private static void afterDeath(LivingEntity entity, DamageSource source) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        EndFightManager manager = get(level.getServer());
        if (entity instanceof EnderDragon && manager.phase == Phase.DRAGON && Level.END.equals(level.dimension())) {
            manager.beginPvp();
            return;
        }
        if (entity instanceof ServerPlayer player) {
            manager.recordPlayerDeath(player, source);
        }
    }

    /**
     * Counts deaths in the End while an event runs, in either phase. Elimination happens only for
     * contenders in PvP. The killer gets a kill if enrolled and not the victim. Each other
     * attacker whose last hit is within the assist window gets an assist. Example: A hits the
     * victim 10 s before the death and lands the kill, B hit 40 s before; A gets a kill, B gets
     * nothing. The victim's attacker map is removed, so the same hits are never credited twice.
     */
    private void recordPlayerDeath(ServerPlayer victim, DamageSource source) {
        if (!isActive() || !Level.END.equals(victim.level().dimension())) {
            return;
        }
        Entry victimEntry = entries.get(victim.getUUID());
        if (victimEntry == null) {
            return;
        }

        victimEntry.deaths++;
        if (phase == Phase.PVP && victimEntry.contender) {
            victimEntry.eliminated = true;
        }

        UUID killerId = null;
        if (source.getEntity() instanceof ServerPlayer killer && !killer.getUUID().equals(victim.getUUID())) {
            Entry killerEntry = entries.get(killer.getUUID());
            if (killerEntry != null) {
                killerEntry.kills++;
                killerId = killer.getUUID();
            }
        }

        long cutoff = System.currentTimeMillis() - ASSIST_WINDOW_MILLIS;
        Map<UUID, Long> contributors = recentAttackers.remove(victim.getUUID());
        if (contributors != null) {
            for (Map.Entry<UUID, Long> contribution : contributors.entrySet()) {
                if (contribution.getValue() >= cutoff && !contribution.getKey().equals(killerId)) {
                    Entry assister = entries.get(contribution.getKey());
                    if (assister != null) {
                        assister.assists++;
                    }
                }
            }
        }
        dirty = true;
    }

    /**
     * Ignored unless the dragon phase is running, so a second dragon death cannot restart PvP.
     * Players are re-enrolled first so team snapshots are current. Contenders are then fixed once:
     * online, not spectators, and in the End; everyone else is eliminated. Rosters must be
     * captured after this, because they are built only for contender teams. Rewards are handed out
     * at once, so the wings reach their recipient if that player is already online.
     */
    private void beginPvp() {
        if (phase != Phase.DRAGON) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            enroll(player, true);
        }
        for (Entry entry : entries.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId);
            entry.contender = player != null && !player.isSpectator() && Level.END.equals(player.level().dimension());
            entry.eliminated = !entry.contender;
        }
        snapshotTeamRosters();
        phase = Phase.PVP;
        pvpStartedAtMillis = System.currentTimeMillis();
        allianceShowdown = false;
        dirty = true;
        queueDragonWings();
        save();

        broadcast(Component.literal("Dragon defeated! PvP is on. May the best team win!")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), SoundEvents.ENDER_DRAGON_DEATH, 1.0F, 1.0F);
        deliverPendingRewards();
    }

    /**
     * With no active team left, the standings pick a winner. With one left, that team wins. With
     * exactly two left whose first active members are snapshot allies, showdown mode starts once
     * and ally protection ends; a later check then finishes when only one side remains.
     */
    private void checkForWinner() {
        if (phase != Phase.PVP) {
            return;
        }
        Set<UUID> activeTeams = activeTeamIds();
        if (activeTeams.isEmpty()) {
            finish(selectWinningTeam(), false);
        } else if (activeTeams.size() == 1) {
            finish(teamForCompetitionId(activeTeams.iterator().next()), false);
        } else if (!allianceShowdown && activeTeams.size() == 2) {
            List<UUID> teams = List.copyOf(activeTeams);
            Entry first = firstActiveEntry(teams.get(0));
            Entry second = firstActiveEntry(teams.get(1));
            if (first != null && second != null && areSnapshotAllies(first, second)) {
                allianceShowdown = true;
                dirty = true;
                broadcast(Component.literal("Allies only remain. Alliance protection ended. Fight!")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), SoundEvents.BEACON_ACTIVATE, 0.9F, 1.0F);
            }
        }
    }

    /**
     * Does nothing if the event is already over. Entries stay in place, so the tracker shows the
     * final results as "Last Event Results" until the next start. History gains a record only when
     * there is a winner.
     */
    private void finish(WinningTeam winner, boolean manual) {
        if (!isActive()) {
            return;
        }
        phase = Phase.INACTIVE;
        pvpStartedAtMillis = 0L;
        allianceShowdown = false;
        recentAttackers.clear();
        if (winner != null) {
            // The newest record goes first, and the oldest ones past the cap are dropped from the
            // end.
            history.addFirst(new HistoryEntry("End Fight", winner.name(), LocalDate.now().format(HISTORY_DATE)));
            while (history.size() > MAX_HISTORY_ENTRIES) {
                history.removeLast();
            }
        }
        issueRewards(winner);
        dirty = true;
        save();

        Component result = winner == null
                ? Component.literal("End Fight ended. No winner.")
                : Component.literal(winner.name() + " has won the End Fight!");
        broadcast(result.copy().withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.0F);
        deliverPendingRewards();
        if (manual) {
            ThoriumSMP.LOGGER.info("The End Fight was ended manually. Winner: {}.", winner == null ? "none" : winner.name());
        }
    }

    /**
     * Every entry is paid, including non-contenders and eliminated players. The top three ranked
     * get the high placement bundle and 20000 coins, the rest the lower bundle and 7000 coins, and
     * each gets 2 enchanted golden apples. The winning roster, or the solo winner, gets 5 more
     * each, and the top-ranked entry gets the MVP bundle. Example with five entries: the rank-1
     * player on the winning team gets 2 + 5 + 16 = 23 enchanted golden apples.
     */
    private void issueRewards(WinningTeam winner) {
        List<Entry> ranked = rankedEntries();
        Set<UUID> highPlacement = new HashSet<>();
        for (int index = 0; index < Math.min(HIGH_PLACEMENT_COUNT, ranked.size()); index++) {
            highPlacement.add(ranked.get(index).playerId);
        }

        for (Entry entry : entries.values()) {
            RewardBundle reward = pendingRewards.computeIfAbsent(entry.playerId, ignored -> new RewardBundle());
            if (highPlacement.contains(entry.playerId)) {
                reward.addHighPlacement();
                ThoriumEconomyManager.addCoins(server, entry.playerId, 20_000.0D);
            } else {
                reward.addLowerPlacement();
                ThoriumEconomyManager.addCoins(server, entry.playerId, 7_000.0D);
            }
            reward.enchantedGoldenApples += 2;
        }

        if (winner != null) {
            if (winner.actualTeamId() != null) {
                Map<UUID, String> roster = teamRosters.get(winner.actualTeamId());
                // When no snapshot exists for the winning team, its current members from
                // TeamManager are paid instead.
                if (roster == null) {
                    roster = new LinkedHashMap<>();
                    for (TeamManager.TeamRewardMember member : TeamManager.get(server).rewardMembers(winner.actualTeamId())) {
                        roster.put(member.playerId(), member.playerName());
                    }
                }
                for (UUID playerId : roster.keySet()) {
                    pendingRewards.computeIfAbsent(playerId, ignored -> new RewardBundle()).enchantedGoldenApples += 5;
                }
            } else {
                Entry soloWinner = firstEntry(winner.competitionId());
                if (soloWinner != null) {
                    pendingRewards.computeIfAbsent(soloWinner.playerId, ignored -> new RewardBundle()).enchantedGoldenApples += 5;
                }
            }
        }

        if (!ranked.isEmpty()) {
            pendingRewards.computeIfAbsent(ranked.getFirst().playerId, ignored -> new RewardBundle()).addMvpReward();
        }
        // Coins are credited directly through the economy manager, and its state is saved right
        // away, separately from this event file.
        ThoriumEconomyManager.get(server).saveNow();
    }

    /**
     * Builds one roster for each real team that has at least one contender, listing every member
     * TeamManager reports for reward payment. Solo contenders get no roster.
     */
    private void snapshotTeamRosters() {
        teamRosters.clear();
        TeamManager teams = TeamManager.get(server);
        for (Entry entry : entries.values()) {
            if (!entry.contender || entry.teamId == null || teamRosters.containsKey(entry.teamId)) {
                continue;
            }
            Map<UUID, String> roster = new LinkedHashMap<>();
            for (TeamManager.TeamRewardMember member : teams.rewardMembers(entry.teamId)) {
                roster.put(member.playerId(), member.playerName());
            }
            teamRosters.put(entry.teamId, roster);
        }
    }

    /**
     * Adds to any bundle already waiting for the wings recipient, so the counts accumulate. The
     * flag makes delivery announce the claim.
     */
    private void queueDragonWings() {
        RewardBundle reward = pendingRewards.computeIfAbsent(WINGS_RECIPIENT, ignored -> new RewardBundle());
        reward.elytra++;
        reward.flightThreeRockets += 64;
        reward.announceWings = true;
        dirty = true;
    }

    /**
     * Each online player's bundle is removed from the map before it is given, so a bundle is
     * handed out at most once. The file is saved after any delivery.
     */
    private void deliverPendingRewards() {
        if (pendingRewards.isEmpty()) {
            return;
        }
        boolean changed = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            RewardBundle reward = pendingRewards.remove(player.getUUID());
            if (reward == null) {
                continue;
            }
            deliver(player, reward);
            changed = true;
            if (reward.announceWings) {
                String name = player.getName().getString().isBlank() ? WINGS_FALLBACK_NAME : player.getName().getString();
                broadcast(Component.literal("Nexus Dragon Wings claimed by " + name + ".")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD), SoundEvents.ELYTRA_FLYING, 0.8F, 1.0F);
            }
        }
        if (changed) {
            dirty = true;
            save();
        }
    }

    /**
     * Stored legacy armor pieces are turned into upgrade templates before anything is given.
     */
    private static void deliver(ServerPlayer player, RewardBundle reward) {
        reward.convertLegacyArmorRewards();
        give(player, Items.GOLDEN_APPLE, reward.goldenApples);
        give(player, Items.GOLDEN_CARROT, reward.goldenCarrots);
        give(player, Items.EXPERIENCE_BOTTLE, reward.experienceBottles);
        give(player, ModItems.THORIUM_INGOT, reward.thoriumIngots);
        give(player, ModItems.LAPIS_NEXUS_INGOT, reward.lapisIngots);
        give(player, ModItems.FROST_CRYSTAL_INGOT, reward.frostIngots);
        give(player, Items.ENCHANTED_GOLDEN_APPLE, reward.enchantedGoldenApples);
        give(player, ModItems.FROST_UPGRADE_TEMPLATE, reward.frostUpgrades);
        give(player, Items.ELYTRA, reward.elytra);
        giveFlightThreeRockets(player, reward.flightThreeRockets);
        player.sendSystemMessage(Component.literal("Your End Fight rewards have been delivered.").withStyle(ChatFormatting.GREEN));
    }

    /**
     * Splits the count into stacks no larger than the item's maximum stack size and hands each
     * stack to placeItemBackInInventory. Example: 120 experience bottles with a maximum of 64 go
     * out as 64 and then 56. A zero or negative count gives nothing.
     */
    private static void give(ServerPlayer player, Item item, int count) {
        int remaining = Math.max(0, count);
        while (remaining > 0) {
            ItemStack stack = new ItemStack(item);
            int stackSize = Math.min(remaining, stack.getMaxStackSize());
            stack.setCount(stackSize);
            player.getInventory().placeItemBackInInventory(stack);
            remaining -= stackSize;
        }
    }

    /**
     * Gives firework rockets in stacks of at most 64, each with flight duration 3 and no
     * explosions, so 64 rockets make one stack.
     */
    private static void giveFlightThreeRockets(ServerPlayer player, int count) {
        int remaining = Math.max(0, count);
        while (remaining > 0) {
            int stackSize = Math.min(remaining, 64);
            ItemStack rockets = new ItemStack(Items.FIREWORK_ROCKET, stackSize);
            rockets.set(DataComponents.FIREWORKS, new Fireworks(3, List.of()));
            player.getInventory().placeItemBackInInventory(rockets);
            remaining -= stackSize;
        }
    }

    /**
     * Returns true when the End already holds a living dragon, or when a new one is created at x
     * 0, y 128, z 0 and added to the world. The dragon fight, if any, is then pointed at it.
     * Returns false if the End is not loaded, creation fails, or adding the entity fails.
     */
    private boolean ensureDragon() {
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) {
            return false;
        }
        if (end.getDragons().stream().anyMatch(Entity::isAlive)) {
            return true;
        }
        EnderDragon dragon = EntityTypes.ENDER_DRAGON.create(end, EntitySpawnReason.EVENT);
        if (dragon == null) {
            return false;
        }
        dragon.snapTo(0.0D, 128.0D, 0.0D, 0.0F, 0.0F);
        if (!end.addFreshEntity(dragon)) {
            return false;
        }
        if (end.getDragonFight() != null) {
            end.getDragonFight().updateDragon(dragon);
        }
        return true;
    }

    /**
     * Groups contenders by competition id, adding up their scores and counting those not
     * eliminated. The team with the most players alive wins, then the one with the higher total
     * score, then the name first in case-insensitive order. Example: A has 1 alive and 500 points,
     * B has 1 alive and 800 points, so B wins. Returns null when there are no contenders. Each
     * team's name comes from its first entry in insertion order.
     */
    private WinningTeam selectWinningTeam() {
        Map<UUID, TeamStanding> standings = new LinkedHashMap<>();
        for (Entry entry : entries.values()) {
            if (!entry.contender) {
                continue;
            }
            UUID competitionId = competitionTeamId(entry);
            TeamStanding standing = standings.computeIfAbsent(
                    competitionId,
                    ignored -> new TeamStanding(competitionId, entry.teamId, entry.teamName)
            );
            standing.score += entry.score();
            if (!entry.eliminated) {
                standing.alivePlayers++;
            }
        }

        return standings.values().stream()
                .sorted(Comparator.comparingInt(TeamStanding::alivePlayers).reversed()
                        .thenComparing(Comparator.comparingDouble(TeamStanding::score).reversed())
                        .thenComparing(TeamStanding::name, String.CASE_INSENSITIVE_ORDER))
                .findFirst()
                .map(standing -> new WinningTeam(standing.competitionId, standing.actualTeamId, standing.name))
                .orElse(null);
    }

    /**
     * The real team id and display name come from the first entry with this competition id, in
     * insertion order.
     */
    private WinningTeam teamForCompetitionId(UUID competitionId) {
        Entry entry = firstEntry(competitionId);
        return entry == null ? null : new WinningTeam(competitionId, entry.teamId, entry.teamName);
    }

    private Entry firstActiveEntry(UUID competitionId) {
        return entries.values().stream()
                .filter(EndFightManager::activeContender)
                .filter(entry -> competitionTeamId(entry).equals(competitionId))
                .findFirst()
                .orElse(null);
    }

    private Entry firstEntry(UUID competitionId) {
        return entries.values().stream()
                .filter(entry -> competitionTeamId(entry).equals(competitionId))
                .findFirst()
                .orElse(null);
    }

    /**
     * A hash set, so its order is unspecified. checkForWinner copies it into a list only to read
     * the two elements.
     */
    private Set<UUID> activeTeamIds() {
        Set<UUID> teams = new HashSet<>();
        for (Entry entry : entries.values()) {
            if (activeContender(entry)) {
                teams.add(competitionTeamId(entry));
            }
        }
        return teams;
    }

    private long contenderCount() {
        return entries.values().stream().filter(EndFightManager::activeContender).count();
    }

    /**
     * Null-safe, so lookups of players who are not enrolled simply count as inactive.
     */
    private static boolean activeContender(Entry entry) {
        return entry != null && entry.contender && !entry.eliminated;
    }

    // Players without a team compete as their own one-person team with a stable derived id.
    private static UUID competitionTeamId(Entry entry) {
        return entry.teamId != null
                ? entry.teamId
                : UUID.nameUUIDFromBytes(("thoriumsmp:endfight:solo:" + entry.playerId).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The check works in either direction, so it is enough for one team's snapshot to name the
     * other. Solo players are never allies.
     */
    private static boolean areSnapshotAllies(Entry first, Entry second) {
        return first.teamId != null && second.teamId != null
                && (second.teamId.equals(first.allyTeamId) || first.teamId.equals(second.allyTeamId));
    }

    /**
     * Highest score first, then more kills, then more assists, then names in case-insensitive
     * order. Example: two entries both at 300 points, one with 2 kills and one with 1, rank in
     * that order. Overrides take part through score().
     */
    private List<Entry> rankedEntries() {
        List<Entry> ranked = new ArrayList<>(entries.values());
        ranked.sort((first, second) -> {
            int score = Double.compare(second.score(), first.score());
            if (score != 0) {
                return score;
            }
            int kills = Integer.compare(second.kills, first.kills);
            if (kills != 0) {
                return kills;
            }
            int assists = Integer.compare(second.assists, first.assists);
            return assists != 0 ? assists : first.name.compareToIgnoreCase(second.name);
        });
        return ranked;
    }

    /**
     * Returns the first case-insensitive name match in insertion order, or null.
     */
    private Entry entryByName(String playerName) {
        for (Entry entry : entries.values()) {
            if (entry.name.equalsIgnoreCase(playerName)) {
                return entry;
            }
        }
        return null;
    }

    // Sets fixed final scores for a past event, only when every listed player's recorded stats match.
    private boolean applyRequestedLastEventStandings() {
        // Runs only while no event is active, so a save loaded in the middle of an event is left
        // alone.
        if (phase != Phase.INACTIVE) {
            return false;
        }
        Entry alpha = entryByName(WINGS_FALLBACK_NAME);
        Entry bravo = entryByName("Player_Bravo");
        Entry charlie = entryByName("Player_Charlie");
        Entry delta = entryByName("Player_Delta");
        Entry kilo = entryByName("Player_Kilo");
        Entry lima = entryByName("Player_Lima");
        Entry mike = entryByName("Player_Mike");
        // A missing entry or any mismatch in kills, assists or deaths leaves every score
        // unchanged.
        if (!hasStats(alpha, 10, 2, 0)
                || !hasStats(bravo, 2, 3, 1)
                || !hasStats(charlie, 1, 3, 1)
                || !hasStats(delta, 0, 1, 1)
                || !hasStats(kilo, 2, 1, 0)
                || !hasStats(lima, 0, 1, 0)
                || !hasStats(mike, 0, 2, 0)) {
            return false;
        }
        // These replace any existing overrides; combat stats are kept.
        alpha.scoreOverride = 2228.0D;
        bravo.scoreOverride = 1784.0D;
        charlie.scoreOverride = 1228.0D;
        delta.scoreOverride = 1208.0D;
        kilo.scoreOverride = 773.0D;
        lima.scoreOverride = 763.0D;
        mike.scoreOverride = 753.0D;
        return true;
    }

    /**
     * Returns false for a missing entry, which makes the migration above abort.
     */
    private static boolean hasStats(Entry entry, int kills, int assists, int deaths) {
        return entry != null && entry.kills == kills && entry.assists == assists && entry.deaths == deaths;
    }

    /**
     * Renames the event title of history records whose event and winner match case-insensitively,
     * keeping the winner and the date. Returns whether any record changed, so read knows to mark
     * the state dirty.
     */
    private boolean renameParadoxHistoryTitle() {
        boolean changed = false;
        for (int index = 0; index < history.size(); index++) {
            HistoryEntry entry = history.get(index);
            if (entry.eventName.equalsIgnoreCase("End Fight") && entry.winnerName.equalsIgnoreCase("Paradox")) {
                history.set(index, new HistoryEntry("Thorium Nexus", entry.winnerName, entry.date));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * The header shown with the tracker rows; the PvP label switches once showdown mode begins.
     */
    private String phaseDisplay() {
        return switch (phase) {
            case INACTIVE -> "Last Event Results";
            case DRAGON -> "Dragon Phase";
            case PVP -> allianceShowdown ? "Final Team Showdown" : "Team PvP";
        };
    }

    /**
     * At most one warning per player every two seconds, sent with the overlay flag. A player
     * pressed against a portal every tick sees it about twice in four seconds, not eighty times.
     */
    private void warnPortal(ServerPlayer player, String message) {
        long now = System.currentTimeMillis();
        long previous = portalWarnings.getOrDefault(player.getUUID(), 0L);
        if (now - previous < 2_000L) {
            return;
        }
        portalWarnings.put(player.getUUID(), now);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }

    /**
     * Sends the message to every online player, together with a sound played at that player's own
     * position in the master category.
     */
    private void broadcast(Component message, SoundEvent sound, float volume, float pitch) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
            player.connection.send(new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                    SoundSource.MASTER,
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    volume,
                    pitch,
                    player.getRandom().nextLong()
            ));
        }
    }

    /**
     * A missing file leaves the defaults in place. Missing fields fall back to defaults, and an
     * unknown phase name falls back to INACTIVE. Any other failure logs the error, keeps a copy of
     * the unreadable file through AtomicFiles and resets the phase and all four collections, so
     * one bad file does not block the server.
     */
    private void read() {
        if (!Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // A file without a version reads as 0, so both migrations below are considered for it.
            int dataVersion = intValue(root, "version");
            try {
                phase = Phase.valueOf(string(root, "phase", Phase.INACTIVE.name()));
            } catch (IllegalArgumentException ignored) {
                phase = Phase.INACTIVE;
            }
            startedAtMillis = longValue(root, "started_at");
            pvpStartedAtMillis = longValue(root, "pvp_started_at");
            allianceShowdown = bool(root, "alliance_showdown");

            for (JsonElement element : array(root, "entries")) {
                Entry entry = readEntry(element.getAsJsonObject());
                if (entry != null) {
                    entries.put(entry.playerId, entry);
                }
            }
            for (JsonElement element : array(root, "team_rosters")) {
                JsonObject json = element.getAsJsonObject();
                UUID teamId = uuid(json, "team_id");
                if (teamId == null) {
                    continue;
                }
                Map<UUID, String> roster = new LinkedHashMap<>();
                for (JsonElement memberElement : array(json, "members")) {
                    JsonObject memberJson = memberElement.getAsJsonObject();
                    UUID playerId = uuid(memberJson, "player_id");
                    if (playerId != null) {
                        roster.put(playerId, string(memberJson, "name", "Unknown"));
                    }
                }
                teamRosters.put(teamId, roster);
            }
            for (JsonElement element : array(root, "pending_rewards")) {
                JsonObject json = element.getAsJsonObject();
                UUID playerId = uuid(json, "player_id");
                if (playerId != null) {
                    pendingRewards.put(playerId, RewardBundle.read(json));
                }
            }
            for (JsonElement element : array(root, "history")) {
                JsonObject json = element.getAsJsonObject();
                history.add(new HistoryEntry(
                        string(json, "event", "End Fight"),
                        string(json, "winner", "Unknown"),
                        string(json, "date", "")
                ));
            }
            if (dataVersion < REQUESTED_STANDINGS_VERSION && applyRequestedLastEventStandings()) {
                dirty = true;
                ThoriumSMP.LOGGER.info("Applied the requested End Fight final standings without changing combat statistics.");
            }
            if (dataVersion < PARADOX_HISTORY_TITLE_VERSION && renameParadoxHistoryTitle()) {
                dirty = true;
                ThoriumSMP.LOGGER.info("Updated the Paradox event history title to Thorium Nexus.");
            }

            // Gives every entry a fresh reconnect window. Example: after ten minutes of downtime
            // in PvP, offline contenders would otherwise be eliminated on the first tick.
            if (phase == Phase.PVP) {
                long reconnectDeadlineStart = System.currentTimeMillis();
                for (Entry entry : entries.values()) {
                    entry.lastOnlineMillis = reconnectDeadlineStart;
                }
                dirty = true;
            }
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.error("Could not read End Fight event data; safe defaults will be used.", exception);
            AtomicFiles.keepUnreadableCopy(path);
            phase = Phase.INACTIVE;
            entries.clear();
            teamRosters.clear();
            pendingRewards.clear();
            history.clear();
        }
    }

    /**
     * Returns null when the player id is missing or malformed, and the entry is then skipped. A
     * stored override is kept only if it is finite and not negative, the same rule setTrackerScore
     * applies.
     */
    private Entry readEntry(JsonObject json) {
        UUID playerId = uuid(json, "player_id");
        if (playerId == null) {
            return null;
        }
        Entry entry = new Entry(playerId, string(json, "name", "Unknown"));
        entry.teamId = uuid(json, "team_id");
        entry.allyTeamId = uuid(json, "ally_team_id");
        entry.teamName = string(json, "team_name", "Solo " + entry.name);
        entry.contender = bool(json, "contender");
        entry.eliminated = bool(json, "eliminated");
        entry.damage = doubleValue(json, "damage");
        entry.kills = intValue(json, "kills");
        entry.assists = intValue(json, "assists");
        entry.deaths = intValue(json, "deaths");
        if (json.has("score_override") && !json.get("score_override").isJsonNull()) {
            double scoreOverride = json.get("score_override").getAsDouble();
            if (Double.isFinite(scoreOverride) && scoreOverride >= 0.0D) {
                entry.scoreOverride = scoreOverride;
            }
        }
        entry.lastOnlineMillis = longValue(json, "last_online");
        return entry;
    }

    /**
     * Writes a full snapshot of the state every time. dirty and saveTimer are cleared only after
     * the write succeeds.
     */
    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("version", DATA_VERSION);
        root.addProperty("phase", phase.name());
        root.addProperty("started_at", startedAtMillis);
        root.addProperty("pvp_started_at", pvpStartedAtMillis);
        root.addProperty("alliance_showdown", allianceShowdown);

        JsonArray entryArray = new JsonArray();
        for (Entry entry : entries.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("player_id", entry.playerId.toString());
            json.addProperty("name", entry.name);
            writeUuid(json, "team_id", entry.teamId);
            writeUuid(json, "ally_team_id", entry.allyTeamId);
            json.addProperty("team_name", entry.teamName);
            json.addProperty("contender", entry.contender);
            json.addProperty("eliminated", entry.eliminated);
            json.addProperty("damage", entry.damage);
            json.addProperty("kills", entry.kills);
            json.addProperty("assists", entry.assists);
            json.addProperty("deaths", entry.deaths);
            // Written only when set, so its absence on load means the score is computed.
            if (entry.scoreOverride != null) {
                json.addProperty("score_override", entry.scoreOverride);
            }
            json.addProperty("last_online", entry.lastOnlineMillis);
            entryArray.add(json);
        }
        root.add("entries", entryArray);

        JsonArray rosterArray = new JsonArray();
        for (Map.Entry<UUID, Map<UUID, String>> roster : teamRosters.entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("team_id", roster.getKey().toString());
            JsonArray members = new JsonArray();
            for (Map.Entry<UUID, String> member : roster.getValue().entrySet()) {
                JsonObject memberJson = new JsonObject();
                memberJson.addProperty("player_id", member.getKey().toString());
                memberJson.addProperty("name", member.getValue());
                members.add(memberJson);
            }
            json.add("members", members);
            rosterArray.add(json);
        }
        root.add("team_rosters", rosterArray);

        JsonArray rewardArray = new JsonArray();
        for (Map.Entry<UUID, RewardBundle> reward : pendingRewards.entrySet()) {
            JsonObject json = reward.getValue().write();
            json.addProperty("player_id", reward.getKey().toString());
            rewardArray.add(json);
        }
        root.add("pending_rewards", rewardArray);

        JsonArray historyArray = new JsonArray();
        for (HistoryEntry entry : history) {
            JsonObject json = new JsonObject();
            json.addProperty("event", entry.eventName);
            json.addProperty("winner", entry.winnerName);
            json.addProperty("date", entry.date);
            historyArray.add(json);
        }
        root.add("history", historyArray);

        try {
            AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
            dirty = false;
            saveTimer = 0;
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save End Fight event data.", exception);
        }
    }

    /**
     * A missing or non-array value reads as empty, so the loading loops simply skip it.
     */
    private static JsonArray array(JsonObject root, String key) {
        return root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * A missing key or an explicit null gives the fallback.
     */
    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    /**
     * A missing key reads as zero. An explicit null throws instead, which read's catch turns into
     * a full reset; the same holds for the long and double readers below.
     */
    private static int intValue(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsInt() : 0;
    }

    private static long longValue(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsLong() : 0L;
    }

    private static double doubleValue(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsDouble() : 0.0D;
    }

    /**
     * Returns null for a missing key, a JSON null or text that is not a valid UUID.
     */
    private static UUID uuid(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) {
            return null;
        }
        try {
            return UUID.fromString(json.get(key).getAsString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Null values are left out of the file, and uuid reads the missing key back as null.
     */
    private static void writeUuid(JsonObject json, String key, UUID value) {
        if (value != null) {
            json.addProperty(key, value.toString());
        }
    }

    /**
     * NORMAL hands the decision back to the usual combat rules, while ALLOW and BLOCK override
     * them.
     */
    public enum PvpRule {
        NORMAL,
        ALLOW,
        BLOCK
    }

    private enum Phase {
        INACTIVE,
        DRAGON,
        PVP
    }

    /**
     * competitionId identifies the side in the event; actualTeamId is null for a solo winner,
     * which makes issueRewards pay that player directly.
     */
    private record WinningTeam(UUID competitionId, UUID actualTeamId, String name) {
    }

    public record HistoryEntry(String eventName, String winnerName, String date) {
    }

    /**
     * Per-player state for one event: the team snapshot, contender status and combat stats.
     */
    private static final class Entry {
        private final UUID playerId;
        private String name;
        private UUID teamId;
        private UUID allyTeamId;
        private String teamName;
        /**
         * Assigned when PvP begins, or restored from the file; a fresh entry starts as false.
         */
        private boolean contender;
        private boolean eliminated;
        private double damage;
        private int kills;
        private int assists;
        private int deaths;
        /**
         * A null value means the score is computed from the stats.
         */
        private Double scoreOverride;
        private long lastOnlineMillis;

        private Entry(UUID playerId, String name) {
            this.playerId = playerId;
            this.name = name;
            this.teamName = "Solo " + name;
        }

        /**
         * Example: 55.5 damage, 2 kills, 1 assist and 3 deaths give 55.5 + 200 + 40 - 60 = 235.5.
         * The floor at zero turns 0 damage with 2 deaths, which would be -40, into 0.
         */
        private double score() {
            return scoreOverride != null
                    ? scoreOverride
                    : Math.max(0.0D, damage + kills * 100.0D + assists * 40.0D - deaths * 20.0D);
        }
    }

    /**
     * Running totals for one competition team, built by selectWinningTeam. The accessors exist for
     * the comparator chain.
     */
    private static final class TeamStanding {
        private final UUID competitionId;
        private final UUID actualTeamId;
        private final String name;
        private int alivePlayers;
        private double score;

        private TeamStanding(UUID competitionId, UUID actualTeamId, String name) {
            this.competitionId = competitionId;
            this.actualTeamId = actualTeamId;
            this.name = name;
        }

        private UUID competitionId() {
            return competitionId;
        }

        private UUID actualTeamId() {
            return actualTeamId;
        }

        private String name() {
            return name;
        }

        private int alivePlayers() {
            return alivePlayers;
        }

        private double score() {
            return score;
        }
    }

    /**
     * Item counts waiting for one player. Each add method increases the counts, so several awards
     * for the same player add up. The four armor counts come only from older files.
     */
    private static final class RewardBundle {
        private int goldenApples;
        private int goldenCarrots;
        private int experienceBottles;
        private int thoriumIngots;
        private int lapisIngots;
        private int frostIngots;
        private int enchantedGoldenApples;
        private int frostUpgrades;
        private int frostHelmets;
        private int frostChestplates;
        private int frostLeggings;
        private int frostBoots;
        private int elytra;
        private int flightThreeRockets;
        private boolean announceWings;

        private void addHighPlacement() {
            goldenApples += 64;
            goldenCarrots += 32;
            experienceBottles += 120;
            thoriumIngots += 10;
            lapisIngots += 10;
            frostIngots += 1;
        }

        private void addLowerPlacement() {
            goldenApples += 30;
            goldenCarrots += 16;
            experienceBottles += 64;
            thoriumIngots += 5;
            lapisIngots += 2;
        }

        private void addMvpReward() {
            enchantedGoldenApples += 16;
            frostUpgrades += 8;
        }

        // Older saves queued frost armor pieces; each piece is now paid out as an upgrade template.
        private void convertLegacyArmorRewards() {
            // The sum is done as a long and capped at Integer.MAX_VALUE, so large stored counts
            // cannot wrap around. Example: 3 upgrades plus 1 helmet and 1 pair of boots give 5
            // upgrades.
            long pieces = (long) frostHelmets + frostChestplates + frostLeggings + frostBoots;
            frostUpgrades = (int) Math.min(Integer.MAX_VALUE, (long) frostUpgrades + pieces);
            frostHelmets = 0;
            frostChestplates = 0;
            frostLeggings = 0;
            frostBoots = 0;
        }

        /**
         * The legacy armor counts are still written. In bundles loaded by read they are already
         * converted to zero.
         */
        private JsonObject write() {
            JsonObject json = new JsonObject();
            json.addProperty("golden_apples", goldenApples);
            json.addProperty("golden_carrots", goldenCarrots);
            json.addProperty("experience_bottles", experienceBottles);
            json.addProperty("thorium_ingots", thoriumIngots);
            json.addProperty("lapis_ingots", lapisIngots);
            json.addProperty("frost_ingots", frostIngots);
            json.addProperty("enchanted_golden_apples", enchantedGoldenApples);
            json.addProperty("frost_upgrades", frostUpgrades);
            json.addProperty("frost_helmets", frostHelmets);
            json.addProperty("frost_chestplates", frostChestplates);
            json.addProperty("frost_leggings", frostLeggings);
            json.addProperty("frost_boots", frostBoots);
            json.addProperty("elytra", elytra);
            json.addProperty("flight_three_rockets", flightThreeRockets);
            json.addProperty("announce_wings", announceWings);
            return json;
        }

        /**
         * Conversion happens right after the armor counts are read, so any stored armor becomes
         * upgrade templates as soon as the file is loaded.
         */
        private static RewardBundle read(JsonObject json) {
            RewardBundle reward = new RewardBundle();
            reward.goldenApples = intValue(json, "golden_apples");
            reward.goldenCarrots = intValue(json, "golden_carrots");
            reward.experienceBottles = intValue(json, "experience_bottles");
            reward.thoriumIngots = intValue(json, "thorium_ingots");
            reward.lapisIngots = intValue(json, "lapis_ingots");
            reward.frostIngots = intValue(json, "frost_ingots");
            reward.enchantedGoldenApples = intValue(json, "enchanted_golden_apples");
            reward.frostUpgrades = intValue(json, "frost_upgrades");
            reward.frostHelmets = intValue(json, "frost_helmets");
            reward.frostChestplates = intValue(json, "frost_chestplates");
            reward.frostLeggings = intValue(json, "frost_leggings");
            reward.frostBoots = intValue(json, "frost_boots");
            reward.convertLegacyArmorRewards();
            reward.elytra = intValue(json, "elytra");
            reward.flightThreeRockets = intValue(json, "flight_three_rockets");
            reward.announceWings = bool(json, "announce_wings");
            return reward;
        }
    }
}
