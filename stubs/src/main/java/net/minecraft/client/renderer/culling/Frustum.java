// Stand-in for the host (Minecraft 26.2): view frustum; everything is visible.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
	public boolean isVisible(AABB box) { return true; }
}
