// Stand-in for the host (Minecraft 26.2): vault block state values.
package net.minecraft.world.level.block.entity.vault;

public enum VaultState { INACTIVE, ACTIVE, UNLOCKING, EJECTING }
