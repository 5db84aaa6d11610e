/*
 * Builds GeckoLib resource ids for a vault-door block entity from a base name given at
 * construction, so separate instances can point at different asset sets. Each instance's ids are
 * fixed and ignore the render state or entity passed to the getters.
 */
package com.jalsaza.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.block.ThoriumVaultDoorBlockEntity;

import net.minecraft.resources.Identifier;

public final class ThoriumVaultDoorModel extends GeoModel<ThoriumVaultDoorBlockEntity> {
	private final Identifier model;
	private final Identifier texture;
	private final Identifier animation;

	/**
	 * For a base name b, model and animation both become block/b and the texture becomes
	 * textures/block/b.png, each passed through ThoriumSMP.id.
	 */
	public ThoriumVaultDoorModel(String baseName) {
		this.model = ThoriumSMP.id("block/" + baseName);
		this.texture = ThoriumSMP.id("textures/block/" + baseName + ".png");
		this.animation = ThoriumSMP.id("block/" + baseName);
	}

	@Override
	public Identifier getModelResource(GeoRenderState renderState) {
		return this.model;
	}

	@Override
	public Identifier getTextureResource(GeoRenderState renderState) {
		return this.texture;
	}

	@Override
	public Identifier getAnimationResource(ThoriumVaultDoorBlockEntity animatable) {
		return this.animation;
	}
}
