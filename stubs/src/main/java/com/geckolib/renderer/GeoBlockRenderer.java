// Stand-in for GeckoLib 5: block entity renderer driven by a GeoModel (state extraction only, nothing drawn).
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState> implements BlockEntityRenderer<T, R> {
	protected final BlockEntityRendererProvider.Context context;
	/**
	 * The model is never read here; GeckoLib loads the geometry, texture and animations through it
	 * to render.
	 */
	protected final GeoModel<T> model;

	public GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
		this.context = context;
		this.model = model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public R createRenderState() { return (R) new BlockEntityRenderState(); }

	@Override
	public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
