// Stand-in for the host (Minecraft 26.2): whether a mob effect helps or harms.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
