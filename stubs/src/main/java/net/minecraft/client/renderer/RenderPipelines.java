// Stand-in for the host (Minecraft 26.2): the named GUI/world pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
	public static final RenderPipeline GUI = new RenderPipeline("minecraft:pipeline/gui");
	public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("minecraft:pipeline/gui_textured");

	private RenderPipelines() {
	}
}
