// Stand-in for the host (Minecraft 26.2): the camera; it only fills a render state (no rendering).
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;

public class Camera {
	public void extractRenderState(CameraRenderState state, float partialTick) {
	}
}
