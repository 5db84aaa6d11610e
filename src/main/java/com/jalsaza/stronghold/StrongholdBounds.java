/*
 * Describes a fixed elliptical stronghold area in overworld x/z around a centre point and tests
 * positions against it and a wider margin ellipse. It also searches for a spot to eject a player
 * to. findSafeEjection tries rings of points on the player's side of the centre, then the world
 * spawn, then a point near the origin. Each candidate goes through safeSurface and
 * isSafeStandingSpot and must clear the farEnough distance.
 */
package com.jalsaza.stronghold;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class StrongholdBounds {
    public static final int CENTRE_X = 361;
    public static final int CENTRE_Z = -1498;
    public static final int RADIUS_X = 95;
    public static final int RADIUS_Z = 90;
    public static final BlockPos EYE_TARGET = new BlockPos(CENTRE_X, 64, CENTRE_Z);
    /**
     * Spans the full height from -64 to 384. The max edges are one block past the radii, so the
     * whole top block column fits.
     */
    public static final AABB SEARCH_BOX = new AABB(
            CENTRE_X - RADIUS_X,
            -64,
            CENTRE_Z - RADIUS_Z,
            CENTRE_X + 96,
            384,
            CENTRE_Z + 91);

    private static final double DISCOVERY_MARGIN = 24.0D;
    private static final double REQUIRED_EJECTION_DISTANCE = 50.0D;

    private StrongholdBounds() {
    }

    public static boolean isOverworld(Level level) {
        return level.dimension().equals(Level.OVERWORLD);
    }

    public static boolean contains(BlockPos pos) {
        // Tests the centre of the block column, hence the +0.5.
        return normalizedDistance(pos.getX() + 0.5D, pos.getZ() + 0.5D) <= 1.0D;
    }

    public static boolean contains(double x, double z) {
        // The ellipse test: x=456, z=-1498 gives a normalized value of exactly 1 and counts as
        // inside, while x=457 is outside.
        return normalizedDistance(x, z) <= 1.0D;
    }

    /**
     * The same test with radii widened by the margin, to 119 by 114.
     */
    public static boolean isNearRestrictedBoundary(double x, double z) {
        double expandedX = RADIUS_X + DISCOVERY_MARGIN;
        double expandedZ = RADIUS_Z + DISCOVERY_MARGIN;
        double dx = (x - CENTRE_X) / expandedX;
        double dz = (z - CENTRE_Z) / expandedZ;
        return dx * dx + dz * dz <= 1.0D;
    }

    public static BlockPos findSafeEjection(ServerLevel level, ServerPlayer player) {
        // Starts from the player's bearing from the centre, so the ejection point lands on their
        // side.
        double startAngle = Math.atan2(player.getZ() - CENTRE_Z, player.getX() - CENTRE_X);
        // A player standing at the centre has no useful bearing, so the search starts due +x.
        if (Math.abs(player.getX() - CENTRE_X) < 0.01D && Math.abs(player.getZ() - CENTRE_Z) < 0.01D) {
            startAngle = 0.0D;
        }

        for (int ring = 0; ring < 6; ring++) {
            // The ring distances are 145, 177, 209, 241, 273 and 305 blocks.
            double distance = Math.max(RADIUS_X, RADIUS_Z) + REQUIRED_EJECTION_DISTANCE + ring * 32.0D;
            for (int step = 0; step < 32; step++) {
                // Alternate either side of the player's direction: 0, +1, -1, +2, -2, ...
                int signedStep = step == 0 ? 0 : ((step + 1) / 2) * (step % 2 == 0 ? -1 : 1);
                // The steps run from -15 to +16 in units of π/32, so the search covers roughly a
                // half circle around the start bearing.
                double angle = startAngle + signedStep * Math.PI / 32.0D;
                int x = (int) Math.round(CENTRE_X + Math.cos(angle) * distance);
                int z = (int) Math.round(CENTRE_Z + Math.sin(angle) * distance);
                BlockPos candidate = safeSurface(level, x, z);
                // Rounding to whole blocks can pull a point just under 145 blocks, which farEnough
                // rejects.
                if (candidate != null && farEnough(candidate) && level.getWorldBorder().isWithinBounds(candidate)) {
                    return candidate;
                }
            }
        }

        // If every ring fails, the world spawn is tried next.
        BlockPos spawn = level.getRespawnData().pos();
        BlockPos safeSpawn = safeSurface(level, spawn.getX(), spawn.getZ());
        if (safeSpawn != null && farEnough(safeSpawn) && level.getWorldBorder().isWithinBounds(safeSpawn)) {
            return safeSpawn;
        }

        // The last resort is x=0, z=0 at y=80, clamped to the border. It is returned even when no
        // safe surface is found there.
        BlockPos fallback = level.getWorldBorder().clampToBounds(new BlockPos(0, 80, 0));
        BlockPos safeFallback = safeSurface(level, fallback.getX(), fallback.getZ());
        return safeFallback == null ? fallback : safeFallback;
    }

    private static BlockPos safeSurface(ServerLevel level, int x, int z) {
        // Starts at the heightmap top, ignoring leaves, and tries up to 8 blocks above it.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        for (int offset = 0; offset <= 8; offset++) {
            BlockPos candidate = new BlockPos(x, y + offset, z);
            if (isSafeStandingSpot(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isSafeStandingSpot(ServerLevel level, BlockPos pos) {
        // Both the feet and head blocks must lie within build height.
        if (level.isOutsideBuildHeight(pos.getY()) || level.isOutsideBuildHeight(pos.getY() + 1)) {
            return false;
        }

        BlockState floor = level.getBlockState(pos.below());
        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        // Needs a solid floor with no fluid, and feet and head spaces that have no collision and
        // no fluid.
        return !floor.isAir()
                && floor.getFluidState().isEmpty()
                && !floor.getCollisionShape(level, pos.below()).isEmpty()
                && feet.getFluidState().isEmpty()
                && feet.getCollisionShape(level, pos).isEmpty()
                && head.getFluidState().isEmpty()
                && head.getCollisionShape(level, pos.above()).isEmpty();
    }

    private static boolean farEnough(BlockPos pos) {
        double dx = pos.getX() + 0.5D - CENTRE_X;
        double dz = pos.getZ() + 0.5D - CENTRE_Z;
        // A circle of radius 145: the larger radius of 95 plus 50.
        return Math.sqrt(dx * dx + dz * dz) >= Math.max(RADIUS_X, RADIUS_Z) + REQUIRED_EJECTION_DISTANCE;
    }

    /**
     * Returns squared normalized distance, which is exactly 1 on the ellipse edge.
     */
    private static double normalizedDistance(double x, double z) {
        double dx = (x - CENTRE_X) / RADIUS_X;
        double dz = (z - CENTRE_Z) / RADIUS_Z;
        return dx * dx + dz * dz;
    }
}
