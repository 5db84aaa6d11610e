/*
 * Maps a local position to a block of a round arena, or null where nothing is defined; floor,
 * dais, pillars and outer wall are tested in that order, and the first match wins.
 */
package com.jalsaza.finale.build;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BossArenaBuild {
    private BossArenaBuild() {}
    public static BlockState block(int x,int y,int z){
        double r=Math.hypot(x,z);
        if(r<44&&y>=177&&y<=180){
            if(y<180) return Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            if(Math.abs(r-39)<.7||Math.abs(r-15)<.6||(Math.abs(x)<1||Math.abs(z)<1)&&r>10) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
            return (FinaleBuild.hash(x,y,z)&15L)==0 ? Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState():Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        }
        // The dais top falls with radius through integer division: r 0 reaches 183, while r 7.5
        // gives (int)7/3 = 2, so only y 181.
        if(r<8&&y>180&&y<=183-(int)r/3) return Math.abs(x)==Math.abs(z)? Blocks.CRYING_OBSIDIAN.defaultBlockState():Blocks.OBSIDIAN.defaultBlockState();
        if(x==0&&z==0&&y==184) return Blocks.AIR.defaultBlockState();
        // Pillar i stands at angle (i+0.5)/8 of a turn on radius 39; the Chebyshev distance d
        // makes it a 5 by 5 square that is 16, 19 or 22 tall by i%3.
        for(int i=0;i<8;i++){double a=Math.TAU*(i+.5)/8;int px=(int)Math.round(Math.cos(a)*39),pz=(int)Math.round(Math.sin(a)*39);int d=Math.max(Math.abs(x-px),Math.abs(z-pz));int h=16+(i%3)*3;if(d<=2&&y>180&&y<=180+h) return y==180+h||d==2&&y%5==0?Blocks.CRYING_OBSIDIAN.defaultBlockState():Blocks.OBSIDIAN.defaultBlockState();if(d==3&&y==181) return Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState();}
        // Positions where |x| or |z| is at most 6 are excluded, which leaves four gaps in the wall
        // on the axes.
        if(r>43&&r<46&&y>180&&y<185&&Math.abs(x)>6&&Math.abs(z)>6) return y==184?Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState():Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        return null;
    }
}
