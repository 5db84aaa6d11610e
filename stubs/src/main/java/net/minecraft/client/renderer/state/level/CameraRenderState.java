// Stand-in for the host (Minecraft 26.2): per-frame camera state (position, orientation, view matrix).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
	public Vec3 pos = Vec3.ZERO;
	public Quaternionf orientation = new Quaternionf();
	public Matrix4f viewRotationMatrix = new Matrix4f();
}
