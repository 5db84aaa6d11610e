/*
 * One finale build, described in local coordinates around its anchor: the inclusive bounds, and the
 * block each position should hold (null leaves the world untouched there). FinaleGenerator walks
 * every position of the bounds with a cursor, y fastest, then z, then x, so volume must be the
 * exact count of positions. hash and noise are the deterministic randomness the builds share, so a
 * build restarted on another server produces the same blocks.
 */
package com.jalsaza.finale.build;

import net.minecraft.world.level.block.state.BlockState;

public interface FinaleBuild {
    String name();
    int minX();
    int maxX();
    int minY();
    int maxY();
    int minZ();
    int maxZ();

    /** The wanted state at a local position, or null for "leave alone". */
    BlockState block(int x, int y, int z);

    /** Positions in the inclusive bounds: width × height × length, as a long. */
    default long volume() {
        return (long) (maxX() - minX() + 1) * (maxY() - minY() + 1) * (maxZ() - minZ() + 1);
    }

    /**
     * A well mixed 64-bit value per position; every low bit is close to uniform, so callers take
     * "1 in 2^n" chances with masks such as (hash & 31) == 0.
     */
    static long hash(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return h;
    }

    /**
     * Smooth height offset in blocks, about -6 to +6: value noise on a 24-block lattice plus half
     * as much on a 9-block one, each cell blended with smoothstep so neighbouring columns differ
     * by a fraction of a block.
     */
    static double noise(int x, int z) {
        return lattice(x, z, 24, 4.0, 101) + lattice(x, z, 9, 2.0, 202);
    }

    private static double lattice(int x, int z, int cell, double amplitude, int salt) {
        int cx = Math.floorDiv(x, cell);
        int cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * (double) cell) / cell);
        double fz = smooth((z - cz * (double) cell) / cell);
        double a = corner(cx, cz, salt);
        double b = corner(cx + 1, cz, salt);
        double c = corner(cx, cz + 1, salt);
        double d = corner(cx + 1, cz + 1, salt);
        double top = a + (b - a) * fx;
        double bottom = c + (d - c) * fx;
        return (top + (bottom - top) * fz) * amplitude;
    }

    /** A value in [-1, 1] fixed per lattice corner. */
    private static double corner(int cx, int cz, int salt) {
        return ((hash(cx, salt, cz) >>> 11) * 0x1.0p-53) * 2.0 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }
}
