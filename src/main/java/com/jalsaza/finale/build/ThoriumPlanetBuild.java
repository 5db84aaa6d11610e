/*
 * Builds the planet one block at a time: block returns the state for a world position, or null for
 * no block, within a ±radius square footprint and a fixed vertical span. surface gives each
 * column's top height from a capped dome, ridges, noise and six craters. block uses that height to
 * split space into exterior features above, a hollow interior, and a shell whose material is
 * picked from a per-position hash. Boss arena blocks override the planet body, and the entrance
 * passage overrides both.
 */
package com.jalsaza.finale.build;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Thorium planet: a blackstone/basalt sphere with craters and surface features, holding the boss
 * arena inside.
 */
public final class ThoriumPlanetBuild implements FinaleBuild {
    /**
     * Horizontal radius of the sphere, which is centred at y 100; columns at or beyond it produce
     * no blocks.
     */
    private final int radius;

    public ThoriumPlanetBuild(int radius) {
        this.radius = radius;
    }

    @Override public String name() { return "Thorium planet and altar"; }
    @Override public int minX() { return -radius; }
    @Override public int maxX() { return radius; }
    @Override public int minZ() { return -radius; }
    @Override public int maxZ() { return radius; }
    @Override public int minY() { return -12; }
    @Override public int maxY() { return 215; }

    /** Ridged, cratered surface height; flat at 180 around the centre and the entrance strip. */
    public int surface(int x, int z) {
        double horizontal = Math.hypot(x, z);
        if (horizontal < 45.0 || (Math.abs(x) <= 5 && z >= 42 && z <= 61)) return 180;
        // Upper half of a sphere centred at y 100, clamped to zero outside the radius; with radius
        // 100 at distance 80 it is 100 + 60 = 160, so near the rim it holds the surface below the
        // 180 baseline.
        double dome = 100.0 + Math.sqrt(Math.max(0.0, radius * radius - horizontal * horizontal));
        // The fourth power keeps ridges narrow: a product of 0.5 adds only 0.0625 × 22 ≈ 1.4
        // blocks, while 1.0 adds the full 22.
        double ridge = Math.pow(Math.max(0.0, Math.sin(x * 0.09) * Math.cos(z * 0.08)), 4.0) * 22.0;
        double noise = FinaleBuild.noise(x, z);
        double height = 180.0 + noise + ridge;
        double crater = 0.0;
        // Six crater centres sit 72 blocks from the centre at multiples of a fixed angle; each
        // adds a weight falling linearly from 1 at its centre to 0 at 12 blocks, and overlapping
        // craters add up.
        for (int i = 0; i < 6; i++) {
            double angle = i * 2.399;
            double cx = Math.cos(angle) * 72.0;
            double cz = Math.sin(angle) * 72.0;
            double distance = Math.hypot(x - cx, z - cz);
            if (distance < 12.0) crater += 1.0 - distance / 12.0;
        }
        // At a crater centre the weight 1 lowers the height by 18 blocks; the dome bound still
        // wins wherever it is lower.
        return (int) Math.floor(Math.min(dome, height - crater * 18.0));
    }

    @Override
    public BlockState block(int x, int y, int z) {
        double horizontal = Math.hypot(x, z);
        // This check also keeps the square root used for bottom from getting a negative argument.
        if (horizontal >= radius) return null;

        // Open passage above the surface along the entrance strip.
        if (Math.abs(x) <= 5 && z >= 45 && z <= 61 && y > 180 && y <= 200) return Blocks.AIR.defaultBlockState();

        // Boss arena blocks take priority over the planet body.
        BlockState arena = BossArenaBuild.block(x, y, z);
        if (arena != null) return arena;

        int surface = surface(x, z);
        double bottom = 100.0 - Math.sqrt(radius * radius - horizontal * horizontal);
        if (y > surface) return exteriorFeature(x, y, z, surface, horizontal);
        // Below the sphere bottom is empty, and inside radius - 3 everything from 4 blocks above
        // the bottom to 4 below the surface is hollow, leaving a floor, roof and outer wall about
        // four blocks thick.
        if (y < bottom || (y > bottom + 4.0 && y < surface - 4 && horizontal < radius - 3)) return null;
        if (y == surface && horizontal > 45.0 && Math.abs(Math.sin(x * 0.11 + Math.cos(z * 0.09) * 2.0)) < 0.075) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
        long hash = FinaleBuild.hash(x, y, z);
        // The hash picks materials per position: 1 in 32 blocks is obsidian, the lowest two layers
        // get amethyst when the low 7 bits are below 3 (3 in 128), and of the rest about 1 in 8 is
        // basalt, with blackstone otherwise.
        if ((hash & 31L) == 0L) return Blocks.OBSIDIAN.defaultBlockState();
        if (y <= bottom + 2.0 && (hash & 127L) < 3L) return Blocks.AMETHYST_BLOCK.defaultBlockState();
        return (hash & 7L) == 0L ? Blocks.BASALT.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
    }

    private BlockState exteriorFeature(int x, int y, int z, int surface, double horizontal) {
        // Hashing x/3 and z/3 gives one seed per three-block cell, and the floorMod checks keep
        // one column per cell; about 1 in 64 cells beyond 48 blocks get a pillar 4 to 11 blocks
        // above the surface, depending on horizontal % 8.
        long seed = FinaleBuild.hash(x / 3, 0, z / 3);
        if (horizontal > 48.0 && (seed & 63L) == 0L && Math.floorMod(x, 3) == 1 && Math.floorMod(z, 3) == 1 && y <= surface + 4 + (int) (horizontal % 8.0)) {
            // Every fourth y level is crying obsidian and the rest amethyst, which gives the
            // pillar its bands.
            return y % 4 == 0 ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : Blocks.AMETHYST_BLOCK.defaultBlockState();
        }
        // Sparse cracked-brick walls in the outer ring.
        if (horizontal > 51.0 && horizontal < 78.0 && Math.floorMod(x, 29) < 2 && Math.floorMod(z, 23) < 12 && y <= surface + 4 + (int) (FinaleBuild.hash(x, 0, z) & 3L)) {
            // Walls are two blocks thick in x every 29 blocks, run 12 of every 23 blocks in z, and
            // rise 4 to 7 blocks above the surface by a per-column hash.
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        return null;
    }
}
