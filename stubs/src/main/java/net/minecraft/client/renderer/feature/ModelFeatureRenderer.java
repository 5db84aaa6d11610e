// Stand-in for the host (Minecraft 26.2): model feature rendering (only the crumbling overlay type is used).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelFeatureRenderer {
	public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
	}
}
