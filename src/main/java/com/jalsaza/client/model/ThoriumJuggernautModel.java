/*
 * Gives GeckoLib fixed resource ids for the thorium juggernaut. All three are static and built
 * once, and the getters never look at the render state or entity they receive.
 */
package com.jalsaza.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.entity.ThoriumJuggernautEntity;

import net.minecraft.resources.Identifier;

public final class ThoriumJuggernautModel extends GeoModel<ThoriumJuggernautEntity> {
	/**
	 * Model and animation use the same id; the texture id alone names a path under textures/entity
	 * with the .png extension.
	 */
	private static final Identifier MODEL = ThoriumSMP.id("entity/thorium_juggernaut");
	private static final Identifier TEXTURE = ThoriumSMP.id("textures/entity/thorium_juggernaut.png");
	private static final Identifier ANIMATION = ThoriumSMP.id("entity/thorium_juggernaut");

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return MODEL;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return TEXTURE;
	}

	@Override
	public Identifier getAnimationResource(ThoriumJuggernautEntity animatable) {
		return ANIMATION;
	}
}
