// Stand-in for the host (Minecraft 26.2): result of a ray trace.
package net.minecraft.world.phys;

public abstract class HitResult {
	protected final Vec3 location;

	protected HitResult(Vec3 location) { this.location = location; }
	public Vec3 getLocation() { return location; }
}
