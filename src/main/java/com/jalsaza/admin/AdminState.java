package com.jalsaza.admin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.network.payload.AdminPanelS2CPayload;
import com.jalsaza.network.payload.FeatureControlS2CPayload;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.storage.LevelResource;

/*
 * The switches of the admin panel for one server: Nether and End access, the End unlock the End
 * Fight makes permanent, the team member limit and the on/off state of every ServerFeature. They
 * live in thoriumsmp_admin.json in the world folder and are saved on every change. Every method is
 * synchronized, since world generation threads read features while the server thread changes them.
 * A feature never switched keeps its ServerFeature default.
 */
public final class AdminState {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "thoriumsmp_admin.json";
    /** Sizes the panel's border button steps through; the last one is the final size. */
    private static final int[] BORDER_STEPS = {8_000, 16_000, 30_000};
    private static final int DEFAULT_BORDER_SIZE = 4_000;
    private static final int MIN_TEAM_MEMBER_LIMIT = 1;
    private static final int MAX_TEAM_MEMBER_LIMIT = 12;
    private static final int DEFAULT_TEAM_MEMBER_LIMIT = 4;

    private static volatile AdminState current;

    private final MinecraftServer server;
    private final Path path;
    private final Map<ServerFeature, Boolean> features = new EnumMap<>(ServerFeature.class);
    private boolean netherAccess = true;
    private boolean endAccess;
    private boolean endPermanentlyUnlocked;
    /** Last size the panel applied, or 0 when it never changed the border. */
    private int worldBorderSize;
    private int teamMemberLimit = DEFAULT_TEAM_MEMBER_LIMIT;

    private AdminState(MinecraftServer server) {
        this.server = server;
        this.path = server == null ? null : server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    /** The state of this server, read from its world folder on first use. A null server gets defaults that are never saved. */
    public static AdminState get(MinecraftServer server) {
        AdminState state = current;
        if (state != null && state.server == server) {
            return state;
        }
        synchronized (AdminState.class) {
            state = current;
            if (state == null || state.server != server) {
                state = new AdminState(server);
                state.read();
                if (server != null) {
                    current = state;
                }
            }
            return state;
        }
    }

    public synchronized boolean isEnabled(ServerFeature feature) {
        Boolean enabled = features.get(feature);
        return enabled == null ? feature.defaultEnabled() : enabled;
    }

    /** Flips one feature and returns its new state. */
    public synchronized boolean toggle(ServerFeature feature) {
        boolean enabled = !isEnabled(feature);
        features.put(feature, enabled);
        save();
        return enabled;
    }

    public synchronized void setCategory(ServerFeature.Category category, boolean enabled) {
        for (ServerFeature feature : ServerFeature.values()) {
            if (feature.category() == category) {
                features.put(feature, enabled);
            }
        }
        save();
    }

    public synchronized void enableAll() {
        for (ServerFeature feature : ServerFeature.values()) {
            features.put(feature, true);
        }
        save();
    }

    public synchronized boolean isNetherAccessEnabled() {
        return netherAccess;
    }

    public synchronized boolean isEndAccessEnabled() {
        return endAccess || endPermanentlyUnlocked;
    }

    public synchronized void toggleNetherAccess() {
        netherAccess = !netherAccess;
        save();
    }

    /** Does nothing once the End Fight has unlocked the End for good. */
    public synchronized void toggleEndAccess() {
        if (endPermanentlyUnlocked) {
            return;
        }
        endAccess = !endAccess;
        save();
    }

    public synchronized void unlockEndAccessPermanently() {
        if (endPermanentlyUnlocked && endAccess) {
            return;
        }
        endPermanentlyUnlocked = true;
        endAccess = true;
        save();
    }

    /**
     * Grows the overworld border to the next panel step (below 8000 to 8000, below 16000 to
     * 16000, otherwise 30000) and keeps it there. Other dimensions follow the overworld border as
     * the game does.
     */
    public synchronized void cycleWorldBorder() {
        int size = worldBorderSize();
        int next = BORDER_STEPS[BORDER_STEPS.length - 1];
        for (int step : BORDER_STEPS) {
            if (size < step) {
                next = step;
                break;
            }
        }
        WorldBorder border = overworldBorder();
        if (border != null) {
            border.setSize(next);
        }
        worldBorderSize = next;
        ThoriumSMP.LOGGER.info("World border set from {} to {} blocks.", size, next);
        save();
    }

    /** The live overworld border size when the overworld exists, else the last size applied here. */
    public synchronized int worldBorderSize() {
        WorldBorder border = overworldBorder();
        if (border != null) {
            return (int) Math.round(border.getSize());
        }
        return worldBorderSize > 0 ? worldBorderSize : DEFAULT_BORDER_SIZE;
    }

    public synchronized int teamMemberLimit() {
        return teamMemberLimit;
    }

    /** Moves the limit by delta within 1..12 and returns the new limit. */
    public synchronized int adjustTeamMemberLimit(int delta) {
        int limit = Math.clamp((long) teamMemberLimit + delta, MIN_TEAM_MEMBER_LIMIT, MAX_TEAM_MEMBER_LIMIT);
        if (limit != teamMemberLimit) {
            teamMemberLimit = limit;
            save();
        }
        return teamMemberLimit;
    }

    public synchronized AdminPanelS2CPayload toPayload() {
        return new AdminPanelS2CPayload(netherAccess, isEndAccessEnabled(), endPermanentlyUnlocked, worldBorderSize(), teamMemberLimit);
    }

    public synchronized FeatureControlS2CPayload toFeaturePayload() {
        List<FeatureControlS2CPayload.FeatureState> states = new ArrayList<>();
        for (ServerFeature feature : ServerFeature.values()) {
            states.add(new FeatureControlS2CPayload.FeatureState(feature.id(), isEnabled(feature)));
        }
        return new FeatureControlS2CPayload(states);
    }

    private WorldBorder overworldBorder() {
        if (server == null) {
            return null;
        }
        ServerLevel overworld = server.overworld();
        return overworld == null ? null : overworld.getWorldBorder();
    }

    private void read() {
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            netherAccess = !root.has("netherAccess") || root.get("netherAccess").getAsBoolean();
            endAccess = root.has("endAccess") && root.get("endAccess").getAsBoolean();
            endPermanentlyUnlocked = root.has("endPermanentlyUnlocked") && root.get("endPermanentlyUnlocked").getAsBoolean();
            worldBorderSize = root.has("worldBorderSize") ? Math.max(0, root.get("worldBorderSize").getAsInt()) : 0;
            teamMemberLimit = root.has("teamMemberLimit")
                    ? Math.clamp(root.get("teamMemberLimit").getAsInt(), MIN_TEAM_MEMBER_LIMIT, MAX_TEAM_MEMBER_LIMIT)
                    : DEFAULT_TEAM_MEMBER_LIMIT;
            if (root.has("features") && root.get("features").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("features").entrySet()) {
                    ServerFeature feature = ServerFeature.byId(entry.getKey());
                    // Ids of removed features are dropped on the next save.
                    if (feature != null && entry.getValue().isJsonPrimitive()) {
                        features.put(feature, entry.getValue().getAsBoolean());
                    }
                }
            }
        } catch (Exception exception) {
            // Keep the unreadable file beside the new one instead of overwriting it unseen.
            ThoriumSMP.LOGGER.error("Could not read admin settings from {}; using defaults.", path, exception);
            features.clear();
            try {
                Files.copy(path, path.resolveSibling(FILE_NAME + ".broken"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException copyException) {
                ThoriumSMP.LOGGER.warn("Could not keep a copy of {}.", path, copyException);
            }
        }
    }

    private void save() {
        if (path == null) {
            return;
        }
        JsonObject root = new JsonObject();
        root.addProperty("netherAccess", netherAccess);
        root.addProperty("endAccess", endAccess);
        root.addProperty("endPermanentlyUnlocked", endPermanentlyUnlocked);
        root.addProperty("worldBorderSize", worldBorderSize);
        root.addProperty("teamMemberLimit", teamMemberLimit);
        JsonObject featureObject = new JsonObject();
        for (Map.Entry<ServerFeature, Boolean> entry : features.entrySet()) {
            featureObject.addProperty(entry.getKey().id(), entry.getValue());
        }
        root.add("features", featureObject);
        try {
            AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save admin settings to {}.", path, exception);
        }
    }
}
