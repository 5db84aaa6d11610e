// Stand-in for the host (Minecraft 26.2): a set of enabled feature flags.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
	public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }
}
