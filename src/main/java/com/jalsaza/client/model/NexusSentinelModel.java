/*
 * Gives GeckoLib fixed resource ids for the nexus sentinel. The ids are built once in static
 * fields and returned unchanged, whatever render state or entity is passed in.
 */
package com.jalsaza.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.entity.NexusSentinelEntity;

import net.minecraft.resources.Identifier;

public final class NexusSentinelModel extends GeoModel<NexusSentinelEntity> {
	/**
	 * Model and animation use the same id string; only the texture id carries the textures/ folder
	 * and the .png extension.
	 */
	private static final Identifier MODEL = ThoriumSMP.id("entity/nexus_sentinel");
	private static final Identifier TEXTURE = ThoriumSMP.id("textures/entity/nexus_sentinel.png");
	private static final Identifier ANIMATION = ThoriumSMP.id("entity/nexus_sentinel");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return MODEL;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return TEXTURE;
	}

	@Override
	public Identifier getAnimationResource(NexusSentinelEntity animatable) {
		return ANIMATION;
	}
}
