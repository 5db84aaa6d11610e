/*
 * Installs a bundled Sponge schematic as the End's central island once per world, spread over
 * ticks. On server start it checks replay mode, the admin feature flag and that the End exists,
 * then hashes the schematic bytes and compares the hash with a marker file in the world data
 * folder. If they differ, it loads the schematic at a fixed origin and stores a single active
 * PlacementJob. Each tick the job walks the schematic's chunks, first clearing every non-air block
 * inside the schematic bounds in that chunk, then setting the schematic's blocks, within per-tick
 * budgets. After the last chunk it writes the marker and saves chunks, so later starts skip
 * installation until the bundled schematic changes.
 */
package com.jalsaza.structure;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.compat.FlashbackCompatibility;
import com.jalsaza.util.AtomicFiles;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

public final class EndIslandReplacement {
    private static final String SCHEMATIC_PATH = "/data/thoriumsmp/structures/end_island.schem";
    private static final String MARKER_FILE = "thoriumsmp_end_island.txt";
    /**
     * Fixed paste origin; writeMarker records the same coordinates as text.
     */
    private static final BlockPos PASTE_ORIGIN = new BlockPos(0, 64, 0);
    /**
     * Per-tick cap on block positions visited, limiting reads during the clear phase.
     */
    private static final int POSITIONS_PER_TICK = 80_000;
    /**
     * Per-tick cap on blocks actually changed, counted across both phases.
     */
    private static final int CHANGES_PER_TICK = 5_000;
    private static final int BLOCK_FLAGS = 562;

    /**
     * Shared by the lifecycle, tick and feature-toggle handlers; null means nothing is being
     * placed.
     */
    private static PlacementJob activeJob;

    private EndIslandReplacement() {
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(EndIslandReplacement::start);
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());
        // Clearing on stop keeps a job from surviving into a later server instance in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> activeJob = null);
    }

    private static void start(MinecraftServer server) {
        // Any previous job is discarded, so a re-enable through applyFeatureState restarts from
        // the first chunk.
        activeJob = null;
        if (FlashbackCompatibility.isReplayServer(server)) {
            ThoriumSMP.LOGGER.info("Flashback replay detected; skipping custom End island installation.");
            return;
        }
        if (!AdminState.get(server).isEnabled(ServerFeature.CUSTOM_END_ISLAND)) {
            ThoriumSMP.LOGGER.info("Custom End island installation is disabled.");
            return;
        }

        ServerLevel end = server.getLevel(Level.END);
        if (end == null) {
            ThoriumSMP.LOGGER.warn("The End is not available; its custom central island was not installed.");
            return;
        }

        try {
            byte[] compressed = readSchematic();
            // The hash of the compressed file bytes ties the marker to this exact schematic;
            // shipping a different file gives a new hash and triggers a rebuild.
            String fingerprint = sha256(compressed);
            Path marker = server.getWorldPath(LevelResource.DATA).resolve(MARKER_FILE);
            if (isComplete(marker, fingerprint)) {
                ThoriumSMP.LOGGER.info("Custom End island is already installed.");
                return;
            }

            // Reads from the bytes already in memory, so the hash and the placed data come from
            // the same read.
            SpongeSchematic.Placement placement = SpongeSchematic.load(
                    new ByteArrayInputStream(compressed),
                    PASTE_ORIGIN
            );
            activeJob = new PlacementJob(end, placement, marker, fingerprint);
            ThoriumSMP.LOGGER.info(
                    "Replacing the central End island with a {}x{}x{} schematic ({} blocks across {} chunks).",
                    placement.width(),
                    placement.height(),
                    placement.length(),
                    placement.blockCount(),
                    placement.chunks().size()
            );
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.error("Could not prepare the custom End island.", exception);
        }
    }

    /**
     * Any exception drops the job without writing the marker, so the island is rebuilt on the next
     * start.
     */
    private static void tick() {
        if (activeJob == null) {
            return;
        }

        try {
            if (activeJob.tick()) {
                activeJob = null;
            }
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.error("Custom End island placement stopped because of an error.", exception);
            activeJob = null;
        }
    }

    /**
     * Enabling runs the full start checks, including the marker; disabling abandons the job and
     * leaves blocks changed so far in place.
     */
    public static void applyFeatureState(MinecraftServer server, boolean enabled) {
        if (FlashbackCompatibility.isReplayServer(server)) {
            activeJob = null;
            return;
        }
        if (enabled) {
            start(server);
        } else {
            activeJob = null;
        }
    }

    private static byte[] readSchematic() throws IOException {
        try (InputStream stream = EndIslandReplacement.class.getResourceAsStream(SCHEMATIC_PATH)) {
            if (stream == null) {
                throw new IOException("Missing bundled schematic " + SCHEMATIC_PATH);
            }
            return stream.readAllBytes();
        }
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not supported", exception);
        }
    }

    /**
     * A read failure counts as not installed. Only the asset line is checked; the origin line is
     * not compared.
     */
    private static boolean isComplete(Path marker, String fingerprint) {
        try {
            return Files.exists(marker)
                    && Files.readString(marker, StandardCharsets.UTF_8)
                    .lines()
                    .anyMatch(line -> line.equals("asset=" + fingerprint));
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.warn("Could not read the custom End island marker; the island will be rebuilt.", exception);
            return false;
        }
    }

    /**
     * Written only after every chunk has been processed, through AtomicFiles.
     */
    private static void writeMarker(Path marker, String fingerprint) throws IOException {
        String contents = "asset=" + fingerprint
                + System.lineSeparator()
                + "origin=0,64,0"
                + System.lineSeparator();
        AtomicFiles.writeString(marker, contents);
    }

    private static final class PlacementJob {
        private final ServerLevel level;
        private final SpongeSchematic.Placement placement;
        private final Path marker;
        private final String fingerprint;
        /**
         * Reused for every block lookup and change to avoid allocating a position per block.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        /**
         * Index into placement.chunks() of the chunk being worked on; advances only in
         * finishChunk.
         */
        private int chunkIndex;
        /**
         * Resume points within the current chunk for the clear and place phases, kept across ticks
         * and reset per chunk.
         */
        private int clearIndex;
        private int blockIndex;
        private int nextProgress = 10;
        private Phase phase = Phase.CLEAR;
        /**
         * Long total of all cleared and placed blocks, reported when the job finishes.
         */
        private long blocksChanged;

        private PlacementJob(ServerLevel level, SpongeSchematic.Placement placement, Path marker, String fingerprint) {
            this.level = level;
            this.placement = placement;
            this.marker = marker;
            this.fingerprint = fingerprint;
        }

        /**
         * Returns true once every chunk is done and the marker is written; an IOException from
         * writing the marker reaches EndIslandReplacement.tick, which drops the job.
         */
        private boolean tick() throws IOException {
            int positions = 0;
            int changes = 0;

            while (chunkIndex < placement.chunks().size()
                    && positions < POSITIONS_PER_TICK
                    && changes < CHANGES_PER_TICK) {
                SpongeSchematic.ChunkBlocks chunk = placement.chunks().get(chunkIndex);
                // Fetching the chunk loads it before any of its blocks are read or changed.
                level.getChunk(chunk.chunkX(), chunk.chunkZ());

                if (phase == Phase.CLEAR) {
                    Work work = clearChunk(chunk, POSITIONS_PER_TICK - positions, CHANGES_PER_TICK - changes);
                    positions += work.positions();
                    changes += work.changes();
                    // An incomplete phase means a budget ran out, so work resumes at the same
                    // chunk and index next tick.
                    if (!work.complete()) {
                        break;
                    }
                    phase = Phase.PLACE;
                }

                // If clearing used up the change budget, the place phase waits for the next tick
                // with phase already set to PLACE.
                if (phase == Phase.PLACE && changes < CHANGES_PER_TICK) {
                    Work work = placeChunk(chunk, CHANGES_PER_TICK - changes);
                    positions += work.positions();
                    changes += work.changes();
                    if (!work.complete()) {
                        break;
                    }
                    finishChunk();
                }
            }

            reportProgress();
            if (chunkIndex < placement.chunks().size()) {
                return false;
            }

            EndIslandReplacement.writeMarker(marker, fingerprint);
            // Saves chunks right after the marker is written, so the marker and the saved world
            // agree if the server stops.
            level.getServer().saveAllChunks(false, true, false);
            ThoriumSMP.LOGGER.info("Custom End island placement complete. Changed {} blocks.", blocksChanged);
            return true;
        }

        /**
         * Walks the box where the schematic bounds, this chunk's 16 by 16 columns and the level's
         * build height overlap.
         */
        private Work clearChunk(SpongeSchematic.ChunkBlocks chunk, int positionLimit, int changeLimit) {
            int chunkMinX = chunk.chunkX() << 4;
            int chunkMinZ = chunk.chunkZ() << 4;
            int minX = Math.max(placement.minX(), chunkMinX);
            int maxX = Math.min(placement.maxX(), chunkMinX + 15);
            int minZ = Math.max(placement.minZ(), chunkMinZ);
            int maxZ = Math.min(placement.maxZ(), chunkMinZ + 15);
            int minY = Math.max(placement.minY(), level.getMinY());
            int maxY = Math.min(placement.maxY(), level.getMaxY() - 1);

            int sizeX = maxX - minX + 1;
            int sizeZ = maxZ - minZ + 1;
            // Clamped to zero so a schematic entirely outside build height gives total 0 and the
            // phase completes at once.
            int sizeY = Math.max(0, maxY - minY + 1);
            int total = sizeX * sizeZ * sizeY;
            int positions = 0;
            int changes = 0;

            while (clearIndex < total && positions < positionLimit && changes < changeLimit) {
                // X varies fastest, then Z, then Y; with a 16 by 16 footprint, index 300 gives x
                // offset 12, z offset 2 and y offset 1.
                int local = clearIndex++;
                int x = minX + local % sizeX;
                int z = minZ + (local / sizeX) % sizeZ;
                int y = minY + local / (sizeX * sizeZ);
                cursor.set(x, y, z);
                positions++;

                BlockState oldState = level.getBlockState(cursor);
                // Air is skipped, and only a successful setBlock counts against the change budget.
                if (!oldState.isAir() && level.setBlock(cursor, Blocks.AIR.defaultBlockState(), BLOCK_FLAGS)) {
                    changes++;
                    blocksChanged++;
                }
            }

            return new Work(positions, changes, clearIndex >= total);
        }

        /**
         * Only changes are limited here; positions are counted so tick's totals include them.
         */
        private Work placeChunk(SpongeSchematic.ChunkBlocks chunk, int changeLimit) {
            int[] blocks = chunk.blocks();
            int positions = 0;
            int changes = 0;

            while (blockIndex < blocks.length && changes < changeLimit) {
                int packed = blocks[blockIndex++];
                int x = (chunk.chunkX() << 4) + SpongeSchematic.localX(packed);
                // Y is stored relative to the schematic's lowest layer, while X and Z are offsets
                // inside this chunk.
                int y = placement.minY() + SpongeSchematic.localY(packed);
                int z = (chunk.chunkZ() << 4) + SpongeSchematic.localZ(packed);
                positions++;

                // Blocks above or below the build limits are skipped but still advance blockIndex.
                if (level.isOutsideBuildHeight(y)) {
                    continue;
                }

                cursor.set(x, y, z);
                BlockState state = placement.palette()[SpongeSchematic.stateId(packed)];
                // Blocks already in the target state are left alone and do not use the change
                // budget.
                if (level.getBlockState(cursor) != state && level.setBlock(cursor, state, BLOCK_FLAGS)) {
                    changes++;
                    blocksChanged++;
                }
            }

            return new Work(positions, changes, blockIndex >= blocks.length);
        }

        /**
         * Resetting both indexes and the phase prepares the next chunk to start with a full clear.
         */
        private void finishChunk() {
            chunkIndex++;
            clearIndex = 0;
            blockIndex = 0;
            phase = Phase.CLEAR;
        }

        /**
         * Progress counts finished chunks, not blocks, and is logged at most once per tick.
         */
        private void reportProgress() {
            int progress = chunkIndex * 100 / placement.chunks().size();
            if (progress < nextProgress) {
                return;
            }
            ThoriumSMP.LOGGER.info("Custom End island placement: {}%", progress);
            nextProgress += 10;
        }
    }

    private enum Phase {
        CLEAR,
        PLACE
    }

    private record Work(int positions, int changes, boolean complete) {
    }
}
