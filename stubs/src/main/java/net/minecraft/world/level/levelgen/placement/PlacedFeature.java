// Stand-in for the host (Minecraft 26.2): a feature with placement rules (data only, not driven).
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
