// Stand-in for the host (Minecraft 26.2): the known feature flag sets.
package net.minecraft.world.flag;

public final class FeatureFlags {
	public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("vanilla");
	public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

	private FeatureFlags() {}
}
