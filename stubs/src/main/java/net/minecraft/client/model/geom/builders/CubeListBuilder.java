// Stand-in for the host (Minecraft 26.2): builder of a part's cubes (kept as plain data).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
	private final List<Cube> cubes = new ArrayList<>();
	private int xTexOffs, yTexOffs;
	private boolean mirror;

	public static CubeListBuilder create() { return new CubeListBuilder(); }

	public CubeListBuilder texOffs(int x, int y) { xTexOffs = x; yTexOffs = y; return this; }
	public CubeListBuilder mirror() { return mirror(true); }
	public CubeListBuilder mirror(boolean mirror) { this.mirror = mirror; return this; }
	public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation) {
		cubes.add(new Cube(x, y, z, width, height, depth, deformation, xTexOffs, yTexOffs, mirror));
		return this;
	}
	public List<Cube> getCubes() { return List.copyOf(cubes); }

	public record Cube(float x, float y, float z, float width, float height, float depth, CubeDeformation deformation, int texU, int texV, boolean mirror) {
	}
}
