/*
 * Tells GeckoLib where the frost warden's geometry, texture and animation live; each method
 * ignores its argument, so every entity gets the same ids. Model and animation share one id, while
 * the texture id is a full .png path.
 */
package com.jalsaza.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.entity.FrostWardenEntity;

import net.minecraft.resources.Identifier;

public final class FrostWardenModel extends GeoModel<FrostWardenEntity> {
	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return ThoriumSMP.id("entity/frost_warden");
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return ThoriumSMP.id("textures/entity/frost_warden.png");
	}

	@Override
	public Identifier getAnimationResource(FrostWardenEntity animatable) {
		return ThoriumSMP.id("entity/frost_warden");
	}
}
