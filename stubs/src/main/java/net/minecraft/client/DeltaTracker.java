// Stand-in for the host (Minecraft 26.2): frame timing (partial ticks).
package net.minecraft.client;

public interface DeltaTracker {
	DeltaTracker ZERO = partial -> 0.0F;
	DeltaTracker ONE = partial -> 1.0F;

	float getGameTimeDeltaPartialTick(boolean runsNormally);

	default float getGameTimeDeltaTicks() { return 1.0F; }
}
