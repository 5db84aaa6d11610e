/*
 * Renders stadium NPCs with the vanilla villager model and texture, with the nose removed from
 * both the body model and the profession layer's model. extractRenderState overrides some villager
 * and animation fields after the base extraction, and name tags are turned off.
 */
package com.jalsaza.client.render;

import com.jalsaza.entity.StadiumNpcEntity;

import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

public final class StadiumCrowdRenderer
        extends LivingEntityRenderer<StadiumNpcEntity, VillagerRenderState, VillagerModel> {
    public StadiumCrowdRenderer(EntityRendererProvider.Context context) {
        // The body model keeps the hat, and 0.35 is the shadow radius.
        super(context, noNose(false), 0.35F);
        // The profession layer draws with its own hatless, nose-free model over the same render
        // state.
        this.addLayer(new VillagerProfessionLayer(
                this, context.getResourceManager(), "villager", noNose(true), noNose(true)));
    }

    // Villager model (optionally without the hat) with the nose removed.
    public static VillagerModel noNose(boolean noHat) {
        var mesh = noHat ? VillagerModel.createNoHatModel() : VillagerModel.createBodyModel();
        // The nose is cleared from the mesh definition before baking, so the baked model never
        // contains it. The model is baked against a 64×64 texture.
        mesh.getRoot().getChild("head").clearChild("nose");
        return new VillagerModel(LayerDefinition.create(mesh, 64, 64).bakeRoot());
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    @Override
    public Identifier getTextureLocation(VillagerRenderState state) {
        // Every crowd NPC uses the vanilla villager texture, whatever the entity.
        return Identifier.withDefaultNamespace("textures/entity/villager/villager.png");
    }

    @Override
    protected boolean shouldShowName(StadiumNpcEntity entity, double distanceToCameraSq) {
        return false;
    }

    // Invisible NPCs are never drawn.
    @Override
    public boolean shouldRender(StadiumNpcEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        return !entity.isInvisible() && super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    // Default villager data, no walking animation and never unhappy.
    @Override
    public void extractRenderState(StadiumNpcEntity entity, VillagerRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The profession layer reads villagerData, so every crowd NPC gets the same default data.
        state.villagerData = Villager.createDefaultVillagerData();
        state.walkAnimationSpeed = 0.0F;
        state.isUnhappy = false;
    }
}
