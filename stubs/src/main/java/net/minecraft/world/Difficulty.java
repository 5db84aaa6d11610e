// Stand-in for the host (Minecraft 26.2): world difficulty.
package net.minecraft.world;


public enum Difficulty {
	PEACEFUL, EASY, NORMAL, HARD;

}
