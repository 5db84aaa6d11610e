/*
 * Shapes a cruiser as an elliptic hull clipped to z -65..57, plus two engine tubes and swept wings
 * that are tested first because they lie outside that hull. Interior fittings are then matched in
 * order, and every remaining interior position returns air rather than null, so that space is
 * claimed as empty instead of being left alone.
 */
package com.jalsaza.finale.build;

import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class SpaceshipBuild implements FinaleBuild {
    public String name() { return "Finale observation cruiser"; }
    public int minX() { return -33; }
    public int maxX() { return 33; }
    public int minZ() { return -69; }
    public int maxZ() { return 67; }
    public int minY() { return -6; }
    public int maxY() { return 25; }

    public BlockState block(int x,int y,int z){
        // The half-width is 24, narrowing by 0.6 per block forward of z -45 down to 7 and by 0.5
        // per block aft of 49 down to 12: z -60 gives 15.
        int ax=Math.abs(x); double halfWidth=z<-45?Math.max(7,24+(z+45)*.6):z>49?Math.max(12,24-(z-49)*.5):24;
        // The vertical semi-axis is 14 (196 = 14²), centred at y 9, so the hull spans y -5 to 23.
        double body=(x*x)/(halfWidth*halfWidth)+((y-9)*(y-9))/196.0;
        // The engines are radius-6 tubes at x ±17, y 9, with walls from 4.2 to 6, a lantern disc
        // at z 66, glass at z 67 and air elsewhere inside.
        if(z>=56&&z<=67){double e=Math.min(Math.hypot(x-17,y-9),Math.hypot(x+17,y-9)); if(e<6)return e>4.2?(z%3==0?Blocks.POLISHED_BASALT.defaultBlockState():Blocks.DEEPSLATE_TILES.defaultBlockState()):z==66?Blocks.SEA_LANTERN.defaultBlockState():z==67?Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE).defaultBlockState():Blocks.AIR.defaultBlockState();}
        // Wings start at z 8+(ax-20), so they sweep back as they reach outward: ax 33 starts at z
        // 21.
        if(ax>20&&ax<=33&&z>=8+(ax-20)&&z<=43&&y>=-1&&y<=1) return y==1&&(z%9==0||ax==33)?Blocks.SEA_LANTERN.defaultBlockState():Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        if(body>1||z<-65||z>57) return null;
        boolean shell=body>.82||z==-65||z==57;
        // Windows skip every twelfth z frame; z%12 is also zero for negative multiples such as
        // -48.
        if(shell){ if(y>=2&&y<=16&&(z<-48||(ax>19&&z<12))&&z%12!=0) return Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_BLUE).defaultBlockState(); return y%7==0||z%12==0?Blocks.SMOOTH_QUARTZ.defaultBlockState():y==22||y==-4?Blocks.POLISHED_DEEPSLATE.defaultBlockState():Blocks.DEEPSLATE_TILES.defaultBlockState();}
        if(y==0) return ax==3||z%12==0&&ax>18? Blocks.SEA_LANTERN.defaultBlockState():(ax<3||(x+z)%9==0?Blocks.SMOOTH_QUARTZ.defaultBlockState():Blocks.POLISHED_DEEPSLATE.defaultBlockState());
        // floorMod keeps the seat rows every 7 blocks even for negative z: -24 gives 4, which is a
        // row.
        if(y==1&&z>=-24&&z<=18&&Math.floorMod(z,7)==4&&(ax==7||ax==12||ax==17)) return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING,Direction.SOUTH);
        if(z>=27&&z<=41&&ax<17&&y>=1&&y<=2) return y==2?Blocks.SMOOTH_QUARTZ.defaultBlockState():Blocks.POLISHED_DEEPSLATE.defaultBlockState();
        if(ax<=2&&z==26&&y==1) return Blocks.QUARTZ_STAIRS.defaultBlockState().setValue(StairBlock.FACING,Direction.SOUTH);
        if(x==-8&&z==30&&y==3) return Blocks.LECTERN.defaultBlockState(); if(ax<=2&&z>=35&&z<=37&&y==3) return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        if(ax<=2&&z==38&&y>=3&&y<=6) return y==6?Blocks.GOLD_BLOCK.defaultBlockState():Blocks.CRYING_OBSIDIAN.defaultBlockState(); if(ax==3&&z>=35&&z<=38&&y==4) return Blocks.GOLD_BLOCK.defaultBlockState();
        if(y==19&&ax<15&&z%12==0) return Blocks.SMOOTH_QUARTZ.defaultBlockState(); if(y==18&&ax%8==0&&z%12==0) return Blocks.SEA_LANTERN.defaultBlockState();
        if(ax>=19&&y>=1&&y<=5&&z>13) return (y+z)%5==0?Blocks.SEA_LANTERN.defaultBlockState():Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        if(z<=-42&&z>=-47&&ax>=8&&ax<=14&&y==1) return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState().setValue(StairBlock.FACING,Direction.NORTH);
        return Blocks.AIR.defaultBlockState();
    }
}
