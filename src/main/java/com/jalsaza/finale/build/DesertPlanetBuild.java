/*
 * Builds a hollow planet shell 3.5 blocks thick. Its surface radius is 63 plus a wave term, and a
 * crater and a winding gorge lower it on the z>0 side; the ±68 bounds cover the highest crest of
 * 66.1.
 */
package com.jalsaza.finale.build;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DesertPlanetBuild implements FinaleBuild {
    public String name() { return "Desert horizon planet"; }
    public int minX() { return -68; }
    public int maxX() { return 68; }
    public int minZ() { return -68; }
    public int maxZ() { return 68; }
    public int minY() { return -68; }
    public int maxY() { return 68; }
    public BlockState block(int x, int y, int z) {
        double r=Math.sqrt(x*x+y*y+z*z);
        double dune=Math.sin(x*.13+z*.04)*1.4+Math.cos(y*.12-x*.08)*1.7;
        double crater=Math.hypot(x-20,y-17); if(z>0&&crater<16) dune-=(1-crater/16)*7;
        double gorge=Math.abs(x+Math.sin(y*.08)*12-7); if(gorge<3&&z>0) dune-=6-gorge;
        double h=63+dune;
        if(r>h||r<h-3.5) return null;
        if(gorge<4&&z>0) return Blocks.DYED_TERRACOTTA.pick(DyeColor.BROWN).defaultBlockState();
        // Adding 70 keeps the operand positive for every y from -68 to 68, so the remainder gives
        // even stripes of 3 in every 12.
        if((y+70)%12<3) return Blocks.RED_SANDSTONE.defaultBlockState();
        long v=FinaleBuild.hash(x,y,z); if((v&31)==0) return Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE).defaultBlockState();
        // Three of the eight low-bit values pick smooth red sandstone.
        return (v&7)<3 ? Blocks.SMOOTH_RED_SANDSTONE.defaultBlockState():Blocks.SANDSTONE.defaultBlockState();
    }
}
