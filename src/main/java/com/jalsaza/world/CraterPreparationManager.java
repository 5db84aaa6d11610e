/*
 * Pre-generates Overworld chunks to full status in a square spiral around the world border centre,
 * so that world generation can run over the area before anyone visits it. A job starts either from
 * an admin call to start or automatically when the border grows, in which case it covers only the
 * newly opened rings. All state is static: one active job, one queued expansion that later growth
 * merges into, and one growth that waits for a border lerp to finish. Each server tick advances
 * the job, and the largest border size already handled is saved in the world data folder so a
 * restart resumes from it. initialize must run once so that the start, tick and stop hooks are
 * registered.
 */
package com.jalsaza.world;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.mixin.MinecraftServerAccessor;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.BorderChangeListener;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;

public final class CraterPreparationManager {
    public static final int DEFAULT_RADIUS_BLOCKS = 2000;
    public static final int MIN_RADIUS_BLOCKS = 256;
    public static final int MAX_RADIUS_BLOCKS = 15_000;

    private static final String BORDER_STATE_FILE = "thoriumsmp_crater_border.txt";
    /**
     * Kept clear of the border in two places: it is subtracted from half the border size to get
     * the job radius, and hasSafeBorderMargin skips any chunk whose middle, widened by this much
     * in each direction, is not fully inside the border.
     */
    private static final int BORDER_MARGIN_BLOCKS = 32;
    /**
     * Expansion jobs start this many blocks inside the old half size, so chunks near the old edge
     * are prepared again rather than left at a seam.
     */
    private static final int EXPANSION_OVERLAP_BLOCKS = 64;
    /**
     * Upper bound on chunk futures in flight at once; concurrencyLimit lowers it when ticks are
     * slow.
     */
    private static final int MAX_IN_FLIGHT_CHUNKS = 4;
    /**
     * Counts only chunks whose load was actually requested, not chunks skipped for the border
     * margin.
     */
    private static final int MAX_NEW_CHUNKS_PER_TICK = 1;
    /**
     * Used only for the estimate of one crater attempt per this many chunks shown in messages and
     * snapshots.
     */
    private static final int CRATER_RARITY_CHUNKS = 450;

    /**
     * Null when idle; at most one job runs, and tick advances it.
     */
    private static PreparationJob activeJob;
    /**
     * A border growth seen while a job runs; a later growth merges into it instead of adding a
     * second entry.
     */
    private static ExpansionRequest queuedExpansion;
    /**
     * Set while the border is growing by lerp; tick turns it into a real growth once the border
     * reaches the target size.
     */
    private static ExpansionRequest deferredLerpExpansion;
    private static MinecraftServer watchedServer;
    private static WorldBorder watchedBorder;
    private static BorderListener borderListener;
    private static Path borderStatePath;
    /**
     * Last size reported by the border listener, used to tell growth from shrinking.
     */
    private static double observedBorderSize;
    /**
     * Largest border size whose chunks are known to be prepared; it only increases and is
     * persisted to borderStatePath.
     */
    private static double completedBorderSize;

    private CraterPreparationManager() {
    }

    /**
     * Must be called once during mod start-up; watchWorldBorder then runs each time a server
     * starts and stop runs when it stops.
     */
    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(CraterPreparationManager::watchWorldBorder);
        ServerTickEvents.END_SERVER_TICK.register(CraterPreparationManager::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(CraterPreparationManager::stop);
    }

    /**
     * The requested radius is only clamped from above here, to the border radius less the margin.
     * A manual job has automatic set to false, so finishing it never advances completedBorderSize.
     */
    public static StartResult start(MinecraftServer server, UUID requester, int requestedRadiusBlocks) {
        if (!AdminState.get(server).isEnabled(ServerFeature.CRATER_PREPARATION)) {
            return StartResult.failure("Crater preparation is disabled.");
        }
        if (activeJob != null || queuedExpansion != null) {
            return StartResult.failure("Crater job already running or queued.");
        }

        ServerLevel level = server.overworld();
        WorldBorder border = level.getWorldBorder();
        // For example, a 6000-block border gives 3000 - 32 = 2968, so a request for 2000 runs at
        // 2000 and a request for 5000 is cut to 2968.
        int borderRadius = (int) Math.floor(border.getSize() / 2.0D) - BORDER_MARGIN_BLOCKS;
        if (borderRadius < MIN_RADIUS_BLOCKS) {
            return StartResult.failure("World border too small for craters.");
        }
        int radiusBlocks = Math.min(requestedRadiusBlocks, borderRadius);

        // firstRing 0 makes the job include the centre chunk; the target border size of -1 is
        // never read because the job is not automatic.
        activeJob = createJob(server, requester, radiusBlocks, 0, false, -1.0D);
        Snapshot snapshot = activeJob.snapshot();
        ThoriumSMP.LOGGER.info("Started Thorium crater preparation: radius {} blocks, {} chunks, about {} crater attempts.",
                radiusBlocks, snapshot.totalChunks(), snapshot.estimatedCraterAttempts());
        return StartResult.success("Crater preparation started. Area: "
                + (radiusBlocks * 2) + "x" + (radiusBlocks * 2) + " block area. "
                + snapshot.totalChunks() + " chunks will be checked, with about "
                + snapshot.estimatedCraterAttempts() + " crater attempts.");
    }

    /**
     * Returns null when no job is running, even if an expansion is queued or deferred.
     */
    public static Snapshot status() {
        return activeJob == null ? null : activeJob.snapshot();
    }

    /**
     * Returns false only when there was nothing to stop. Clearing the job only drops its list of
     * pending futures. completedBorderSize is left alone, so a cancelled border expansion is
     * prepared again the next time the border grows past it.
     */
    public static boolean cancel() {
        boolean hadWork = activeJob != null || queuedExpansion != null || deferredLerpExpansion != null;
        if (!hadWork) {
            return false;
        }
        if (activeJob != null) {
            activeJob.cancel();
        }
        activeJob = null;
        queuedExpansion = null;
        deferredLerpExpansion = null;
        return true;
    }

    /**
     * Converts the radius to chunks by rounding up, so 2000 blocks gives (2000 + 15) / 16 = 125
     * chunks. The centre is floored before floorDiv so that negative centres land on the right
     * chunk, for example a centre of -0.5 gives block -1 and chunk -1.
     */
    private static PreparationJob createJob(MinecraftServer server, UUID requester, int radiusBlocks,
            int firstRing, boolean automatic, double targetBorderSize) {
        ServerLevel level = server.overworld();
        WorldBorder border = level.getWorldBorder();
        int radiusChunks = Math.max(1, (radiusBlocks + 15) / 16);
        int centerChunkX = Math.floorDiv((int) Math.floor(border.getCenterX()), 16);
        int centerChunkZ = Math.floorDiv((int) Math.floor(border.getCenterZ()), 16);
        return new PreparationJob(server, level, requester, border, centerChunkX, centerChunkZ,
                radiusBlocks, radiusChunks, Math.min(firstRing, radiusChunks), automatic, targetBorderSize);
    }

    /**
     * Calls stop first so no listener or job from a previous server is left behind. If the state
     * file is missing or unreadable, the current size becomes the baseline and no job starts. If
     * the border is more than one block larger than the saved size, only the difference is queued.
     */
    private static void watchWorldBorder(MinecraftServer server) {
        stop(server);
        watchedServer = server;
        watchedBorder = server.overworld().getWorldBorder();
        // Set before the read on the next line, because readCompletedBorderSize returns its
        // fallback while this path is null.
        borderStatePath = server.getWorldPath(LevelResource.DATA).resolve(BORDER_STATE_FILE);
        observedBorderSize = watchedBorder.getSize();
        completedBorderSize = readCompletedBorderSize(observedBorderSize);
        borderListener = new BorderListener();
        watchedBorder.addListener(borderListener);

        if (observedBorderSize > completedBorderSize + 1.0D) {
            queueExpansion(completedBorderSize, observedBorderSize);
        } else {
            saveCompletedBorderSize();
        }
    }

    /**
     * Resets every static field so that the next watchWorldBorder call starts from nothing; the
     * job is dropped without its cancel message.
     */
    private static void stop(MinecraftServer server) {
        if (watchedBorder != null && borderListener != null) {
            watchedBorder.removeListener(borderListener);
        }
        activeJob = null;
        queuedExpansion = null;
        deferredLerpExpansion = null;
        watchedServer = null;
        watchedBorder = null;
        borderListener = null;
        borderStatePath = null;
        observedBorderSize = 0.0D;
        completedBorderSize = 0.0D;
    }

    /**
     * Growth counts only if it is more than one block past both the last observed size and the
     * handled size; shrinking just updates observedBorderSize.
     */
    private static void borderSizeChanged(double newSize) {
        double previousSize = observedBorderSize;
        observedBorderSize = newSize;
        if (newSize > previousSize + 1.0D && newSize > completedBorderSize + 1.0D) {
            queueExpansion(completedBorderSize, newSize);
        }
    }

    /**
     * Starts the job at once when idle. Otherwise it keeps one request that covers all queued
     * growth: queued (4000, 5000) plus a new (5000, 6000) becomes (4000, 6000).
     */
    private static void queueExpansion(double previousSize, double newSize) {
        if (watchedServer == null || watchedBorder == null || newSize <= completedBorderSize + 1.0D) {
            return;
        }
        ExpansionRequest request = new ExpansionRequest(previousSize, newSize);
        if (activeJob == null) {
            startExpansion(request);
        } else if (queuedExpansion == null) {
            queuedExpansion = request;
            broadcastToOperators(Component.literal(
                    "Border expanded. New crater job queued.").withStyle(ChatFormatting.YELLOW));
        } else {
            queuedExpansion = new ExpansionRequest(Math.min(queuedExpansion.previousSize(), request.previousSize()),
                    Math.max(queuedExpansion.newSize(), request.newSize()));
            broadcastToOperators(Component.literal(
                    "Border expanded. New crater job queued.").withStyle(ChatFormatting.YELLOW));
        }
    }

    /**
     * The lower bound is raised to the handled size and the upper bound is capped at the border's
     * current size, in case the border shrank after the request was made.
     */
    private static void startExpansion(ExpansionRequest request) {
        if (watchedServer == null || watchedBorder == null) {
            return;
        }
        double previousSize = Math.max(completedBorderSize, request.previousSize());
        double newSize = Math.min(request.newSize(), watchedBorder.getSize());
        if (newSize <= previousSize + 1.0D) {
            return;
        }

        // Example: growth from 4000 to 6000 gives an outer radius of 3000 - 32 = 2968 and a
        // covered radius of 2000 - 64 = 1936 blocks.
        int outerRadiusBlocks = (int) Math.floor(newSize / 2.0D) - BORDER_MARGIN_BLOCKS;
        int coveredRadiusBlocks = Math.max(0, (int) Math.floor(previousSize / 2.0D) - EXPANSION_OVERLAP_BLOCKS);
        // A border too small for a job is still marked handled, so the same growth is not queued
        // again.
        if (outerRadiusBlocks < MIN_RADIUS_BLOCKS) {
            markBorderHandled(newSize);
            return;
        }

        // Continuing the example, (1936 + 15) / 16 = 121 rings are treated as done, so the job
        // starts at ring 122. Rings 0 to 121 form a square 243 chunks wide.
        int coveredRings = (coveredRadiusBlocks + 15) / 16;
        int firstRing = coveredRings + 1;
        activeJob = createJob(watchedServer, null, outerRadiusBlocks, firstRing, true, newSize);
        Snapshot snapshot = activeJob.snapshot();
        Component message = Component.literal("World border expanded to "
                + (int) Math.round(newSize) + " blocks. Preparing "
                + snapshot.totalChunks() + " newly opened chunks for about "
                + snapshot.estimatedCraterAttempts() + " Thorium crater attempts.")
                .withStyle(ChatFormatting.LIGHT_PURPLE);
        broadcastToOperators(message);
        ThoriumSMP.LOGGER.info(message.getString());
    }

    /**
     * Turning the feature off cancels all work on the next tick. The deferred lerp check comes
     * before the idle check, so a lerp that has just finished can start its job in the same tick.
     */
    private static void tick(MinecraftServer server) {
        if (!AdminState.get(server).isEnabled(ServerFeature.CRATER_PREPARATION)) {
            cancel();
            return;
        }
        if (deferredLerpExpansion != null && watchedBorder != null
                && watchedBorder.getSize() >= deferredLerpExpansion.newSize() - 1.0D) {
            ExpansionRequest ready = deferredLerpExpansion;
            deferredLerpExpansion = null;
            borderSizeChanged(ready.newSize());
        }

        if (activeJob == null) {
            startQueuedExpansion();
            return;
        }
        // Keep the server from pausing while a preparation job is running.
        ((MinecraftServerAccessor) server).thoriumsmp$setEmptyTicks(0);
        PreparationJob finishedJob = activeJob;
        if (!finishedJob.tick()) {
            return;
        }

        activeJob = null;
        // An automatic job marks its target as handled only if the border still reaches that size.
        // If the border shrank while the job ran, the later growth back to that size is prepared
        // again.
        if (finishedJob.automatic() && watchedBorder != null
                && watchedBorder.getSize() >= finishedJob.targetBorderSize() - 1.0D) {
            markBorderHandled(finishedJob.targetBorderSize());
            broadcastToOperators(Component.literal(
                    "Border crater preparation complete.").withStyle(ChatFormatting.GREEN));
        }
        startQueuedExpansion();
    }

    /**
     * Uses completedBorderSize rather than the queued lower bound, because the job that just
     * finished may have moved it forward.
     */
    private static void startQueuedExpansion() {
        if (activeJob == null && queuedExpansion != null) {
            ExpansionRequest next = queuedExpansion;
            queuedExpansion = null;
            startExpansion(new ExpansionRequest(completedBorderSize, next.newSize()));
        }
    }

    /**
     * Accepts either "key=value" or a bare number. A missing file, a parse error, or a value that
     * is not finite or not above zero all fall back to the given size.
     */
    private static double readCompletedBorderSize(double fallback) {
        if (borderStatePath == null || !Files.exists(borderStatePath)) {
            return fallback;
        }
        try {
            String stored = Files.readString(borderStatePath, StandardCharsets.UTF_8).trim();
            int separator = stored.indexOf('=');
            double value = Double.parseDouble(separator >= 0 ? stored.substring(separator + 1) : stored);
            return Double.isFinite(value) && value > 0.0D ? value : fallback;
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.warn("Could not read {}; using the current world border as the baseline.",
                    borderStatePath);
            return fallback;
        }
    }

    /**
     * Taking the maximum means a smaller target can never lower the saved baseline.
     */
    private static void markBorderHandled(double size) {
        completedBorderSize = Math.max(completedBorderSize, size);
        saveCompletedBorderSize();
    }

    /**
     * Writes in the "key=value" form that readCompletedBorderSize parses; a write failure is only
     * logged, so the in-memory value can be ahead of the file.
     */
    private static void saveCompletedBorderSize() {
        if (borderStatePath == null) {
            return;
        }
        try {
            AtomicFiles.writeString(borderStatePath,
                    "completed_border_size=" + completedBorderSize + System.lineSeparator());
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.warn("Could not save Thorium crater border preparation state.", exception);
        }
    }

    /**
     * Sends to the server console once, then to each online player who is an operator.
     */
    private static void broadcastToOperators(Component message) {
        if (watchedServer == null) {
            return;
        }
        watchedServer.sendSystemMessage(message);
        for (ServerPlayer player : watchedServer.getPlayerList().getPlayers()) {
            if (watchedServer.getPlayerList().isOp(player.nameAndId())) {
                player.sendSystemMessage(message);
            }
        }
    }

    /**
     * multiplyExact throws ArithmeticException on int overflow instead of wrapping.
     */
    private static int square(int value) {
        return Math.multiplyExact(value, value);
    }

    /**
     * Examples: 3725 seconds gives "1h 2m" with seconds dropped, 125 gives "2m 5s", and 45 gives
     * "45s".
     */
    private static String formatDuration(long totalSeconds) {
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * One pass over a square of chunk rings, starting at the first ring and going out to
     * radiusChunks. It keeps its own counters, and the manager reads them through snapshot.
     */
    private static final class PreparationJob {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final UUID requester;
        private final WorldBorder border;
        private final int centerChunkX;
        private final int centerChunkZ;
        private final int radiusBlocks;
        private final int radiusChunks;
        private final int totalChunks;
        private final boolean automatic;
        private final double targetBorderSize;
        private final long startedAtNanos = System.nanoTime();
        private final List<PendingChunk> pending = new ArrayList<>(MAX_IN_FLIGHT_CHUNKS);
        private int ring;
        private int ringIndex;
        private int issuedChunks;
        private int completedChunks;
        private int failedChunks;
        private int skippedBorderChunks;
        /**
         * Next percentage at which a progress message is sent, raised by 10 after each message.
         */
        private int nextProgress = 10;

        private PreparationJob(MinecraftServer server, ServerLevel level, UUID requester, WorldBorder border,
                int centerChunkX, int centerChunkZ, int radiusBlocks, int radiusChunks, int firstRing,
                boolean automatic, double targetBorderSize) {
            this.server = server;
            this.level = level;
            this.requester = requester;
            this.border = border;
            this.centerChunkX = centerChunkX;
            this.centerChunkZ = centerChunkZ;
            this.radiusBlocks = radiusBlocks;
            this.radiusChunks = radiusChunks;
            this.ring = firstRing;
            this.automatic = automatic;
            this.targetBorderSize = targetBorderSize;
            // Chunk count is the full square minus the skipped inner square. With radius 186 and
            // first ring 122 that is 373² - 243² = 139129 - 59049 = 80080; with first ring 0 and
            // radius 125 it is 251² = 63001.
            int outerSquare = CraterPreparationManager.square(radiusChunks * 2 + 1);
            int innerSquare = firstRing == 0 ? 0 : CraterPreparationManager.square((firstRing - 1) * 2 + 1);
            this.totalChunks = outerSquare - innerSquare;
        }

        /**
         * Returns true once, when the job is done. Finished futures are collected before new ones
         * are scheduled, so freed slots can be refilled in the same tick.
         */
        private boolean tick() {
            collectCompleted();
            scheduleMore();
            reportProgress();
            // issuedChunks includes chunks skipped at the border, so the job ends even when most
            // of the outer rings lie outside the border.
            if (issuedChunks >= totalChunks && pending.isEmpty()) {
                Snapshot result = snapshot();
                Component message = Component.literal("Thorium crater preparation complete: "
                        + result.completedChunks() + " chunks prepared in "
                        + CraterPreparationManager.formatDuration(result.elapsedSeconds()) + ".")
                        .withStyle(ChatFormatting.GREEN);
                sendRequester(message);
                ThoriumSMP.LOGGER.info("Thorium crater preparation complete: {} chunks prepared, {} failed, {} outside the border, {} elapsed.",
                        completedChunks, failedChunks, skippedBorderChunks,
                        CraterPreparationManager.formatDuration(result.elapsedSeconds()));
                return true;
            }
            return false;
        }

        /**
         * A future that finished with an empty or null result counts as failed. A future that
         * failed with an exception makes getNow throw CompletionException, and the real cause is
         * logged.
         */
        private void collectCompleted() {
            Iterator<PendingChunk> iterator = pending.iterator();
            while (iterator.hasNext()) {
                PendingChunk chunk = iterator.next();
                if (!chunk.future().isDone()) {
                    continue;
                }
                try {
                    ChunkResult<ChunkAccess> result = chunk.future().getNow(null);
                    if (result != null && result.orElse(null) != null) {
                        completedChunks++;
                    } else {
                        failedChunks++;
                        logChunkFailure(chunk.pos(), null);
                    }
                } catch (CompletionException exception) {
                    failedChunks++;
                    logChunkFailure(chunk.pos(), exception.getCause());
                }
                iterator.remove();
            }
        }

        private void logChunkFailure(ChunkPos pos, Throwable cause) {
            if (cause == null) {
                ThoriumSMP.LOGGER.warn("Could not prepare Overworld chunk {}, {} for Thorium crater generation.",
                        pos.x(), pos.z());
            } else {
                ThoriumSMP.LOGGER.warn("Could not prepare Overworld chunk {}, {} for Thorium crater generation.",
                        pos.x(), pos.z(), cause);
            }
        }

        /**
         * Chunks skipped for the border margin do not count toward the per-tick limit, so one tick
         * can pass over many of them but requests at most one real chunk load.
         */
        private void scheduleMore() {
            int startedThisTick = 0;
            int concurrencyLimit = concurrencyLimit();
            while (pending.size() < concurrencyLimit && issuedChunks < totalChunks
                    && startedThisTick < MAX_NEW_CHUNKS_PER_TICK) {
                ChunkPos pos = nextChunk();
                issuedChunks++;
                if (!hasSafeBorderMargin(pos)) {
                    skippedBorderChunks++;
                    continue;
                }
                CompletableFuture<ChunkResult<ChunkAccess>> future = level.getChunkSource()
                        .getChunkFuture(pos.x(), pos.z(), ChunkStatus.FULL, true);
                pending.add(new PendingChunk(pos, future));
                startedThisTick++;
            }
        }

        /**
         * Based on the server's average tick time against the 50 ms budget of 20 ticks per second:
         * 45 ms or more allows 1 future in flight, 30 ms or more allows 2, and faster ticks allow
         * MAX_IN_FLIGHT_CHUNKS.
         */
        private int concurrencyLimit() {
            double averageTickMillis = server.getAverageTickTimeNanos() / 1_000_000.0D;
            if (averageTickMillis >= 45.0D) {
                return 1;
            }
            if (averageTickMillis >= 30.0D) {
                return 2;
            }
            return MAX_IN_FLIGHT_CHUNKS;
        }

        /**
         * Ring r is the square of chunks r away from the centre and holds 8r chunks. The index
         * walks the top edge from left to right (2r + 1 chunks), then down the right edge, then
         * the bottom edge from right to left, then up the left edge (2r - 1 chunks). For ring 1,
         * indices 0 to 7 give (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1), (-1,0).
         */
        private ChunkPos nextChunk() {
            // Ring 0 is only ever the single centre chunk, and is reached only when the job starts
            // at ring 0.
            if (ring == 0) {
                ring = 1;
                return new ChunkPos(centerChunkX, centerChunkZ);
            }

            int dx;
            int dz;
            int diameter = ring * 2;
            if (ringIndex < diameter + 1) {
                dx = -ring + ringIndex;
                dz = -ring;
            } else if (ringIndex < diameter * 2 + 1) {
                int offset = ringIndex - (diameter + 1);
                dx = ring;
                dz = -ring + 1 + offset;
            } else if (ringIndex < diameter * 3 + 1) {
                int offset = ringIndex - (diameter * 2 + 1);
                dx = ring - 1 - offset;
                dz = ring;
            } else {
                int offset = ringIndex - (diameter * 3 + 1);
                dx = -ring;
                dz = ring - 1 - offset;
            }
            ringIndex++;
            if (ringIndex >= ring * 8) {
                ring++;
                ringIndex = 0;
            }
            return new ChunkPos(centerChunkX + dx, centerChunkZ + dz);
        }

        /**
         * Tests the four corners of a 64-block square around the chunk's middle block. Because the
         * border is a square, this means the whole square lies inside it.
         */
        private boolean hasSafeBorderMargin(ChunkPos pos) {
            int x = pos.getMiddleBlockX();
            int z = pos.getMiddleBlockZ();
            return border.isWithinBounds(x - BORDER_MARGIN_BLOCKS, z - BORDER_MARGIN_BLOCKS)
                    && border.isWithinBounds(x + BORDER_MARGIN_BLOCKS, z - BORDER_MARGIN_BLOCKS)
                    && border.isWithinBounds(x - BORDER_MARGIN_BLOCKS, z + BORDER_MARGIN_BLOCKS)
                    && border.isWithinBounds(x + BORDER_MARGIN_BLOCKS, z + BORDER_MARGIN_BLOCKS);
        }

        /**
         * Sends at most one message per tick. Because the threshold rises by 10 each time, a jump
         * from 5% to 35% sends messages on three ticks in a row.
         */
        private void reportProgress() {
            Snapshot snapshot = snapshot();
            if (snapshot.percent() < nextProgress) {
                return;
            }

            String eta = snapshot.estimatedSecondsRemaining() < 0L
                    ? "calculating"
                    : CraterPreparationManager.formatDuration(snapshot.estimatedSecondsRemaining());
            Component message = Component.literal("Thorium crater preparation: " + snapshot.percent()
                    + "% (" + snapshot.completedChunks() + "/" + snapshot.totalChunks()
                    + " chunks, ETA " + eta + ")").withStyle(ChatFormatting.AQUA);
            sendRequester(message);
            ThoriumSMP.LOGGER.info(message.getString());
            nextProgress += 10;
        }

        /**
         * Failed and skipped chunks count as handled for the percentage. The ETA is -1 until at
         * least one chunk is handled and a whole second has passed. For example, 100 chunks in 20
         * seconds is 0.2 s per chunk, so 900 remaining chunks gives 180 s. Crater attempts are
         * rounded up, so 63001 chunks gives 141.
         */
        private Snapshot snapshot() {
            long elapsedSeconds = Math.max(0L, (System.nanoTime() - startedAtNanos) / 1_000_000_000L);
            int handled = completedChunks + failedChunks + skippedBorderChunks;
            int percent = totalChunks == 0 ? 100 : Math.min(100, handled * 100 / totalChunks);
            long eta;
            if (handled == 0 || elapsedSeconds == 0L) {
                eta = -1L;
            } else {
                double secondsPerChunk = elapsedSeconds / (double) handled;
                eta = Math.max(0L, (long) Math.ceil((totalChunks - handled) * secondsPerChunk));
            }
            return new Snapshot(radiusBlocks, completedChunks, totalChunks, pending.size(), failedChunks,
                    skippedBorderChunks, percent, elapsedSeconds, eta,
                    (int) Math.ceil(totalChunks / (double) CRATER_RARITY_CHUNKS), automatic);
        }

        /**
         * Automatic jobs have no requester, so their messages go to the console. A requester who
         * is offline gets nothing.
         */
        private void sendRequester(Component message) {
            if (requester == null) {
                server.sendSystemMessage(message);
                return;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(requester);
            if (player != null) {
                player.sendSystemMessage(message);
            }
        }

        private void cancel() {
            Snapshot snapshot = snapshot();
            ThoriumSMP.LOGGER.info("Cancelled Thorium crater preparation after {} of {} chunks.",
                    snapshot.completedChunks(), snapshot.totalChunks());
            sendRequester(Component.literal("Thorium crater preparation cancelled after "
                    + snapshot.completedChunks() + " chunks.").withStyle(ChatFormatting.YELLOW));
            // Drops the futures from the list without cancelling them.
            pending.clear();
        }

        private boolean automatic() {
            return automatic;
        }

        private double targetBorderSize() {
            return targetBorderSize;
        }
    }

    /**
     * A chunk position paired with its pending load.
     */
    private record PendingChunk(ChunkPos pos, CompletableFuture<ChunkResult<ChunkAccess>> future) {
    }

    /**
     * Border sizes (full widths, not radii) for the span that an expansion job should cover.
     */
    private record ExpansionRequest(double previousSize, double newSize) {
    }

    /**
     * Forwards border size events to the static handlers; the other border events are ignored.
     */
    private static final class BorderListener implements BorderChangeListener {
        @Override
        public void onSetSize(WorldBorder border, double size) {
            borderSizeChanged(size);
        }

        @Override
        public void onLerpSize(WorldBorder border, double oldSize, double newSize, long time, long gameTime) {
            // A shrinking lerp drops any pending growth and records the new size at once, so a
            // later growth is measured from the smaller size.
            if (newSize > oldSize) {
                // Growing borders are handled once the lerp has reached its target size.
                deferredLerpExpansion = new ExpansionRequest(oldSize, newSize);
            } else {
                deferredLerpExpansion = null;
                observedBorderSize = newSize;
            }
        }

        @Override
        public void onSetCenter(WorldBorder border, double x, double z) {
        }

        @Override
        public void onSetWarningTime(WorldBorder border, int warningTime) {
        }

        @Override
        public void onSetWarningBlocks(WorldBorder border, int warningBlocks) {
        }

        @Override
        public void onSetDamagePerBlock(WorldBorder border, double damagePerBlock) {
        }

        @Override
        public void onSetSafeZone(WorldBorder border, double safeZone) {
        }
    }

    /**
     * queuedChunks is the number of chunk futures still in flight; percent and the time fields are
     * computed by PreparationJob.snapshot.
     */
    public record Snapshot(int radiusBlocks, int completedChunks, int totalChunks, int queuedChunks,
            int failedChunks, int skippedBorderChunks, int percent, long elapsedSeconds,
            long estimatedSecondsRemaining, int estimatedCraterAttempts, boolean automatic) {
    }

    /**
     * Returned by start; message is text for the caller to show to the requester.
     */
    public record StartResult(boolean success, String message) {
        private static StartResult success(String message) {
            return new StartResult(true, message);
        }

        private static StartResult failure(String message) {
            return new StartResult(false, message);
        }
    }
}
