/*
 * Watches for ominous trial spawners near online non-spectator players and gives each one a single
 * 10% roll to spawn a persistent, tagged Thorium Juggernaut beside it; a tagged Juggernaut that
 * dies drops ten ominous trial keys. initialize registers hooks for server start and stop, end of
 * tick, and entity death. The tick hook goes through get, which loads a new manager from the
 * world's JSON file whenever the cached one belongs to a different server. Rolled spawner keys are
 * kept in a set and written back after any scan that added keys, and again when the server stops.
 */
package com.jalsaza.trial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.entity.ThoriumJuggernautEntity;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;

public final class TrialJuggernautManager {
    /**
     * Only Juggernauts carrying this tag pay out keys in onLivingDeath, so Juggernauts from other
     * sources drop nothing extra.
     */
    public static final String TRIAL_JUGGERNAUT_TAG = "thoriumsmp_ominous_trial_juggernaut";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "thoriumsmp_trial_juggernauts.json";
    private static final int SCAN_INTERVAL_TICKS = 40;
    /**
     * Each scan covers 37 by 37 columns and up to 23 layers (12 below to 10 above the player), so
     * about 31,487 block reads per player.
     */
    private static final int SCAN_RADIUS = 18;
    private static final int SCAN_HEIGHT_BELOW = 12;
    private static final int SCAN_HEIGHT_ABOVE = 10;
    private static final int SPAWN_SEARCH_RADIUS = 5;
    private static final float JUGGERNAUT_CHANCE = 0.10f;
    private static final int TRIAL_KEY_DROP_COUNT = 10;

    /**
     * Stops a second initialize call from registering every hook twice.
     */
    private static boolean initialized;
    private static TrialJuggernautManager current;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Insertion order keeps the saved list in roll order, and set membership is the check that
     * each spawner is rolled only once.
     */
    private final Set<String> rolledSpawners = new LinkedHashSet<>();
    private int scanTimer;
    /**
     * Set whenever the set grows and cleared only after a successful write, so a failed save is
     * retried on the next scan.
     */
    private boolean dirty;

    private TrialJuggernautManager(MinecraftServer server) {
        this.server = server;
        this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerLifecycleEvents.SERVER_STARTED.register(TrialJuggernautManager::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(TrialJuggernautManager::stop);
        // Going through get lets a fresh manager be loaded lazily if a new server instance starts
        // ticking.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        ServerLivingEntityEvents.AFTER_DEATH.register(TrialJuggernautManager::onLivingDeath);
    }

    private static TrialJuggernautManager get(MinecraftServer server) {
        TrialJuggernautManager manager = current;
        if (manager == null || manager.server != server) {
            manager = load(server);
        }
        return manager;
    }

    private static TrialJuggernautManager load(MinecraftServer server) {
        TrialJuggernautManager manager = new TrialJuggernautManager(server);
        // A missing file leaves the set empty; non-primitive array entries are skipped without a
        // warning.
        if (Files.exists(manager.path)) {
            try (Reader reader = Files.newBufferedReader(manager.path)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                JsonArray spawners = json.getAsJsonArray("rolledSpawners");
                if (spawners != null) {
                    for (JsonElement element : spawners) {
                        if (element.isJsonPrimitive()) {
                            manager.rolledSpawners.add(element.getAsString());
                        }
                    }
                }
            } catch (Exception exception) {
                ThoriumSMP.LOGGER.warn("Could not read {}; ominous trial Juggernaut rolls will start fresh.", manager.path, exception);
                AtomicFiles.keepUnreadableCopy(manager.path);
            }
        }
        // The start hook ignores this return value; publishing the manager here is what later
        // calls rely on.
        current = manager;
        return manager;
    }

    private static void stop(MinecraftServer server) {
        TrialJuggernautManager manager = current;
        // A stop from a server other than the current manager's owner is ignored, so it can
        // neither save nor clear another server's state.
        if (manager == null || manager.server != server) {
            return;
        }
        manager.saveIfDirty();
        current = null;
    }

    private void tick() {
        // The feature check comes before the counter, so the timer freezes while the feature is
        // off and resumes from where it stopped.
        if (!AdminState.get(server).isEnabled(ServerFeature.TRIAL_JUGGERNAUTS)) {
            return;
        }
        // Pre-increment means the scan fires on the 40th call: a timer at 39 becomes 40, fails the
        // test, scans and resets to 0.
        if (++scanTimer < SCAN_INTERVAL_TICKS) {
            return;
        }
        scanTimer = 0;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isSpectator()) {
                scanNear(player);
            }
        }
        saveIfDirty();
    }

    private void scanNear(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        BlockPos center = player.blockPosition();
        // Clamping keeps the vertical range inside the world, so a player near the floor or
        // ceiling scans fewer layers.
        int minY = Math.max(level.getMinY(), center.getY() - SCAN_HEIGHT_BELOW);
        int maxY = Math.min(level.getMaxY(), center.getY() + SCAN_HEIGHT_ABOVE);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int x = center.getX() - SCAN_RADIUS; x <= center.getX() + SCAN_RADIUS; x++) {
            for (int z = center.getZ() - SCAN_RADIUS; z <= center.getZ() + SCAN_RADIUS; z++) {
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (!state.is(Blocks.TRIAL_SPAWNER) || !isOminous(state)) {
                        continue;
                    }

                    // The copy is needed because cursor keeps moving, and the position is used
                    // later as a map key and a search centre.
                    trySpawner(level, cursor.immutable());
                }
            }
        }
    }

    // Each ominous spawner is rolled only once; the result is remembered by its position key.
    private void trySpawner(ServerLevel level, BlockPos pos) {
        String key = key(level.dimension(), pos);
        if (rolledSpawners.contains(key)) {
            return;
        }
        // The key is stored before the chance roll, so a failed roll or a failed spawn still uses
        // up the spawner's only roll; spawners inside two players' overlapping scan areas are
        // rolled once.
        rolledSpawners.add(key);
        dirty = true;

        RandomSource random = level.getRandom();
        // nextFloat returns a value in [0, 1), so only values below 0.10 continue, about one
        // spawner in ten.
        if (random.nextFloat() >= JUGGERNAUT_CHANCE) {
            return;
        }

        if (spawnJuggernaut(level, pos, random)) {
            ThoriumSMP.LOGGER.info("Ominous trial spawner at {} rolled a Thorium Juggernaut.", pos);
        }
    }

    private boolean spawnJuggernaut(ServerLevel level, BlockPos spawnerPos, RandomSource random) {
        ThoriumJuggernautEntity juggernaut = ModEntities.THORIUM_JUGGERNAUT.create(level, EntitySpawnReason.EVENT);
        if (juggernaut == null) {
            return false;
        }

        Optional<BlockPos> spawnPos = findSpawnPos(level, spawnerPos, juggernaut);
        if (spawnPos.isEmpty()) {
            ThoriumSMP.LOGGER.warn("Ominous trial spawner at {} rolled a Juggernaut, but no safe spawn position was found.", spawnerPos);
            return false;
        }

        BlockPos pos = spawnPos.get();
        // Gives the Juggernaut a random facing between 0 and 360 degrees.
        juggernaut.setYRot(random.nextFloat() * 360.0f);
        juggernaut.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        juggernaut.addTag(TRIAL_JUGGERNAUT_TAG);
        // Without persistence the spawned Juggernaut could despawn like an ordinary mob.
        juggernaut.setPersistenceRequired();
        return level.addFreshEntity(juggernaut);
    }

    // Checks square rings of growing radius around the spawner, only the cells on each ring's edge.
    private Optional<BlockPos> findSpawnPos(ServerLevel level, BlockPos center, ThoriumJuggernautEntity juggernaut) {
        for (int radius = 1; radius <= SPAWN_SEARCH_RADIUS; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Skips cells inside the ring: at radius 2 that leaves 25 minus 9, or 16 edge
                    // cells. Each cell is tried at heights from one below the spawner to two
                    // above, and the nearest ring is searched first.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
                        continue;
                    }
                    for (int dy = -1; dy <= 2; dy++) {
                        BlockPos candidate = center.offset(dx, dy, dz);
                        if (canStandAt(level, candidate, juggernaut)) {
                            return Optional.of(candidate);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    private boolean canStandAt(ServerLevel level, BlockPos pos, ThoriumJuggernautEntity juggernaut) {
        // Needs room for four body blocks below the world's top.
        if (pos.getY() < level.getMinY() || pos.getY() + 4 >= level.getMaxY()) {
            return false;
        }
        // The block underneath must have a collision shape, so the Juggernaut stands on something
        // rather than falling.
        if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) {
            return false;
        }
        for (int y = 0; y < 4; y++) {
            BlockPos bodyPos = pos.above(y);
            if (!level.getBlockState(bodyPos).getCollisionShape(level, bodyPos).isEmpty()) {
                return false;
            }
        }

        // This moves the entity as a side effect so noCollision can test its real bounding box,
        // which may be wider than the single column checked above; spawnJuggernaut then sets the
        // final position itself.
        juggernaut.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return level.noCollision(juggernaut);
    }

    private static boolean isOminous(BlockState state) {
        // Matches any property named "ominous" whose value is TRUE, rather than one specific
        // property object.
        for (Property<?> property : state.getProperties()) {
            if ("ominous".equals(property.getName()) && Boolean.TRUE.equals(state.getValue(property))) {
                return true;
            }
        }
        return false;
    }

    private static void onLivingDeath(LivingEntity entity, DamageSource source) {
        // The entity needs both the Juggernaut type and the trial tag, so Juggernauts spawned some
        // other way give no keys.
        if (!(entity instanceof ThoriumJuggernautEntity) || !entity.entityTags().contains(TRIAL_JUGGERNAUT_TAG)) {
            return;
        }
        if (entity.level() instanceof ServerLevel level) {
            // Drops a single stack of ten keys at the death position.
            Containers.dropItemStack(level, entity.getX(), entity.getY(), entity.getZ(),
                    new ItemStack(Items.OMINOUS_TRIAL_KEY, TRIAL_KEY_DROP_COUNT));
        }
    }

    private void saveIfDirty() {
        if (!dirty) {
            return;
        }

        JsonObject json = new JsonObject();
        JsonArray spawners = new JsonArray();
        for (String spawner : rolledSpawners) {
            spawners.add(spawner);
        }
        json.add("rolledSpawners", spawners);

        try {
            // dirty is cleared only when the write succeeds, so after an IOException the same data
            // is written on the next save.
            AtomicFiles.write(path, writer -> GSON.toJson(json, writer));
            dirty = false;
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save ominous trial Juggernaut rolls to {}.", path, exception);
        }
    }

    private static String key(ResourceKey<Level> dimension, BlockPos pos) {
        // Gives keys such as minecraft:overworld:10,-5,20, so matching coordinates in different
        // dimensions stay separate.
        return dimension.identifier() + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
