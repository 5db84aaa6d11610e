// Stand-in for the host (Minecraft 26.2): source of an entity move.
package net.minecraft.world.entity;

public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
