// Stand-in for the host (Fabric API): what level render listeners receive (never driven: no rendering).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;

public interface LevelRenderContext {
	LevelRenderState levelState();

	PoseStack poseStack();

	SubmitNodeCollector submitNodeCollector();
}
