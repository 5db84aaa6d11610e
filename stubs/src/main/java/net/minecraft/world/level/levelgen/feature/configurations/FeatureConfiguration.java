// Stand-in for the host (Minecraft 26.2): marker for feature configurations.
package net.minecraft.world.level.levelgen.feature.configurations;

public interface FeatureConfiguration {
}
