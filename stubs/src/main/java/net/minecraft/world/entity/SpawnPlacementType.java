// Stand-in for the host (Minecraft 26.2): a kind of spawn placement (named value only).
package net.minecraft.world.entity;

public interface SpawnPlacementType {
	String name();
	static SpawnPlacementType named(String name) { return () -> name; }
}
