// Stand-in for the host (Minecraft 26.2): cloud rendering (no-op).
package net.minecraft.client.renderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer {
	public void render(int color, CloudStatus status, float cloudHeight, int viewDistance, Vec3 cameraPosition, long ticks, float tickDelta) {
	}
}
