/*
 * Points the GeckoLib renderer for the boss at its geometry, texture and animation resources, each
 * a fixed id in the mod's namespace whatever the render state or entity.
 */
package com.jalsaza.client.model;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.finale.boss.ThoriumKingEntity;

import net.minecraft.resources.Identifier;

public final class ThoriumKingModel extends GeoModel<ThoriumKingEntity> {
    @Override
    public Identifier getModelResource(GeoRenderState state) {
        return ThoriumSMP.id("entity/thorium_king");
    }

    @Override
    public Identifier getTextureResource(GeoRenderState state) {
        return ThoriumSMP.id("textures/entity/thorium_king.png");
    }

    /**
     * Animations are looked up under the same id as the model geometry.
     */
    @Override
    public Identifier getAnimationResource(ThoriumKingEntity animatable) {
        return ThoriumSMP.id("entity/thorium_king");
    }
}
