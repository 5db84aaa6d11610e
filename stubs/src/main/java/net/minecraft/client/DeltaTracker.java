// Stand-in for the host (Minecraft 26.2): frame timing (partial ticks).
package net.minecraft.client;

public interface DeltaTracker {
}
