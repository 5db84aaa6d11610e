/*
 * Describes a bowl-shaped platform of radius 23, a raised ring walkway with a purple glass rim,
 * and four obsidian posts on the axes, returning null everywhere else.
 */
package com.jalsaza.finale.build;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DuelArenaBuild implements FinaleBuild {
    public String name() { return "Final duel arena"; }
    public int minX() { return -34; }
    public int maxX() { return 34; }
    public int minZ() { return -34; }
    public int maxZ() { return 34; }
    public int minY() { return -15; }
    public int maxY() { return 20; }

    public BlockState block(int x, int y, int z) {
        double r=Math.hypot(x,z);
        // The platform deepens toward the centre: at r 0 the lower limit is -3-8.05, so y reaches
        // -11, which is inside minY -15.
        if(r<=23&&y<=0&&y>=-3-(23-r)*.35) return y==0&&(Math.abs(r-21)<.7||(Math.abs(x)<=1&&r>7))? Blocks.SEA_LANTERN.defaultBlockState():y==0?Blocks.POLISHED_DEEPSLATE.defaultBlockState():Blocks.OBSIDIAN.defaultBlockState();
        if(r>28&&r<33&&y>=3&&y<=4) return y==4&&Math.abs(r-30)<.5?Blocks.SEA_LANTERN.defaultBlockState():Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        if(r>32&&r<34&&y>4&&y<=6) return Blocks.STAINED_GLASS.pick(DyeColor.PURPLE).defaultBlockState();
        // y%5 is also zero for negative multiples of 5, so the crying obsidian bands continue
        // below 0.
        if(((Math.abs(x)==25&&Math.abs(z)<=1)||(Math.abs(z)==25&&Math.abs(x)<=1))&&y>=-4&&y<17) return y%5==0?Blocks.CRYING_OBSIDIAN.defaultBlockState():Blocks.OBSIDIAN.defaultBlockState();
        return null;
    }
}
