/*
 * Holds the whole persisted finale state as one mutable object that Gson reads from and writes to
 * thorium-finale.json in the world root. load parses the file, rejects an unknown schema or
 * missing core fields, repairs older saves field by field, then calls defaults so location anchors
 * are migrated and filled in. A missing file yields fresh data that also passes through defaults.
 * save copies the current file to a .backup sibling before writing the pretty-printed JSON, and on
 * an I/O failure marks this instance paused with a persistence reason before throwing. The nested
 * classes are the per-player, per-mob, per-environment and replacement records that the top-level
 * maps and lists hold.
 */
package com.jalsaza.finale;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.util.AtomicFiles;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class FinaleData {
    /**
     * Shared by load and save; Gson writes every non-static, non-transient field, so adding a
     * public field here adds it to the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * load accepts only schema 1; any other value makes the save unreadable rather than migrated.
     */
    public int schema = 1;
    // Fixed overworld anchors for the event.
    public static final FinaleLocations.Point EVENT_SPAWN = new FinaleLocations.Point(
        "minecraft:overworld", -12, 111, 4);
    public static final FinaleLocations.Point EVENT_DOMAIN = new FinaleLocations.Point(
        "minecraft:overworld", 1652, 63, -489);
    /**
     * EVENT_FFA enters locations only through the version 2 step in defaults; the version 1 step
     * copies the spawn into ffa instead.
     */
    public static final FinaleLocations.Point EVENT_FFA = new FinaleLocations.Point(
        "minecraft:overworld", 1326, 119, 36);
    // Migration level of the saved event anchors; see defaults().
    public int eventLocationsVersion;
    public FinaleState state = FinaleState.NOT_STARTED;
    public boolean paused;
    public enum PauseReason { NONE, MANUAL, BOSS_WIPE, NO_SURVIVORS, ERROR, PERSISTENCE, LEGACY }
    /**
     * load repairs a null reason, and a paused save still marked NONE, to LEGACY when paused or
     * NONE otherwise; saveLocked sets PERSISTENCE together with paused.
     */
    public PauseReason pauseReason = PauseReason.NONE;
    public boolean entryPending;
    public boolean restockClosing;
    public boolean teamsDisbanded;
    /**
     * When a restock state is loaded with no duration, load takes the larger of remainingMs and
     * the configured restock seconds, e.g. 90_000 remaining and 120 s gives 120_000.
     */
    public long stageDurationMs;
    public int competitiveRosterSize;
    public boolean kingAltarEggRemoved;
    public boolean kingDeathImpactDone;
    /** True once every build environment is READY (kept in step by FinaleGenerator.updateFlags). */
    public boolean generated;
    /** True while some build environment is CHECKING or BUILDING; end() clears it to stop setup. */
    public boolean generating;
    public int generationJob;
    public long generationCursor;
    public int planetRadius = FinaleConfig.integer("planet_radius", 100, 90, 110);
    public int planetX;
    public int planetZ;
    public int duelX = 1024;
    public int duelY = 180;
    public int duelZ;
    public int shipX = 2048;
    public int shipY = 176;
    public int shipZ;
    public long remainingMs;
    public long elapsedMs;
    public long openingLeadInMs;
    public boolean openingStorm;
    public boolean openingRevealed;
    public int openingVersion;
    public UUID openingRun;
    public boolean openingFailureDone;
    public boolean openingStormStarted;
    public boolean openingMobsStarted;
    public boolean openingMobsDone;
    public long openingFailureUntilMs;
    public long openingMobsAtMs;
    public long openingPlayersAtMs = -1L;
    public Map<UUID, OpeningMob> openingMobs = new LinkedHashMap<>();
    public Map<String, Generation> environments = new LinkedHashMap<>();
    public Map<UUID, FinaleLocations.Point> adminReturns = new LinkedHashMap<>();
    public Map<UUID, Participant> participants = new LinkedHashMap<>();
    public Map<String, FinaleLocations.Point> locations = new LinkedHashMap<>();
    public List<UUID> finalists = new ArrayList<>();
    public UUID winner;
    public UUID boss;
    public String winnerName = "";
    public float bossHealth;
    public Map<UUID, Double> bossDamage = new LinkedHashMap<>();
    public UUID scoringRun;
    public UUID championId;
    public int eligibleCompetitors;
    public long eliminationSequence;
    public boolean championBonusAwarded;
    public List<StatsManager.FinaleAward> scoreAwards = new ArrayList<>();
    public List<ReplacementRecord> replacements = new ArrayList<>();
    public Set<Long> announcedMinutes = new HashSet<>();
    public List<RoseRecord> roses = new ArrayList<>();

    /**
     * Migrates saved anchors in two steps keyed by eventLocationsVersion, then fills the derived
     * anchors. Repeated calls change nothing once the version is 2 and every key is present,
     * because both steps are version-gated and the rest use putIfAbsent.
     */
    public void defaults() {
        // The version 1 step runs only while the event is not started, preparing or completed; a
        // version 0 save in any other state skips it but still gets the version 2 step.
        if (eventLocationsVersion < 1
            && (state == FinaleState.NOT_STARTED || state == FinaleState.PREPARING
            || state == FinaleState.COMPLETED)) {
            FinaleLocations.Point oldSpawn = locations.get("spawn");
            FinaleLocations.Point oldPortal = locations.get("portal");
            FinaleLocations.Point oldDomain = locations.get("domain");
            FinaleLocations.Point spawn = new FinaleLocations.Point(
                EVENT_SPAWN.dimension(), EVENT_SPAWN.x(), EVENT_SPAWN.y(), EVENT_SPAWN.z(),
                oldSpawn == null ? 0 : oldSpawn.yaw(), oldSpawn == null ? 0 : oldSpawn.pitch());
            // A saved portal is kept as is; without one it is placed by spawn.offset(0, 30, 0)
            // from the new spawn.
            FinaleLocations.Point portal = oldPortal == null
                ? spawn.offset(0, 30, 0) : oldPortal;
            // ffa follows the spawn only when it was unset or still equal to the old spawn, so a
            // separately placed ffa point survives this step.
            if (locations.get("ffa") == null || locations.get("ffa").equals(oldSpawn)) {
                locations.put("ffa", spawn);
            }
            locations.put("spawn", spawn);
            locations.put("portal", portal);
            locations.put("domain", new FinaleLocations.Point(
                EVENT_DOMAIN.dimension(), EVENT_DOMAIN.x(), EVENT_DOMAIN.y(), EVENT_DOMAIN.z(),
                oldDomain == null ? 0 : oldDomain.yaw(),
                oldDomain == null ? 0 : oldDomain.pitch()));
            eventLocationsVersion = 1;
        }
        // The derived anchors below use this dimension, unlike the overworld event anchors.
        String dim = FinaleLocations.THORIUM.identifier().toString();
        if (eventLocationsVersion < 2) {
            // Version 2 moves the spawn, domain and ffa anchors to the current event
            // coordinates while keeping any saved yaw and pitch.
            for (Map.Entry<String, FinaleLocations.Point> anchor : Map.of(
                    "spawn", EVENT_SPAWN, "domain", EVENT_DOMAIN, "ffa", EVENT_FFA).entrySet()) {
                // A missing previous point gives yaw and pitch 0.
                FinaleLocations.Point previous = locations.get(anchor.getKey());
                FinaleLocations.Point point = anchor.getValue();
                locations.put(anchor.getKey(), new FinaleLocations.Point(point.dimension(),
                    point.x(), point.y(), point.z(),
                    previous == null ? 0 : previous.yaw(), previous == null ? 0 : previous.pitch()));
            }
            eventLocationsVersion = 2;
        }
        // These are written only when absent, so points saved earlier win even if planetX, duelX
        // or shipX change later; with planetX and planetZ 0 the planet point is (0.5, 181, 56.5)
        // at yaw 180.
        locations.putIfAbsent("planet", new FinaleLocations.Point(dim, planetX + 0.5, 181, planetZ + 56.5, 180, 0));
        locations.putIfAbsent("boss", new FinaleLocations.Point(dim, planetX + 0.5, 184, planetZ + 0.5));
        locations.putIfAbsent("duel", new FinaleLocations.Point(dim, duelX + 0.5, duelY + 1, duelZ + 0.5));
        // With the defaults shipX 2048, shipY 176, shipZ 0 this is (2048.5, 177, -30.5) at yaw
        // 180.
        locations.putIfAbsent("ship", new FinaleLocations.Point(dim, shipX + 0.5, shipY + 1, shipZ - 30.5, 180, 0));
        locations.putIfAbsent("adminstage", new FinaleLocations.Point(dim, shipX - 7.5, shipY + 3, shipZ + 31.5));
        locations.putIfAbsent("throne", new FinaleLocations.Point(dim, shipX + 0.5, shipY + 4, shipZ + 36.5, 180, 0));
    }

    public static Path path(MinecraftServer server) { return server.getWorldPath(LevelResource.ROOT).resolve("thorium-finale.json"); }

    /**
     * Keeps the parsed JsonObject beside the deserialized object because a field missing from the
     * file cannot be told apart from a saved default once deserialized.
     */
    public static FinaleData load(MinecraftServer server) {
        Path file = path(server);
        if (!Files.exists(file)) {
            FinaleData data = new FinaleData();
            data.defaults();
            return data;
        }
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            JsonObject saved = JsonParser.parseReader(reader).getAsJsonObject();
            FinaleData data = GSON.fromJson(saved, FinaleData.class);
            // Validation throws inside the try so the catch below reports it the same way as a
            // parse error.
            if (data == null || data.schema != 1 || data.state == null || data.participants == null)
                throw new IOException("Invalid finale data");
            // Participants saved without pvpEligible take it from their alive flag.
            for (Map.Entry<UUID, Participant> entry : data.participants.entrySet()) {
                // Looks up the raw entry by the UUID's string form, the same key the map was
                // written under.
                JsonObject old = saved.getAsJsonObject("participants")
                    .getAsJsonObject(entry.getKey().toString());
                if (old != null && old.has("pvpEligible")) continue;
                entry.getValue().pvpEligible = entry.getValue().alive;
            }
            if (data.environments == null) data.environments = new LinkedHashMap<>();
            if (data.adminReturns == null) data.adminReturns = new LinkedHashMap<>();
            // Storm openings saved before opening version 2 count as already revealed.
            if (data.openingStorm && data.openingVersion < 2) data.openingRevealed = true;
            if (data.openingMobs == null) data.openingMobs = new LinkedHashMap<>();
            if (data.scoreAwards == null) data.scoreAwards = new ArrayList<>();
            // Example: paused true with reason NONE becomes LEGACY; paused false with a null
            // reason becomes NONE.
            if (data.pauseReason == null || (data.paused && data.pauseReason == PauseReason.NONE))
                data.pauseReason = data.paused ? PauseReason.LEGACY : PauseReason.NONE;
            if (data.state.restock() && data.stageDurationMs <= 0) data.stageDurationMs =
                Math.max(data.remainingMs, FinaleConfig.seconds("restock", 120) * 1000L);
            // Saves at official stage 4 or later with no roster size take the current participant
            // count.
            if (data.competitiveRosterSize == 0 && data.state.officialStage() >= 4)
                data.competitiveRosterSize = data.participants.size();
            // Participants without activity timers get them once the state has a combat timeout or
            // is FINAL_TWO: combatRemainingMs 120_000 in HARDCORE_BATTLE, 50_000 otherwise, and
            // inactivityDamageMs 5_000.
            for (Participant participant : data.participants.values()) {
                if (!participant.activityInitialized && (data.state.combatTimeoutMs() > 0
                        || data.state == FinaleState.FINAL_TWO)) {
                    participant.activityInitialized = true;
                    participant.combatRemainingMs = data.state == FinaleState.HARDCORE_BATTLE
                        ? 120_000 : 50_000;
                    participant.inactivityDamageMs = 5_000;
                }
            }
            // A save taken during BOSS_DEATH restarts that phase with 8_000 ms remaining and the
            // impact step pending, so it replays rather than resuming partway.
            if (data.state == FinaleState.BOSS_DEATH) {
                data.elapsedMs = 0;
                data.remainingMs = 8_000;
                data.kingDeathImpactDone = false;
            }
            // load only sets preserveLiveInventory from protectedInventory, never clears it.
            for (Participant participant : data.participants.values()) {
                if (participant.protectedInventory) participant.preserveLiveInventory = true;
            }
            // Runs last so anchors are migrated after the fields above are repaired.
            data.defaults();
            return data;
        } catch (Exception exception) {
            // An unreadable save is never replaced by fresh data; the backup must be restored.
            throw new IllegalStateException("Cannot read " + file
                + "; recover its .backup before starting the event", exception);
        }
    }

    /**
     * Callers get an IllegalStateException when the write fails, after this instance is marked
     * paused; that pause lives only in memory because the write itself failed.
     */
    public void save(MinecraftServer server) {
        // Backup, write and paused marking run under one class-wide lock.
        synchronized (FinaleData.class) { saveLocked(server); }
    }

    private void saveLocked(MinecraftServer server) {
        try {
            Path file = path(server);
            // The previous file becomes .backup before overwriting, so the backup is one save
            // behind and is the copy load's error points to; a failed copy aborts before any
            // write.
            if (Files.exists(file))
                Files.copy(file, file.resolveSibling(file.getFileName() + ".backup"),
                    StandardCopyOption.REPLACE_EXISTING);
            // Serialized once outside the loop so every attempt writes the same text.
            String json = GSON.toJson(this);
            for (int retry = 0;; retry++) {
                try {
                    AtomicFiles.writeString(file, json);
                    break;
                } catch (AccessDeniedException transientSharingViolation) {
                    // Retry a denied write up to three times with growing delays.
                    if (retry >= 3) throw transientSharingViolation;
                    try {
                        // Waits 5, 10 and 20 ms for retries 0 to 2; a fourth denial, at retry 3,
                        // is rethrown.
                        Thread.sleep(5L << retry);
                    } catch (InterruptedException interrupted) {
                        // Restores the interrupt flag and gives up with the original denial.
                        Thread.currentThread().interrupt();
                        throw transientSharingViolation;
                    }
                }
            }
        } catch (IOException exception) {
            // Reached for a failed backup copy as well as a failed write.
            paused = true;
            pauseReason = PauseReason.PERSISTENCE;
            ThoriumSMP.LOGGER.error("Finale paused: persistence failed", exception);
            throw new IllegalStateException("Finale data could not be saved; event paused", exception);
        }
    }

    /**
     * Per-player record keyed by UUID in participants; load sets pvpEligible from alive when the
     * saved entry lacks that key.
     */
    public static final class Participant {
        public UUID id;
        public String name;
        public boolean alive = true;
        public boolean bossEliminated;
        public boolean protectedInventory;
        public boolean restored;
        public boolean preserveLiveInventory;
        public boolean observerApplied;
        public String returnGameMode;
        public long disconnectedMs;
        public JsonObject snapshot;
        public FinaleLocations.Point pendingTeleport;
        public int deaths;
        public boolean portalArrived;
        public boolean openingLift;
        public boolean activityInitialized;
        public boolean combatInactive;
        public boolean pvpEligible = true;
        public FinaleLocations.Point liftStart;
        public long liftStartedMs;
        public long liftDurationMs;
        public boolean openingRecovered;
        public boolean openingCleaned;
        public boolean resetPending;
        public boolean scoreEligible;
        public int finalPlacement;
        public long eliminationOrder;
        public FinaleLocations.Point resetReturn;
        public long combatRemainingMs;
        public long inactivityDamageMs = 5_000;
        public Participant(UUID id, String name) { this.id = id; this.name = name; }
    }

    /**
     * Stored per UUID in openingMobs; load replaces a null map but leaves entries untouched.
     */
    public static final class OpeningMob {
        public enum Status { FLYING, CONSUMED, RESTORE }
        public Status status = Status.FLYING;
        public FinaleLocations.Point origin;
        public boolean noAi, noGravity, noPhysics, invulnerable;
    }

    /**
     * Stored per name in environments; status starts at CHECKING.
     */
    public static final class Generation {
        public enum Status { CHECKING, BUILDING, READY, BLOCKED }
        public Status status = Status.CHECKING;
        public long cursor;
        public int checkedChunks;
        public String reason = "";
    }

    /**
     * applied and stage are not set by the constructor and start false and null.
     */
    public static final class ReplacementRecord {
        public UUID player;
        public String slot;
        public JsonObject original;
        public long time;
        public boolean applied;
        public FinaleState stage;
        public ReplacementRecord(UUID player, String slot, JsonObject original, long time) {
            this.player = player; this.slot = slot; this.original = original; this.time = time;
        }
    }

    public record RoseRecord(String dimension, long position, String previousBlock) {}
}
