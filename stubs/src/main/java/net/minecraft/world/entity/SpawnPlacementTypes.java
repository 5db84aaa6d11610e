// Stand-in for the host (Minecraft 26.2): where natural spawns may be placed.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
	SpawnPlacementType NO_RESTRICTIONS = SpawnPlacementType.named("no_restrictions");
	SpawnPlacementType IN_WATER = SpawnPlacementType.named("in_water");
	SpawnPlacementType IN_LAVA = SpawnPlacementType.named("in_lava");
	SpawnPlacementType ON_GROUND = SpawnPlacementType.named("on_ground");
}
