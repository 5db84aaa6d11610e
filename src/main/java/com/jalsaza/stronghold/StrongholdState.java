/*
 * Persists the Stronghold event's progression flags, tracked boss and sentinel ids, and per-player
 * UUID sets as one pretty-printed JSON file in the world root. load creates a state bound to that
 * path and fills it from the file when the file exists. If reading or parsing fails, the error is
 * logged and AtomicFiles.keepUnreadableCopy is called; fields read before the failure keep their
 * values, and the rest stay at their defaults. save writes every field back through
 * AtomicFiles.write. resetProgression, clearPostPvp and resetPlayerData change only memory, so
 * callers must call save afterwards to keep the result. Fields are package-private and are changed
 * directly by code in the same package.
 */
package com.jalsaza.stronghold;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

final class StrongholdState {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the world root, so each world save has its own Stronghold file.
     */
    private static final String FILE_NAME = "thoriumsmp_stronghold.json";

    boolean accessOpen;
    boolean eventActive;
    /**
     * Starts true both for a new state and when the saved key is missing, unlike every other flag,
     * which defaults to false.
     */
    boolean structureProtectionEnabled = true;

    boolean stageOneStarted;
    boolean stageOneCompleted;
    boolean stageTwoStarted;
    boolean stageTwoCompleted;
    boolean stageThreeStarted;
    boolean stageThreeCompleted;
    boolean finalStageStarted;
    boolean firstJuggernautDefeated;
    boolean secondJuggernautDefeated;
    boolean thirdJuggernautDefeated;
    boolean colossusDefeated;
    boolean roomTwoDoorUnlocked;
    boolean roomThreeRouteUnlocked;
    boolean portalDoorUnlocked;
    boolean reclaimed;

    boolean postPvpActive;
    /**
     * Millisecond values where 0 means unset, the value written by clearPostPvp and the value load
     * uses for missing or negative entries.
     */
    long postPvpDecisionDeadlineMillis;
    long postPvpGraceDeadlineMillis;

    /**
     * Each id is null when no such entity is tracked and is saved as an explicit JSON null.
     */
    UUID firstJuggernautUuid;
    UUID secondJuggernautUuid;
    UUID thirdJuggernautUuid;
    UUID colossusUuid;
    UUID sentinelUuid;

    /**
     * LinkedHashSet collapses duplicate ids and keeps insertion order, which is the order the
     * saved arrays list them in.
     */
    final Set<UUID> participants = new LinkedHashSet<>();
    final Set<UUID> postPvpEligiblePlayers = new LinkedHashSet<>();
    final Set<UUID> postPvpParticipants = new LinkedHashSet<>();
    final Set<UUID> postPvpNonParticipants = new LinkedHashSet<>();
    final Set<UUID> discoveryAdvancements = new LinkedHashSet<>();
    final Set<UUID> reclaimedAdvancements = new LinkedHashSet<>();
    final Set<UUID> protectionBypass = new LinkedHashSet<>();
    /**
     * resetProgression adds to this set and nothing in this class removes from it, including
     * resetPlayerData, so these ids persist across progression resets.
     */
    final Set<UUID> retiredStrongholdEntities = new LinkedHashSet<>();

    private final Path path;

    /**
     * Private so every instance comes from load, which binds the save path.
     */
    private StrongholdState(Path path) {
        this.path = path;
    }

    /**
     * A missing file is not an error: the default state is returned without touching disk.
     */
    static StrongholdState load(MinecraftServer server) {
        Path path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
        StrongholdState state = new StrongholdState(path);
        if (!Files.exists(path)) {
            return state;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            // getAsJsonObject throws if the top level is not an object, and a wrongly typed value
            // makes getAsBoolean or getAsLong throw; each case ends in the catch below, leaving
            // later keys unread.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            state.accessOpen = bool(root, "access_open");
            state.eventActive = bool(root, "event_active");
            // Defaults to enabled when the key is missing.
            state.structureProtectionEnabled = !root.has("structure_protection_enabled")
                || root.get("structure_protection_enabled").getAsBoolean();
            state.stageOneStarted = bool(root, "stage_one_started");
            state.stageOneCompleted = bool(root, "stage_one_completed");
            state.stageTwoStarted = bool(root, "stage_two_started");
            state.stageTwoCompleted = bool(root, "stage_two_completed");
            state.stageThreeStarted = bool(root, "stage_three_started");
            state.stageThreeCompleted = bool(root, "stage_three_completed");
            state.finalStageStarted = bool(root, "final_stage_started");
            state.firstJuggernautDefeated = bool(root, "first_juggernaut_defeated");
            state.secondJuggernautDefeated = bool(root, "second_juggernaut_defeated");
            state.thirdJuggernautDefeated = bool(root, "third_juggernaut_defeated");
            state.colossusDefeated = bool(root, "colossus_defeated");
            state.roomTwoDoorUnlocked = bool(root, "room_two_door_unlocked");
            state.roomThreeRouteUnlocked = bool(root, "room_three_route_unlocked");
            state.portalDoorUnlocked = bool(root, "portal_door_unlocked");
            state.reclaimed = bool(root, "reclaimed");
            state.postPvpActive = bool(root, "post_pvp_active");
            state.postPvpDecisionDeadlineMillis = longValue(root, "post_pvp_decision_deadline");
            state.postPvpGraceDeadlineMillis = longValue(root, "post_pvp_grace_deadline");
            state.firstJuggernautUuid = uuid(root, "first_juggernaut_uuid");
            state.secondJuggernautUuid = uuid(root, "second_juggernaut_uuid");
            state.thirdJuggernautUuid = uuid(root, "third_juggernaut_uuid");
            state.colossusUuid = uuid(root, "colossus_uuid");
            state.sentinelUuid = uuid(root, "sentinel_uuid");
            readUuids(root, "participants", state.participants);
            readUuids(root, "post_pvp_eligible_players", state.postPvpEligiblePlayers);
            readUuids(root, "post_pvp_participants", state.postPvpParticipants);
            readUuids(root, "post_pvp_non_participants", state.postPvpNonParticipants);
            readUuids(root, "discovery_advancements", state.discoveryAdvancements);
            readUuids(root, "reclaimed_advancements", state.reclaimedAdvancements);
            readUuids(root, "protection_bypass", state.protectionBypass);
            readUuids(root, "retired_stronghold_entities", state.retiredStrongholdEntities);
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.error("Could not read the Stronghold save data; a new state will be used.", exception);
            AtomicFiles.keepUnreadableCopy(path);
        }
        return state;
    }

    void save() {
        JsonObject root = new JsonObject();
        // load ignores this number and reads every key by name.
        root.addProperty("version", 2);
        root.addProperty("access_open", accessOpen);
        root.addProperty("event_active", eventActive);
        root.addProperty("structure_protection_enabled", structureProtectionEnabled);
        root.addProperty("stage_one_started", stageOneStarted);
        root.addProperty("stage_one_completed", stageOneCompleted);
        root.addProperty("stage_two_started", stageTwoStarted);
        root.addProperty("stage_two_completed", stageTwoCompleted);
        root.addProperty("stage_three_started", stageThreeStarted);
        root.addProperty("stage_three_completed", stageThreeCompleted);
        root.addProperty("final_stage_started", finalStageStarted);
        root.addProperty("first_juggernaut_defeated", firstJuggernautDefeated);
        root.addProperty("second_juggernaut_defeated", secondJuggernautDefeated);
        root.addProperty("third_juggernaut_defeated", thirdJuggernautDefeated);
        root.addProperty("colossus_defeated", colossusDefeated);
        root.addProperty("room_two_door_unlocked", roomTwoDoorUnlocked);
        root.addProperty("room_three_route_unlocked", roomThreeRouteUnlocked);
        root.addProperty("portal_door_unlocked", portalDoorUnlocked);
        root.addProperty("reclaimed", reclaimed);
        root.addProperty("post_pvp_active", postPvpActive);
        root.addProperty("post_pvp_decision_deadline", postPvpDecisionDeadlineMillis);
        root.addProperty("post_pvp_grace_deadline", postPvpGraceDeadlineMillis);
        writeUuid(root, "first_juggernaut_uuid", firstJuggernautUuid);
        writeUuid(root, "second_juggernaut_uuid", secondJuggernautUuid);
        writeUuid(root, "third_juggernaut_uuid", thirdJuggernautUuid);
        writeUuid(root, "colossus_uuid", colossusUuid);
        writeUuid(root, "sentinel_uuid", sentinelUuid);
        root.add("participants", uuidArray(participants));
        root.add("post_pvp_eligible_players", uuidArray(postPvpEligiblePlayers));
        root.add("post_pvp_participants", uuidArray(postPvpParticipants));
        root.add("post_pvp_non_participants", uuidArray(postPvpNonParticipants));
        root.add("discovery_advancements", uuidArray(discoveryAdvancements));
        root.add("reclaimed_advancements", uuidArray(reclaimedAdvancements));
        root.add("protection_bypass", uuidArray(protectionBypass));
        root.add("retired_stronghold_entities", uuidArray(retiredStrongholdEntities));
        try {
            // The JSON is streamed into the writer AtomicFiles provides. On IOException only a log
            // line is written: the in-memory values stay as they are, but the file keeps whatever
            // it held before.
            AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save Stronghold progression.", exception);
        }
    }

    /**
     * Moves each boss id into retiredStrongholdEntities before nulling it, so those entities
     * remain recorded after the reset. Access, event activity, structure protection, sentinelUuid,
     * and the advancement and bypass sets are left unchanged. Participants and all post-PvP data
     * are cleared.
     */
    void resetProgression() {
        rememberRetired(firstJuggernautUuid);
        rememberRetired(secondJuggernautUuid);
        rememberRetired(thirdJuggernautUuid);
        rememberRetired(colossusUuid);
        stageOneStarted = false;
        stageOneCompleted = false;
        stageTwoStarted = false;
        stageTwoCompleted = false;
        stageThreeStarted = false;
        stageThreeCompleted = false;
        finalStageStarted = false;
        firstJuggernautDefeated = false;
        secondJuggernautDefeated = false;
        thirdJuggernautDefeated = false;
        colossusDefeated = false;
        roomTwoDoorUnlocked = false;
        roomThreeRouteUnlocked = false;
        portalDoorUnlocked = false;
        reclaimed = false;
        firstJuggernautUuid = null;
        secondJuggernautUuid = null;
        thirdJuggernautUuid = null;
        colossusUuid = null;
        participants.clear();
        clearPostPvp();
    }

    /**
     * Zeroes both deadlines and empties the eligible, participant and non-participant sets
     * together, so no leftover choice carries into a later post-PvP phase.
     */
    void clearPostPvp() {
        postPvpActive = false;
        postPvpDecisionDeadlineMillis = 0L;
        postPvpGraceDeadlineMillis = 0L;
        postPvpEligiblePlayers.clear();
        postPvpParticipants.clear();
        postPvpNonParticipants.clear();
    }

    /**
     * Removes one player from each per-player set except retiredStrongholdEntities. Each remove is
     * a separate statement combined with |=, so every set is cleaned even after an earlier hit.
     * Returns true if any set held the id, e.g. a player found only in protectionBypass gives
     * true.
     */
    boolean resetPlayerData(UUID playerId) {
        boolean changed = participants.remove(playerId);
        changed |= postPvpEligiblePlayers.remove(playerId);
        changed |= postPvpParticipants.remove(playerId);
        changed |= postPvpNonParticipants.remove(playerId);
        changed |= discoveryAdvancements.remove(playerId);
        changed |= reclaimedAdvancements.remove(playerId);
        changed |= protectionBypass.remove(playerId);
        return changed;
    }

    /**
     * Null ids are skipped, so resetting before any boss was spawned adds nothing.
     */
    private void rememberRetired(UUID uuid) {
        if (uuid != null) {
            retiredStrongholdEntities.add(uuid);
        }
    }

    /**
     * A missing key reads as false, while a present value that is not a boolean throws and ends
     * the load early.
     */
    private static boolean bool(JsonObject root, String key) {
        return root.has(key) && root.get(key).getAsBoolean();
    }

    private static long longValue(JsonObject root, String key) {
        // A missing key gives 0 and negatives are clamped, e.g. -5 becomes 0, so deadlines are
        // never below the unset value.
        return root.has(key) ? Math.max(0L, root.get(key).getAsLong()) : 0L;
    }

    /**
     * A missing key, JSON null or an unparsable string all give null, so a corrupt id only stops
     * tracking that entity instead of failing the whole load.
     */
    private static UUID uuid(JsonObject root, String key) {
        if (!root.has(key) || root.get(key).isJsonNull()) {
            return null;
        }
        try {
            return UUID.fromString(root.get(key).getAsString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Writes an explicit null rather than dropping the key, matching how uuid() reads it back.
     */
    private static void writeUuid(JsonObject root, String key, UUID uuid) {
        if (uuid == null) {
            root.add(key, JsonNull.INSTANCE);
        } else {
            root.addProperty(key, uuid.toString());
        }
    }

    /**
     * A missing key or a non-array value leaves the destination unchanged, and malformed strings
     * are skipped one by one, so a bad entry drops only itself. Entries are added rather than
     * replacing the set, which relies on load filling a freshly created state.
     */
    private static void readUuids(JsonObject root, String key, Set<UUID> destination) {
        if (!root.has(key) || !root.get(key).isJsonArray()) {
            return;
        }
        for (JsonElement element : root.getAsJsonArray(key)) {
            try {
                destination.add(UUID.fromString(element.getAsString()));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Iterates in the set's insertion order, so the saved array keeps the order in which ids were
     * added.
     */
    private static JsonArray uuidArray(Set<UUID> uuids) {
        JsonArray values = new JsonArray();
        for (UUID uuid : uuids) {
            values.add(uuid.toString());
        }
        return values;
    }
}
