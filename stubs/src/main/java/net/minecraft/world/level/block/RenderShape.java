// Stand-in for the host (Minecraft 26.2): how a block is rendered.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
