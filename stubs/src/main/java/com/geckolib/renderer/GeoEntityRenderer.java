// Stand-in for GeckoLib 5: entity renderer driven by a GeoModel (state extraction only, nothing drawn).
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState> extends EntityRenderer<T, R> {
	protected final GeoModel<T> model;
	protected float scaleWidth = 1.0F;
	protected float scaleHeight = 1.0F;

	public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
		super(context);
		this.model = model;
	}

	public GeoEntityRenderer<T, R> withScale(float scale) { return withScale(scale, scale); }

	/**
	 * The scales are only stored here; GeckoLib applies them to the pose when it renders.
	 */
	public GeoEntityRenderer<T, R> withScale(float scaleWidth, float scaleHeight) {
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		return this;
	}


	@SuppressWarnings("unchecked")
	@Override
	public R createRenderState() { return (R) new LivingEntityRenderState(); }

	@Override
	public void extractRenderState(T entity, R state, float partialTick) {
		super.extractRenderState(entity, state, partialTick);
		addRenderData(entity, null, state, partialTick);
	}

	public void addRenderData(T animatable, Void relatedObject, R renderState, float partialTick) {
	}

	/**
	 * Never called in this stub; GeckoLib calls it during rendering so that subclasses can change
	 * the bone snapshots.
	 */
	public void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
	}
}
