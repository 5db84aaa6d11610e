/*
 * Carves a randomly shaped crater into the overworld surface at the middle of the feature's chunk,
 * then scatters fallen logs and dead trees around it. place picks a CraterType, whose fields set
 * the radius, depth, bowl shape, rim softening, acid pool and ore odds. It checks that sampled
 * terrain is dry and level enough, then works column by column: it clears plants, carves a bowl,
 * lays a floor, buries stone and ore beneath it and fills a central acid pool. Every write goes
 * through set, which skips positions outside build height or not writable and puts solid blocks
 * only onto blocks canReplace accepts. canAccessColumn limits all work to the 3x3 chunks around
 * the centre chunk.
 */
package com.jalsaza.world.feature;

import com.mojang.serialization.Codec;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Uses the empty configuration, so all variation comes from the random source and the chosen
 * CraterType.
 */
public final class ThoriumCraterFeature extends Feature<NoneFeatureConfiguration> {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState ACID = ModBlocks.THORIUM_ACID.defaultBlockState();
    private static final BlockState ORE = ModBlocks.THORIUM_ORE.defaultBlockState();
    private static final BlockState TUFF = Blocks.TUFF.defaultBlockState();
    private static final BlockState SMOOTH_BASALT = Blocks.SMOOTH_BASALT.defaultBlockState();
    private static final BlockState COARSE_DIRT = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState PODZOL = Blocks.PODZOL.defaultBlockState();
    private static final BlockState DEAD_LOG = Blocks.DARK_OAK_LOG.defaultBlockState();
    /**
     * Leaves are made persistent so the scattered leaves placed around dead trees stay instead of
     * decaying.
     */
    private static final BlockState DEAD_LEAVES = Blocks.DARK_OAK_LEAVES.defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);
    /**
     * Caps both radii. With the centre at block 8 of its chunk, the widest loop reach of 19 + 4 =
     * 23 blocks runs to local 8 + 23 = 31 eastward and 8 - 23 = -15 westward. Both stay inside the
     * local range of -16 to 31 that canAccessColumn allows.
     */
    private static final int MAX_SAFE_RADIUS = 19;

    public ThoriumCraterFeature(final Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(final FeaturePlaceContext<NoneFeatureConfiguration> context) {
        final WorldGenLevel level = context.level();
        // Returns false and places nothing when the server's admin state reports crater generation
        // disabled.
        if (!AdminState.get(level.getLevel().getServer()).isEnabled(ServerFeature.THORIUM_CRATER_GENERATION)) {
            return false;
        }

        final RandomSource random = context.random();
        final ChunkPos chunkPos = ChunkPos.containing(context.origin());
        // Recentres on block 8,8 of the origin's chunk; the supplied Y is kept but later work uses
        // surfaceY instead.
        final BlockPos origin = new BlockPos(chunkPos.getBlockX(8), context.origin().getY(), chunkPos.getBlockZ(8));
        final int centerY = surfaceY(level, origin.getX(), origin.getZ());
        // Rejects sites whose ground is at most two blocks above sea level, or whose top block is
        // air, holds fluid, or is refused by canReplace.
        if (centerY <= level.getSeaLevel() + 2 || !isSuitableSurface(level, origin.atY(centerY))) {
            return false;
        }

        final CraterType type = CraterType.pick(random);
        // Draws radiusX from the type's inclusive range and caps it at MAX_SAFE_RADIUS.
        final int radiusX = Math.min(MAX_SAFE_RADIUS, random.nextIntBetweenInclusive(type.minRadius, type.maxRadius));
        // radiusZ is radiusX times zScale, rounded and kept between 6 and the cap. For example,
        // SMALL_SCAR with 7 and scale 0.9 gives round(6.3) = 6, while DUSTY_DIVOT with 18 and
        // scale 1.2 gives 22, capped to 19.
        final int radiusZ = Math.min(MAX_SAFE_RADIUS, Math.max(6, Math.round(radiusX * type.zScale(random))));
        final int depth = random.nextIntBetweenInclusive(type.minDepth, type.maxDepth);
        // Aborts before any write if sampled terrain is too wet, unreachable or too uneven for
        // this size and depth.
        if (!hasStableTerrain(level, origin, radiusX, radiusZ, centerY, depth)) {
            return false;
        }

        // The acid level is fixed below the centre's surface, so the pool stays level even where
        // the local surfaces differ.
        final int acidY = centerY - depth;
        // ACID_BASIN always gets a pool, and the other types roll against acidChance. That roll
        // consumes a random value only when alwaysHasAcid is false, which shifts every later draw.
        final boolean acidPool = type.alwaysHasAcid || radiusX >= 24 || random.nextFloat() < type.acidChance;
        // Pool radii are the crater radii divided by acidDivisor, with a minimum of 2. For
        // ACID_BASIN (divisor 5), radii 15 and 14 give 3 and 2.
        final int acidRadiusX = Math.max(2, radiusX / type.acidDivisor);
        final int acidRadiusZ = Math.max(2, radiusZ / type.acidDivisor);
        // Counts only writes made by the carving loop; fractures, cleanup and decoration below do
        // not add to it.
        int changed = 0;

        // Scans 4 blocks past each radius so the rim band from 1.0 to 1.18 is reached; columns
        // beyond 1.18 are skipped.
        for (int dx = -radiusX - 4; dx <= radiusX + 4; dx++) {
            for (int dz = -radiusZ - 4; dz <= radiusZ + 4; dz++) {
                final double normalized = normalizedDistance(dx, dz, radiusX, radiusZ);
                if (normalized > 1.18D) {
                    continue;
                }

                final int x = origin.getX() + dx;
                final int z = origin.getZ() + dz;
                if (!canAccessColumn(origin, x, z)) {
                    continue;
                }

                // Each column uses its own surface height, so the bowl follows the terrain.
                // originalSurface is read before any write so the floor and rim can reuse the
                // biome's top block.
                final int localSurface = surfaceY(level, x, z);
                final BlockPos surfacePos = new BlockPos(x, localSurface, z);
                final BlockState originalSurface = level.getBlockState(surfacePos);
                // Columns whose ground is at or one block above sea level are left untouched.
                if (localSurface <= level.getSeaLevel() + 1) {
                    continue;
                }

                // Removes plants and loose cover up to 24 blocks above the surface in every
                // column, rim band included. Because set lets air overwrite any writable block,
                // this clears them regardless of canReplace.
                clearVegetationColumn(level, x, localSurface + 1, localSurface + 24, z);
                if (normalized > 1.0D) {
                    changed += softenOuterEdge(level, random, type, x, localSurface, z, originalSurface, normalized);
                    continue;
                }

                // Example for DUSTY_DIVOT (flatCenter 0.34, slopePower 1.8) with depth 6. At
                // normalized 0.2 the factor is 0.82, which carves round(4.92) = 5. At 0.67 the
                // slope is 0.33/0.66 = 0.5, and 0.5^1.8 ≈ 0.29 carves round(1.72) = 2.
                final double bowl = craterBowl(type, normalized);
                int carveDepth = Math.max(1, (int) Math.round(depth * bowl));
                // Near the rim carving is capped at 2 blocks, and past 0.94 at 1, so the edge
                // stays shallow.
                if (normalized > 0.84D) {
                    carveDepth = Math.min(carveDepth, normalized > 0.94D ? 1 : 2);
                }
                int floorY = localSurface - carveDepth;
                final boolean pool = acidPool && insideEllipse(dx, dz, acidRadiusX, acidRadiusZ);

                // Pool columns ignore the bowl and put their floor one block under acidY, so the
                // acid placed at acidY rests directly on it.
                if (pool) {
                    floorY = acidY - 1;
                }

                // Clears from just above the new floor to one block above the old surface; only
                // blocks canReplace accepts become air.
                clearColumn(level, x, floorY + 1, localSurface + 1, z);
                // Writes the floor, then one or two buried blocks under it, then acid or a
                // possible ore block on top. The top ore roll in place is separate from the ore
                // roll inside floorState.
                changed += set(level, new BlockPos(x, floorY, z), floorState(random, type, normalized, pool, originalSurface));
                changed += placeBuriedStone(level, random, type, x, floorY, z, normalized, pool);
                if (pool) {
                    changed += set(level, new BlockPos(x, acidY, z), ACID);
                } else if (random.nextFloat() < exposedOreChance(type, normalized)) {
                    changed += set(level, new BlockPos(x, floorY + 1, z), ORE);
                }
            }
        }

        // Only SHATTERED_IMPACT gets radial cracks, and they use the larger radius.
        if (type == CraterType.SHATTERED_IMPACT) {
            placeFractures(level, random, origin, Math.max(radiusX, radiusZ), depth);
        }

        // Runs after carving over a wider ellipse, from two blocks below the acid level up to 26
        // above the centre. It removes plants and stranded loose blocks that the column work left
        // behind.
        cleanFloatingBlocks(level, origin, radiusX + 5, radiusZ + 5, centerY - depth - 2, centerY + 26);

        // Logs and trees are placed after cleanup because cleanup removes anything in the logs tag
        // inside its area. Their scatter ranges reach 10 and 12 blocks past the crater, and spots
        // outside the 3x3 chunk area are dropped.
        final int logs = random.nextIntBetweenInclusive(type.minLogs, type.maxLogs);
        for (int i = 0; i < logs; i++) {
            placeFallenLog(level, random, origin, Math.max(radiusX, radiusZ) + 10);
        }
        final int trees = random.nextIntBetweenInclusive(type.minTrees, type.maxTrees);
        for (int i = 0; i < trees; i++) {
            placeDeadTree(level, random, origin, Math.max(radiusX, radiusZ) + 12);
        }

        // Reports success only when the carving loop changed at least one block.
        return changed > 0;
    }

    /**
     * Elliptical distance, equal to 1.0 on the ellipse edge. For example, dx 8 and dz 3 with radii
     * 16 and 6 give sqrt(0.25 + 0.25) ≈ 0.71. Every caller passes radii of at least 2.
     */
    private static double normalizedDistance(final int dx, final int dz, final int radiusX, final int radiusZ) {
        final double nx = (double) dx / radiusX;
        final double nz = (double) dz / radiusZ;
        return Math.sqrt(nx * nx + nz * nz);
    }

    private static boolean insideEllipse(final int dx, final int dz, final int radiusX, final int radiusZ) {
        return normalizedDistance(dx, dz, radiusX, radiusZ) <= 1.0D;
    }

    /**
     * Returns the share of depth to carve. It is a flat 0.82 inside flatCenter, then a power curve
     * that falls toward 0 at the rim, floored at 0.18 so every inner column is cut at least
     * somewhat.
     */
    private static double craterBowl(final CraterType type, final double normalized) {
        if (normalized < type.flatCenter) {
            return 0.82D;
        }
        final double slope = (1.0D - normalized) / (1.0D - type.flatCenter);
        return Math.max(0.18D, Math.pow(slope, type.slopePower));
    }

    /**
     * Only the inner rim band up to 1.12 can change, with chance rimDensity × 0.35 (for
     * ACID_BASIN, 0.90 × 0.35 = 31.5%). A changed block is biome-like ground 72% of the time and
     * crater stone otherwise. The lifted case writes one block above the surface, adding a bump
     * while the original block stays.
     */
    private static int softenOuterEdge(
            final WorldGenLevel level,
            final RandomSource random,
            final CraterType type,
            final int x,
            final int y,
            final int z,
            final BlockState originalSurface,
            final double normalized
    ) {
        final boolean keepNaturalSurface = normalized > 1.12D || random.nextFloat() > type.rimDensity * 0.35F;
        if (keepNaturalSurface) {
            return 0;
        }

        final int lift = random.nextFloat() < type.highRimChance * 0.18F ? 1 : 0;
        final BlockState state = random.nextFloat() < 0.72F
                ? softenedBiomeSurface(random, originalSurface)
                : craterStone(random);
        return set(level, new BlockPos(x, y + lift, z), state);
    }

    /**
     * Fills one block under the floor, or two with 28% chance. Each becomes ore with
     * buriedOreChance and crater stone otherwise; set skips any spot that is not replaceable.
     */
    private static int placeBuriedStone(
            final WorldGenLevel level,
            final RandomSource random,
            final CraterType type,
            final int x,
            final int floorY,
            final int z,
            final double normalized,
            final boolean pool
    ) {
        int changed = 0;
        final int layers = random.nextFloat() < 0.28F ? 2 : 1;
        for (int i = 1; i <= layers; i++) {
            final BlockState state = random.nextFloat() < buriedOreChance(type, normalized, pool)
                    ? ORE
                    : craterStone(random);
            changed += set(level, new BlockPos(x, floorY - i, z), state);
        }
        return changed;
    }

    /**
     * Sends 4 to 7 rays from the centre at random angles. Each runs from step 3 to a length
     * between half the radius and radius + 5, turning suitable surface blocks into smooth basalt
     * (8% ore). In craters deeper than 4 it sometimes turns the block beneath into crater stone.
     * Steps outside the chunk area are skipped, so long rays are cut short.
     */
    private static void placeFractures(
            final WorldGenLevel level,
            final RandomSource random,
            final BlockPos center,
            final int radius,
            final int depth
    ) {
        final int cracks = random.nextIntBetweenInclusive(4, 7);
        for (int i = 0; i < cracks; i++) {
            final double angle = random.nextDouble() * Math.PI * 2.0D;
            final int length = random.nextIntBetweenInclusive(radius / 2, radius + 5);
            for (int step = 3; step < length; step++) {
                final int x = center.getX() + (int) Math.round(Math.cos(angle) * step);
                final int z = center.getZ() + (int) Math.round(Math.sin(angle) * step);
                if (!canAccessColumn(center, x, z)) {
                    continue;
                }

                final int y = surfaceY(level, x, z);
                final BlockPos pos = new BlockPos(x, y, z);
                if (isSuitableSurface(level, pos)) {
                    final BlockState state = random.nextFloat() < 0.08F ? ORE : SMOOTH_BASALT;
                    set(level, pos, state);
                    if (random.nextFloat() < 0.35F && depth > 4) {
                        set(level, pos.below(), craterStone(random));
                    }
                }
            }
        }
    }

    /**
     * Picks a random column within range and lays a dark oak log 3 to 8 blocks long, running east
     * or south from one block above the surface. Each segment needs air with a suitable block
     * under it, so a log crossing a dip breaks into pieces.
     */
    private static void placeFallenLog(final WorldGenLevel level, final RandomSource random, final BlockPos center, final int range) {
        final int x = center.getX() + random.nextIntBetweenInclusive(-range, range);
        final int z = center.getZ() + random.nextIntBetweenInclusive(-range, range);
        if (!canAccessColumn(center, x, z)) {
            return;
        }

        final int y = surfaceY(level, x, z);
        final BlockPos start = new BlockPos(x, y + 1, z);
        if (!canDecorate(level, start)) {
            return;
        }

        final Direction.Axis axis = random.nextBoolean() ? Direction.Axis.X : Direction.Axis.Z;
        final BlockState log = DEAD_LOG.setValue(RotatedPillarBlock.AXIS, axis);
        final int length = random.nextIntBetweenInclusive(3, 8);
        for (int i = 0; i < length; i++) {
            final BlockPos pos = axis == Direction.Axis.X ? start.east(i) : start.south(i);
            if (canAccessPos(center, pos) && canDecorate(level, pos)) {
                set(level, pos, log);
            }
        }
    }

    /**
     * Stacks 3 to 6 logs upward from one block above a suitable surface, skipping spots canReplace
     * refuses. With 35% chance it then puts persistent leaves on a random subset of the four
     * sides, one block above the top log.
     */
    private static void placeDeadTree(final WorldGenLevel level, final RandomSource random, final BlockPos center, final int range) {
        final int x = center.getX() + random.nextIntBetweenInclusive(-range, range);
        final int z = center.getZ() + random.nextIntBetweenInclusive(-range, range);
        if (!canAccessColumn(center, x, z)) {
            return;
        }

        final int y = surfaceY(level, x, z);
        final BlockPos base = new BlockPos(x, y + 1, z);
        if (!canDecorate(level, base)) {
            return;
        }

        final int height = random.nextIntBetweenInclusive(3, 6);
        for (int i = 0; i < height; i++) {
            final BlockPos pos = base.above(i);
            if (canAccessPos(center, pos) && canReplace(level.getBlockState(pos))) {
                set(level, pos, DEAD_LOG);
            }
        }

        if (random.nextFloat() < 0.35F) {
            final BlockPos top = base.above(height);
            for (final Direction direction : Direction.Plane.HORIZONTAL) {
                if (random.nextBoolean()) {
                    final BlockPos leaf = top.relative(direction);
                    if (canAccessPos(center, leaf) && canReplace(level.getBlockState(leaf))) {
                        set(level, leaf, DEAD_LEAVES);
                    }
                }
            }
        }
    }

    /**
     * Checks run in order: first an ore roll (5% × oreMultiplier under acid, exposedOreChance
     * elsewhere), then a 62% chance of biome-like ground beyond 0.78. Next comes coarse dirt or
     * podzol, chosen at dirtChance or with a further 35% beyond 0.62. Crater stone is the
     * fallback.
     */
    private static BlockState floorState(
            final RandomSource random,
            final CraterType type,
            final double normalized,
            final boolean pool,
            final BlockState originalSurface
    ) {
        if (pool && random.nextFloat() < 0.05F * type.oreMultiplier) {
            return ORE;
        }
        if (!pool && random.nextFloat() < exposedOreChance(type, normalized)) {
            return ORE;
        }

        if (normalized > 0.78D && random.nextFloat() < 0.62F) {
            return softenedBiomeSurface(random, originalSurface);
        }

        if (random.nextFloat() < type.dirtChance || (normalized > 0.62D && random.nextFloat() < 0.35F)) {
            return random.nextBoolean() ? COARSE_DIRT : PODZOL;
        }
        return craterStone(random);
    }

    /**
     * Tuff 55% of the time, smooth basalt otherwise.
     */
    private static BlockState craterStone(final RandomSource random) {
        return random.nextFloat() < 0.55F ? TUFF : SMOOTH_BASALT;
    }

    /**
     * Sand stays 55% of the time and otherwise turns to gravel. Dirt-tagged blocks other than
     * farmland are kept 45% of the time and otherwise fall through. Anything left becomes coarse
     * dirt or podzol 72% of the time, else crater stone.
     */
    private static BlockState softenedBiomeSurface(final RandomSource random, final BlockState originalSurface) {
        if (originalSurface.is(BlockTags.SAND)) {
            return random.nextFloat() < 0.55F ? originalSurface : Blocks.GRAVEL.defaultBlockState();
        }
        if (originalSurface.is(BlockTags.DIRT) && random.nextFloat() < 0.45F && !originalSurface.is(Blocks.FARMLAND)) {
            return originalSurface;
        }
        if (random.nextFloat() < 0.72F) {
            return random.nextBoolean() ? COARSE_DIRT : PODZOL;
        }
        return craterStone(random);
    }

    /**
     * Base odds fall with distance from the centre, are highest under the pool, and are scaled by
     * oreMultiplier. For example, DUSTY_DIVOT (0.55) at normalized 0.2 gives 0.025 × 0.55 =
     * 1.375%.
     */
    private static float buriedOreChance(final CraterType type, final double normalized, final boolean pool) {
        final float base;
        if (pool) {
            base = 0.045F;
        } else if (normalized < 0.36D) {
            base = 0.025F;
        } else if (normalized < 0.68D) {
            base = 0.012F;
        } else {
            base = 0.004F;
        }
        return base * type.oreMultiplier;
    }

    /**
     * Rolled twice per dry column, once for the floor in floorState and once for a block on top of
     * it in place. For ACID_BASIN near the centre each roll is 1.2%.
     */
    private static float exposedOreChance(final CraterType type, final double normalized) {
        final float base;
        if (normalized < 0.34D) {
            base = 0.012F;
        } else if (normalized < 0.64D) {
            base = 0.005F;
        } else {
            base = 0.002F;
        }
        return base * type.oreMultiplier;
    }

    /**
     * Covers minY to maxY inclusive and turns only blocks canReplace accepts into air.
     */
    private static void clearColumn(final WorldGenLevel level, final int x, final int minY, final int maxY, final int z) {
        for (int y = minY; y <= maxY; y++) {
            final BlockPos pos = new BlockPos(x, y, z);
            if (canReplace(level.getBlockState(pos))) {
                set(level, pos, AIR);
            }
        }
    }

    /**
     * Covers minY to maxY inclusive and removes plants and loose cover even when canReplace would
     * refuse them, because set lets air overwrite any writable block.
     */
    private static void clearVegetationColumn(final WorldGenLevel level, final int x, final int minY, final int maxY, final int z) {
        for (int y = minY; y <= maxY; y++) {
            final BlockPos pos = new BlockPos(x, y, z);
            final BlockState state = level.getBlockState(pos);
            if (isVegetation(state) || isLooseSurfaceBlock(state)) {
                set(level, pos, AIR);
            }
        }
    }

    /**
     * Walks each column from the top down, so a plant removed above a loose block leaves air there
     * before that block is tested. A loose block goes only when both the block above and the block
     * below are air, so a stack of two stays.
     */
    private static void cleanFloatingBlocks(
            final WorldGenLevel level,
            final BlockPos center,
            final int radiusX,
            final int radiusZ,
            final int minY,
            final int maxY
    ) {
        for (int dx = -radiusX; dx <= radiusX; dx++) {
            for (int dz = -radiusZ; dz <= radiusZ; dz++) {
                if (normalizedDistance(dx, dz, radiusX, radiusZ) > 1.12D) {
                    continue;
                }

                final int x = center.getX() + dx;
                final int z = center.getZ() + dz;
                if (!canAccessColumn(center, x, z)) {
                    continue;
                }

                for (int y = maxY; y >= minY; y--) {
                    final BlockPos pos = new BlockPos(x, y, z);
                    final BlockState state = level.getBlockState(pos);
                    if (isVegetation(state)) {
                        set(level, pos, AIR);
                    } else if (isLooseSurfaceBlock(state)
                            && level.getBlockState(pos.below()).isAir()
                            && level.getBlockState(pos.above()).isAir()) {
                        set(level, pos, AIR);
                    }
                }
            }
        }
    }

    /**
     * A decoration spot must be inside build height, empty, and resting on a suitable surface.
     */
    private static boolean canDecorate(final WorldGenLevel level, final BlockPos pos) {
        return level.isInsideBuildHeight(pos)
                && level.getBlockState(pos).isAir()
                && isSuitableSurface(level, pos.below());
    }

    /**
     * The block must be non-air, hold no fluid (so waterlogged blocks fail) and be accepted by
     * canReplace.
     */
    private static boolean isSuitableSurface(final WorldGenLevel level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && canReplace(state);
    }

    /**
     * Samples surface heights on a grid inside the ellipse, using step max(4, smaller radius / 4),
     * which is 4 for radii 16 and 12. It fails when no sample is reachable, or when more than a
     * fifth of the samples are near sea level, air or fluid. A fifth uses integer division, so 3
     * bad samples out of 14 fail it. It also fails when the height spread, or centerY's distance
     * from the mid height, exceeds max(10, depth + 9), which is 15 for depth 6.
     */
    private static boolean hasStableTerrain(
            final WorldGenLevel level,
            final BlockPos center,
            final int radiusX,
            final int radiusZ,
            final int centerY,
            final int depth
    ) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int waterOrAir = 0;
        int samples = 0;
        final int step = Math.max(4, Math.min(radiusX, radiusZ) / 4);

        for (int dx = -radiusX; dx <= radiusX; dx += step) {
            for (int dz = -radiusZ; dz <= radiusZ; dz += step) {
                if (normalizedDistance(dx, dz, radiusX, radiusZ) > 1.0D) {
                    continue;
                }

                final int x = center.getX() + dx;
                final int z = center.getZ() + dz;
                if (!canAccessColumn(center, x, z)) {
                    continue;
                }

                final int y = surfaceY(level, x, z);
                final BlockState state = level.getBlockState(new BlockPos(x, y, z));
                samples++;
                min = Math.min(min, y);
                max = Math.max(max, y);
                if (y <= level.getSeaLevel() + 1 || state.isAir() || !state.getFluidState().isEmpty()) {
                    waterOrAir++;
                }
            }
        }

        if (samples == 0 || waterOrAir > samples / 5) {
            return false;
        }

        final int maxSlope = Math.max(10, depth + 9);
        return max - min <= maxSlope && Math.abs(centerY - ((max + min) / 2)) <= maxSlope;
    }

    /**
     * Lists what solid blocks may overwrite: air, soft ground, plants, tagged replaceables and
     * carver-replaceable blocks. It also includes this feature's own ore and acid, so a later
     * crater can write over an earlier one.
     */
    private static boolean canReplace(final BlockState state) {
        return state.isAir()
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.SNOW)
                || state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.REPLACEABLE)
                || state.is(BlockTags.OVERWORLD_CARVER_REPLACEABLES)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.CLAY)
                || state.is(ModBlocks.THORIUM_ORE)
                || state.is(ModBlocks.THORIUM_ACID);
    }

    /**
     * surfaceY looks through these blocks when finding ground, and the clearing passes remove
     * them.
     */
    private static boolean isVegetation(final BlockState state) {
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(Blocks.VINE)
                || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN)
                || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.DEAD_BUSH)
                || state.is(Blocks.BUSH);
    }

    /**
     * Thin cover that the clearing passes remove, and that cleanFloatingBlocks removes when it is
     * left isolated.
     */
    private static boolean isLooseSurfaceBlock(final BlockState state) {
        return state.is(BlockTags.SNOW)
                || state.is(Blocks.MOSS_CARPET)
                || state.is(Blocks.PALE_MOSS_CARPET)
                || state.is(Blocks.LEAF_LITTER)
                || state.is(Blocks.PINK_PETALS)
                || state.is(Blocks.WILDFLOWERS)
                || state.is(Blocks.FIREFLY_BUSH);
    }

    /**
     * Starts at the topmost block from the OCEAN_FLOOR_WG heightmap and walks down past air,
     * plants (canopy leaves and trunks included) and snow layers to the ground. It stops at the
     * world's minimum Y if nothing else is found. Under water it returns the sea floor, which the
     * callers' sea-level checks then reject.
     */
    private static int surfaceY(final WorldGenLevel level, final int x, final int z) {
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1;
        while (y > level.getMinY()) {
            final BlockState state = level.getBlockState(new BlockPos(x, y, z));
            if (!state.isAir() && !isVegetation(state) && !state.is(Blocks.SNOW)) {
                break;
            }
            y--;
        }
        return y;
    }

    // Keeps writes within the 3x3 chunk area around the feature's chunk.
    private static boolean canAccessColumn(final BlockPos center, final int x, final int z) {
        // x >> 4 rounds toward negative infinity, so negative coordinates map to the right chunk;
        // for example, x = -1 is chunk -1.
        final ChunkPos centerChunk = ChunkPos.containing(center);
        final ChunkPos targetChunk = new ChunkPos(x >> 4, z >> 4);
        return Math.abs(targetChunk.x() - centerChunk.x()) <= 1
                && Math.abs(targetChunk.z() - centerChunk.z()) <= 1;
    }

    private static boolean canAccessPos(final BlockPos center, final BlockPos pos) {
        return canAccessColumn(center, pos.getX(), pos.getZ());
    }

    /**
     * Returns 1 for a write and 0 when skipped, so callers can sum changes. Air may overwrite any
     * block that passes the height and writability checks, but other states go only onto
     * canReplace blocks. Flag 3 notifies neighbours and sends the change to clients.
     */
    private static int set(final WorldGenLevel level, final BlockPos pos, final BlockState state) {
        if (!level.isInsideBuildHeight(pos) || !level.ensureCanWrite(pos)) {
            return 0;
        }
        if (!canReplace(level.getBlockState(pos)) && !state.isAir()) {
            return 0;
        }
        level.setBlock(pos, state, 3);
        return 1;
    }

    /**
     * Four presets whose fields are read directly by place and the helpers; the constructor
     * arguments follow the field order below.
     */
    private enum CraterType {
        DUSTY_DIVOT(16, 19, 4, 7, 0.34D, 1.8D, 0.42F, 0.42F, 0.72F, 0.75F, 0.55F, 9, 5, 9, 3, 5, false),
        ACID_BASIN(12, 18, 5, 8, 0.22D, 1.55D, 0.26F, 0.58F, 0.90F, 0.65F, 1.00F, 5, 2, 5, 1, 3, true),
        SMALL_SCAR(7, 12, 2, 4, 0.20D, 1.70D, 0.22F, 0.12F, 0.50F, 0.55F, 0.45F, 8, 1, 3, 0, 2, false),
        SHATTERED_IMPACT(11, 18, 3, 6, 0.16D, 1.35D, 0.20F, 0.28F, 0.70F, 0.90F, 0.65F, 7, 2, 5, 1, 3, false);

        /**
         * Inclusive bounds for radiusX, applied before the MAX_SAFE_RADIUS cap.
         */
        private final int minRadius;
        private final int maxRadius;
        /**
         * Inclusive bounds for depth below the centre surface.
         */
        private final int minDepth;
        private final int maxDepth;
        /**
         * Normalized distance below which the bowl is flat at 0.82 of depth.
         */
        private final double flatCenter;
        /**
         * Exponent on the wall slope; larger values make the walls shallower toward the rim.
         */
        private final double slopePower;
        /**
         * Chance of a coarse dirt or podzol floor, checked after the ore and biome-ground rolls.
         */
        private final float dirtChance;
        /**
         * Pool chance, used only when alwaysHasAcid is false.
         */
        private final float acidChance;
        /**
         * Scaled by 0.35 to give the chance that an inner rim-band block changes.
         */
        private final float rimDensity;
        /**
         * Scaled by 0.18 to give the chance that a changed rim block is raised one block.
         */
        private final float highRimChance;
        /**
         * Multiplies every ore chance, both exposed and buried.
         */
        private final float oreMultiplier;
        /**
         * Divides the crater radii to size the acid pool.
         */
        private final int acidDivisor;
        /**
         * Inclusive counts of fallen logs and dead trees.
         */
        private final int minLogs;
        private final int maxLogs;
        private final int minTrees;
        private final int maxTrees;
        private final boolean alwaysHasAcid;

        CraterType(
                final int minRadius,
                final int maxRadius,
                final int minDepth,
                final int maxDepth,
                final double flatCenter,
                final double slopePower,
                final float dirtChance,
                final float acidChance,
                final float rimDensity,
                final float highRimChance,
                final float oreMultiplier,
                final int acidDivisor,
                final int minLogs,
                final int maxLogs,
                final int minTrees,
                final int maxTrees,
                final boolean alwaysHasAcid
        ) {
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.minDepth = minDepth;
            this.maxDepth = maxDepth;
            this.flatCenter = flatCenter;
            this.slopePower = slopePower;
            this.dirtChance = dirtChance;
            this.acidChance = acidChance;
            this.rimDensity = rimDensity;
            this.highRimChance = highRimChance;
            this.oreMultiplier = oreMultiplier;
            this.acidDivisor = acidDivisor;
            this.minLogs = minLogs;
            this.maxLogs = maxLogs;
            this.minTrees = minTrees;
            this.maxTrees = maxTrees;
            this.alwaysHasAcid = alwaysHasAcid;
        }

        /**
         * These thresholds give DUSTY_DIVOT 34%, ACID_BASIN 24%, SHATTERED_IMPACT 24% and
         * SMALL_SCAR 18%.
         */
        private static CraterType pick(final RandomSource random) {
            final float roll = random.nextFloat();
            if (roll < 0.34F) {
                return DUSTY_DIVOT;
            }
            if (roll < 0.58F) {
                return ACID_BASIN;
            }
            if (roll < 0.82F) {
                return SHATTERED_IMPACT;
            }
            return SMALL_SCAR;
        }

        /**
         * Random stretch of radiusZ relative to radiusX: DUSTY_DIVOT from 0.72 to just under 1.27,
         * SHATTERED_IMPACT from 0.80 to 1.25, and the other two from 0.90 to 1.15.
         */
        private float zScale(final RandomSource random) {
            return switch (this) {
                case DUSTY_DIVOT -> 0.72F + random.nextFloat() * 0.55F;
                case SHATTERED_IMPACT -> 0.80F + random.nextFloat() * 0.45F;
                case ACID_BASIN, SMALL_SCAR -> 0.90F + random.nextFloat() * 0.25F;
            };
        }
    }
}
