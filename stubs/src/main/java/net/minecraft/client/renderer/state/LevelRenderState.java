// Stand-in for the host (Minecraft 26.2): per-frame level render state.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.CameraRenderState;

public class LevelRenderState {
	public final CameraRenderState cameraRenderState = new CameraRenderState();
}
