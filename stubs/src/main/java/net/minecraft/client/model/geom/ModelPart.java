// Stand-in for the host (Minecraft 26.2): a baked model part (pose, visibility, children).
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
	public float x, y, z, xRot, yRot, zRot, xScale = 1.0F, yScale = 1.0F, zScale = 1.0F;
	public boolean visible = true, skipDraw;
	/**
	 * Only the cube count is kept here; Minecraft's ModelPart keeps the baked cubes themselves to
	 * render them.
	 */
	private final int cubes;
	private final Map<String, ModelPart> children;
	private PartPose initialPose = PartPose.ZERO;

	public ModelPart(int cubes, Map<String, ModelPart> children) {
		this.cubes = cubes;
		this.children = new LinkedHashMap<>(children);
	}

	public boolean hasChild(String name) { return children.containsKey(name); }
	public ModelPart getChild(String name) {
		ModelPart child = children.get(name);
		if (child == null) throw new NoSuchElementException("Can't find part " + name);
		return child;
	}
	public ModelPart getChildOrEmpty(String name) { return children.getOrDefault(name, new ModelPart(0, Map.of())); }
	public void setInitialPose(PartPose pose) { initialPose = pose; }
	public void loadPose(PartPose pose) {
		x = pose.x(); y = pose.y(); z = pose.z();
		xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
		xScale = pose.xScale(); yScale = pose.yScale(); zScale = pose.zScale();
	}
	public void resetPose() {
		loadPose(initialPose);
		for (ModelPart child : children.values()) child.resetPose();
	}
}
