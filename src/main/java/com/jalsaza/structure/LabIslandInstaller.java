/*
 * Rebuilds a fixed elliptical island in the Overworld and pastes a bundled structure onto it,
 * spread over many server ticks. When the server starts, the bundled litematic is read and hashed
 * into a fingerprint, and the fingerprint is compared with a marker file in the world's data
 * folder. A matching marker means nothing is placed; otherwise a PlacementJob is queued. The
 * end-of-tick callback moves that job through four phases under per-tick budgets until it writes
 * the marker, sets the installed flag and saves chunks. The static activeJob and installed fields
 * carry state between the lifecycle callbacks, the admin toggle and the status query.
 */
package com.jalsaza.structure;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.compat.FlashbackCompatibility;
import com.jalsaza.stronghold.StrongholdManager;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Installs the bundled Stronghold litematic on a generated island in the Overworld.
 *
 * <ul>
 *   <li>Builds an elliptical island of stone, dirt, sandstone, grass, sand and
 *       gravel around a fixed centre</li>
 *   <li>Clears the structure's bounding box and places its blocks and block
 *       entities</li>
 *   <li>Is skipped on Flashback replay servers and when the admin feature
 *       {@code LAB_ISLAND} is disabled</li>
 * </ul>
 *
 * The process is incremental and remembers the fully applied asset hash,
 * so an updated bundled structure is installed again.
 */
public final class LabIslandInstaller {

    /**
     * Loaded from the classpath; any change to these bytes changes the SHA-256 part of the
     * fingerprint, which causes a reinstall.
     */
    private static final String LITEMATIC_PATH =
        "/data/thoriumsmp/structures/stronghold.litematic";
    /**
     * Lives in the world's data folder, so each world tracks its own install. At start, the file
     * merely existing sets installed, before any fingerprint check.
     */
    private static final String MARKER_FILE = "thoriumsmp_stronghold_island.txt";

    // Lies in chunk [22, -94].
    private static final BlockPos CENTRE =
        new BlockPos(361, 63, -1498);
    /**
     * Passed to LitematicStructure.load as the structure's base height, one above the island
     * plateau at CENTRE's y of 63.
     */
    private static final int LAB_BASE_Y = 64;
    /**
     * Semi-axes of the island in blocks; the scan covers a 191 by 181 rectangle, 34,571 columns in
     * all.
     */
    private static final int ISLAND_RADIUS_X = 95;
    private static final int ISLAND_RADIUS_Z = 90;

    /**
     * Caps the positions examined per tick, counting skipped columns outside the ellipse and
     * positions outside the build height.
     */
    private static final int POSITIONS_PER_TICK = 20_000;
    /**
     * Caps the block or block-entity changes per tick; whichever budget runs out first ends that
     * tick's work.
     */
    private static final int CHANGES_PER_TICK = 750;
    private static final int BLOCK_FLAGS = 562;

    /**
     * The single job in progress. Every start, toggle, stop or error replaces or drops it, so
     * partial progress is never resumed and a new job starts at the island phase.
     */
    private static PlacementJob activeJob;
    /**
     * Volatile, so a write is visible to any thread that reads it.
     */
    private static volatile boolean installed;

    private LabIslandInstaller() {}

    /**
     * Registers the lifecycle hooks; it must run before the server starts, or the SERVER_STARTED
     * hook never fires.
     */
    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(LabIslandInstaller::start);
        ServerTickEvents.END_SERVER_TICK.register(server -> tick());
        // Clearing both fields lets the next server start begin from a clean state.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            activeJob = null;
            installed = false;
        });
    }

    /**
     * Replay servers skip everything. Installed is seeded from the marker's existence before the
     * feature check, and the full fingerprint comparison runs only when the feature is on and the
     * Overworld exists.
     */
    private static void start(MinecraftServer server) {
        activeJob = null;
        if (FlashbackCompatibility.isReplayServer(server)) {
            installed = false;
            ThoriumSMP.LOGGER.info("Flashback replay detected; skipping Stronghold island installation.");
            return;
        }
        Path marker = server.getWorldPath(LevelResource.DATA).resolve(MARKER_FILE);
        installed = Files.exists(marker);
        if (!AdminState.get(server).isEnabled(ServerFeature.LAB_ISLAND)) {
            ThoriumSMP.LOGGER.info("Lab island installation is disabled.");
            return;
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            ThoriumSMP.LOGGER.warn("The Overworld is not available; the lab island was not installed.");
            return;
        }

        try {
            byte[] source = readLitematic();
            // Appends a version tag and coordinates to the 64-character hex hash, so changing
            // either the asset or this suffix makes isComplete fail and rebuilds everything.
            String fingerprint = sha256(source) + ":v3:361,64,-1498";
            if (isComplete(marker, fingerprint)) {
                installed = true;
                ThoriumSMP.LOGGER.info("The Thorium Stronghold island is already installed.");
                return;
            }

            // Parsing happens only after the marker mismatch, so an already-installed world never
            // loads the structure.
            LitematicStructure.Placement placement = LitematicStructure.load(
                new ByteArrayInputStream(source), CENTRE, LAB_BASE_Y);
            installed = false;
            activeJob = new PlacementJob(overworld, placement, marker, fingerprint);
            ThoriumSMP.LOGGER.info(
                "Preparing the Stronghold island at {}, {}, {}. Structure size: {}x{}x{} ({} blocks, {} block entities).",
                CENTRE.getX(), CENTRE.getY(), CENTRE.getZ(),
                placement.width(), placement.height(), placement.length(),
                placement.blocks().size(), placement.blockEntities().size());
        } catch (Exception exception) {
            // Any failure, including a missing resource, is logged and leaves no job; nothing
            // retries until the next start or feature toggle.
            ThoriumSMP.LOGGER.error("Could not prepare the Thorium lab island.", exception);
        }
    }

    /**
     * Runs at the end of every server tick; an exception drops the job instead of failing again on
     * each tick.
     */
    private static void tick() {
        if (activeJob == null) {
            return;
        }
        try {
            // True means the last phase finished and the marker is already written.
            if (activeJob.tick()) {
                activeJob = null;
            }
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.error("Lab island placement stopped because of an error.", exception);
            activeJob = null;
        }
    }

    /** Applies the desired admin-feature state while the server is running. */
    public static void applyFeatureState(MinecraftServer server, boolean enabled) {
        if (FlashbackCompatibility.isReplayServer(server)) {
            activeJob = null;
            return;
        }
        // Enabling reruns start, which discards any running job and queues a fresh one unless the
        // marker matches. Disabling only drops the job and leaves installed as it was.
        if (enabled) {
            start(server);
        } else {
            activeJob = null;
        }
    }

    /** Reports whether the current lab installation has finished successfully. */
    public static boolean isStrongholdInstalled(MinecraftServer server) {
        // True only when no job is pending and installed was set, either by a finished job or at
        // start by the marker existing.
        return activeJob == null && installed;
    }

    /**
     * Reads the whole resource into memory so the same bytes feed both the hash and the parser.
     */
    private static byte[] readLitematic() throws IOException {
        try (InputStream stream =
            LabIslandInstaller.class.getResourceAsStream(LITEMATIC_PATH)) {
            if (stream == null) {
                throw new IOException("Missing bundled litematic " + LITEMATIC_PATH);
            }
            return stream.readAllBytes();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 digest. The checked exception is rethrown unchecked
     * because every Java platform must provide SHA-256.
     */
    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not supported", exception);
        }
    }

    /**
     * Needs one whole line equal to asset= plus the fingerprint; other lines such as centre are
     * ignored. An unreadable marker counts as incomplete and causes a rebuild.
     */
    private static boolean isComplete(Path marker, String fingerprint) {
        try {
            return Files.exists(marker) && Files.readString(marker, StandardCharsets.UTF_8)
                .lines().anyMatch(line -> line.equals("asset=" + fingerprint));
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.warn("Could not read the lab island marker; installation will be retried.", exception);
            return false;
        }
    }

    /**
     * Called only after the last phase, so an interrupted placement leaves the old marker or none,
     * and the next start redoes the work.
     */
    private static void writeMarker(Path marker, String fingerprint) throws IOException {
        String contents = "asset=" + fingerprint + System.lineSeparator()
            + "centre=361,63,-1498" + System.lineSeparator()
            + "lab_base_y=" + LAB_BASE_Y + System.lineSeparator();
        AtomicFiles.writeString(marker, contents);
    }

    /**
     * Constants are declared in the order the job runs them.
     */
    private enum Phase {
        ISLAND,
        CLEAR,
        PLACE,
        BLOCK_ENTITIES;

        /**
         * Never reached for BLOCK_ENTITIES, because tick returns when that phase completes;
         * calling it there would index past the array.
         */
        private Phase next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Keeps one cursor per phase so work can stop at any budget limit and resume at the exact next
     * index on the following tick.
     */
    private static final class PlacementJob {
        private final ServerLevel level;
        private final LitematicStructure.Placement placement;
        private final Path marker;
        private final String fingerprint;
        /**
         * Reused for island and clearing positions so no BlockPos is allocated per block.
         */
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        private Phase phase = Phase.ISLAND;
        private int islandColumn;
        private int clearIndex;
        private int blockIndex;
        private int blockEntityIndex;
        /**
         * Next percentage at which a progress line is logged.
         */
        private int nextProgress = 10;
        private long blocksChanged;

        private PlacementJob(ServerLevel level, LitematicStructure.Placement placement,
                             Path marker, String fingerprint) {
            this.level = level;
            this.placement = placement;
            this.marker = marker;
            this.fingerprint = fingerprint;
        }

        /**
         * Runs phases back to back within one tick while both budgets last, so a phase that
         * finishes early hands its leftover budget to the next. Returns true only when the
         * block-entity phase completes.
         */
        private boolean tick() throws IOException {
            int budget = POSITIONS_PER_TICK;
            int changeBudget = CHANGES_PER_TICK;
            while (budget > 0 && changeBudget > 0) {
                Work work = switch (phase) {
                    case ISLAND -> buildIsland(budget, changeBudget);
                    case CLEAR -> clearLab(budget, changeBudget);
                    case PLACE -> placeLab(changeBudget);
                    case BLOCK_ENTITIES -> placeBlockEntities(changeBudget);
                };
                // placeLab and placeBlockEntities ignore the position budget, so budget can go
                // negative here, which still ends the loop.
                budget -= work.positions();
                changeBudget -= work.changes();
                // An incomplete phase hit one of its limits, so this tick's work ends here.
                if (!work.complete()) {
                    break;
                }
                if (phase == Phase.BLOCK_ENTITIES) {
                    writeMarker(marker, fingerprint);
                    installed = true;
                    // Saves chunks right after writing the marker so the placed blocks are
                    // persisted as well.
                    level.getServer().saveAllChunks(false, true, false);
                    ThoriumSMP.LOGGER.info("Thorium Stronghold island complete. Changed {} blocks.", blocksChanged);
                    return true;
                }
                phase = phase.next();
            }
            reportProgress();
            return false;
        }

        /**
         * Walks the bounding rectangle column by column: x is the remainder of the index by the
         * width and z is the quotient. For example, column 0 is x = -95, z = -90, whose distance
         * is about 1.41, so it is skipped at the cost of one position.
         */
        private Work buildIsland(int positionBudget, int changeBudget) {
            int width = ISLAND_RADIUS_X * 2 + 1;
            int length = ISLAND_RADIUS_Z * 2 + 1;
            int columns = width * length;
            int positions = 0;
            int changes = 0;
            // A started column is always finished, so one call can overshoot its budgets by up to
            // one column, at most 24 blocks at the centre.
            while (islandColumn < columns && positions < positionBudget && changes < changeBudget) {
                int column = islandColumn++;
                int x = column % width - ISLAND_RADIUS_X;
                int z = column / width - ISLAND_RADIUS_Z;
                // Normalised elliptical distance: 0 at the centre and 1 on the rim.
                double distance = Math.sqrt((x * x) / (double) (ISLAND_RADIUS_X * ISLAND_RADIUS_X)
                    + (z * z) / (double) (ISLAND_RADIUS_Z * ISLAND_RADIUS_Z));
                if (distance > 1.0) {
                    positions++;
                    continue;
                }

                // The surface stays flat at y 63 out to distance 0.8, then falls 25 blocks per
                // unit of distance. At 0.9 it is 63 - round(2.5) = 60, and at the rim it is 58.
                int plateau = distance <= 0.80
                    ? CENTRE.getY() : CENTRE.getY() - (int) Math.round((distance - 0.80) * 25.0);
                // The bottom lies seven blocks under the plateau plus up to 16 more toward the
                // centre: the centre column spans y 40 to 63, and a rim column spans y 51 to 58.
                int lowestStone = plateau - 7 - (int) Math.round((1.0 - distance) * 16.0);
                for (int y = lowestStone; y <= plateau; y++) {
                    positions++;
                    BlockState state = islandState(y, plateau, distance, x, z);
                    cursor.set(CENTRE.getX() + x, y, CENTRE.getZ() + z);
                    // Block states are shared instances, so identity comparison works; an
                    // unchanged block costs a position but no change.
                    if (level.getBlockState(cursor) != state
                        && StrongholdManager.setSystemBlock(level, cursor, state, BLOCK_FLAGS)) {
                        changes++;
                        blocksChanged++;
                    }
                }
            }
            return new Work(positions, changes, islandColumn >= columns);
        }

        /**
         * From the top down: one surface block, three blocks of dirt or sandstone, then stone.
         */
        private BlockState islandState(int y, int plateau, double distance, int x, int z) {
            if (y == plateau) {
                if (distance > 0.91) {
                    // A fixed pattern of the offsets turns about one in four beach surface blocks
                    // into gravel. For example, x = 4, z = 0 gives 124, whose low two bits are 0,
                    // so gravel; x = 1, z = -1 gives 14, so sand.
                    return ((x * 31 + z * 17) & 3) == 0
                        ? Blocks.GRAVEL.defaultBlockState() : Blocks.SAND.defaultBlockState();
                }
                return Blocks.GRASS_BLOCK.defaultBlockState();
            }
            if (y >= plateau - 3) {
                return distance > 0.88
                    ? Blocks.SANDSTONE.defaultBlockState() : Blocks.DIRT.defaultBlockState();
            }
            return Blocks.STONE.defaultBlockState();
        }

        /**
         * Sets every non-air block inside the structure's box to air, so nothing from the island
         * or an earlier placement survives inside it. The flat index advances x fastest, then z,
         * then y: with width 10 and length 8, index 85 is x offset 5, z offset 0, y offset 1.
         */
        private Work clearLab(int positionBudget, int changeBudget) {
            int width = placement.width();
            int length = placement.length();
            int height = placement.height();
            int total = width * length * height;
            int positions = 0;
            int changes = 0;
            while (clearIndex < total && positions < positionBudget && changes < changeBudget) {
                int index = clearIndex++;
                int x = placement.minX() + index % width;
                int z = placement.minZ() + (index / width) % length;
                int y = placement.minY() + index / (width * length);
                positions++;
                // Positions outside the build height are counted but never touched.
                if (level.isOutsideBuildHeight(y)) {
                    continue;
                }
                cursor.set(x, y, z);
                if (!level.getBlockState(cursor).isAir()
                    && StrongholdManager.setSystemBlock(level, cursor, Blocks.AIR.defaultBlockState(), BLOCK_FLAGS)) {
                    changes++;
                    blocksChanged++;
                }
            }
            return new Work(positions, changes, clearIndex >= total);
        }

        /**
         * Only the change budget limits this phase; each list entry is a block to place.
         */
        private Work placeLab(int changeBudget) {
            int positions = 0;
            int changes = 0;
            while (blockIndex < placement.blocks().size() && changes < changeBudget) {
                LitematicStructure.PlacedBlock entry = placement.blocks().get(blockIndex++);
                positions++;
                if (level.isOutsideBuildHeight(entry.pos().getY())) {
                    continue;
                }
                // Loads the entry's chunk before its state is read or set.
                level.getChunkAt(entry.pos());
                if (level.getBlockState(entry.pos()) != entry.state()
                    && StrongholdManager.setSystemBlock(level, entry.pos(), entry.state(), BLOCK_FLAGS)) {
                    changes++;
                    blocksChanged++;
                }
            }
            return new Work(positions, changes, blockIndex >= placement.blocks().size());
        }

        /**
         * Runs after all blocks are placed so each entity attaches to its block. An entry whose
         * block has no block entity is skipped and not counted as a change.
         */
        private Work placeBlockEntities(int changeBudget) {
            int positions = 0;
            int changes = 0;
            while (blockEntityIndex < placement.blockEntities().size() && changes < changeBudget) {
                LitematicStructure.PlacedBlockEntity entry =
                    placement.blockEntities().get(blockEntityIndex++);
                positions++;
                BlockState state = level.getBlockState(entry.pos());
                if (!(state.getBlock() instanceof EntityBlock)) {
                    continue;
                }
                // Loads from a copy of the tag so the placement's stored data is left unaltered; a
                // null result counts as no change.
                BlockEntity entity = BlockEntity.loadStatic(
                    entry.pos(), state, entry.tag().copy(), level.registryAccess());
                if (entity != null) {
                    level.setBlockEntity(entity);
                    entity.setChanged();
                    changes++;
                }
            }
            return new Work(positions, changes, blockEntityIndex >= placement.blockEntities().size());
        }

        /**
         * Maps each phase onto a band: island 0–20, clearing 20–60, placing 60–98, block entities
         * 98–100. For example, halfway through placing gives 60 + 19 = 79. The logged value is
         * capped at 99 so that only the completion message signals the end.
         */
        private void reportProgress() {
            int progress = switch (phase) {
                case ISLAND -> islandColumn * 20 / ((ISLAND_RADIUS_X * 2 + 1) * (ISLAND_RADIUS_Z * 2 + 1));
                case CLEAR -> 20 + clearIndex * 40 / (placement.width() * placement.length() * placement.height());
                // Math.max avoids dividing by zero when the list is empty.
                case PLACE -> 60 + blockIndex * 38 / Math.max(1, placement.blocks().size());
                case BLOCK_ENTITIES -> 98 + blockEntityIndex * 2 / Math.max(1, placement.blockEntities().size());
            };
            if (progress >= nextProgress) {
                ThoriumSMP.LOGGER.info("Thorium Stronghold island placement: {}%", Math.min(progress, 99));
                // Raised by only ten per log, so a jump past several marks is logged over the
                // following ticks.
                nextProgress += 10;
            }
        }
    }

    /**
     * One phase call's result: positions examined, changes made, and whether the phase has no work
     * left.
     */
    private record Work(int positions, int changes, boolean complete) {}
}
