// Stand-in for the host (Minecraft 26.2): a stack of pose/normal matrices (real JOML math).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
	private final Deque<Pose> stack = new ArrayDeque<>();

	public PoseStack() {
		stack.push(new Pose(new Matrix4f(), new Matrix3f()));
	}

	public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
	public void translate(float x, float y, float z) { stack.peek().pose.translate(x, y, z); }
	public void scale(float x, float y, float z) {
		Pose pose = stack.peek();
		pose.pose.scale(x, y, z);
		// Equal factors also rescale the normal here, so scale 2 halves it; vanilla leaves the
		// normal unchanged when all factors are equal and positive.
		if (x != 0 && y != 0 && z != 0) pose.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
	}
	public void mulPose(Quaternionf rotation) {
		Pose pose = stack.peek();
		pose.pose.rotate(rotation);
		pose.normal.rotate(rotation);
	}
	public void pushPose() {
		Pose top = stack.peek();
		stack.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
	}
	public void popPose() {
		if (stack.size() <= 1) throw new IllegalStateException("Pose stack underflow");
		stack.pop();
	}

	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;

		public Pose(Matrix4f pose, Matrix3f normal) {
			this.pose = pose;
			this.normal = normal;
		}

		public Matrix4f pose() { return pose; }
		public Matrix3f normal() { return normal; }
	}
}
