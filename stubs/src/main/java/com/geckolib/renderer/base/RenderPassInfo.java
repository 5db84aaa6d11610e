// Stand-in for GeckoLib 5: the render state and pose of one render pass.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;

public record RenderPassInfo<R extends GeoRenderState>(R renderState, PoseStack poseStack) {
	public <D> D getGeckolibData(DataTicket<D> ticket) { return renderState.getGeckolibData(ticket); }
}
