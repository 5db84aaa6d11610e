/*
 * Renders stadium NPCs as player avatars wearing the skin looked up from the entity's profile.
 * Wide and slim player models are both baked in the constructor. extractRenderState fills the
 * avatar state with the skin and every outer layer switched on. submit then swaps the active model
 * to match that skin before handing off to the base renderer.
 */
package com.jalsaza.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.jalsaza.entity.StadiumNpcEntity;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;

public final class StadiumPlayerNpcRenderer
        extends LivingEntityRenderer<StadiumNpcEntity, AvatarRenderState, PlayerModel> {
    private final PlayerModel wide;
    private final PlayerModel slim;
    private final PlayerSkinRenderCache skins;

    public StadiumPlayerNpcRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.35F);
        wide = this.model;
        slim = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        skins = context.getPlayerSkinRenderCache();
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin.body().texturePath();
    }

    @Override
    protected boolean shouldShowName(StadiumNpcEntity entity, double distanceToCameraSq) {
        // A name tag needs a visible custom name, a visible entity and a squared distance under
        // 4096, that is, within 64 blocks.
        return entity.isCustomNameVisible()
                && !entity.isInvisible()
                && distanceToCameraSq < 64.0D * 64.0D;
    }

    @Override
    public void extractRenderState(StadiumNpcEntity entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Fills the humanoid-specific fields of the avatar state through the renderer's item model
        // resolver.
        HumanoidMobRenderer.extractHumanoidRenderState(entity, state, partialTick, this.itemModelResolver);
        state.skin = this.skins.getOrDefault(entity.profile()).playerSkin();
        state.showRightSleeve = true;
        state.showLeftSleeve = true;
        state.showRightPants = true;
        state.showLeftPants = true;
        state.showJacket = true;
        state.showHat = true;
        // A zero walk animation speed means the walking motion is not animated.
        state.walkAnimationSpeed = 0.0F;
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector submitter, CameraRenderState camera) {
        // model is renderer-wide state, so it is reassigned on every submit from the state's skin.
        // SLIM picks the slim model, and every other type picks the wide one.
        this.model = state.skin.model() == PlayerModelType.SLIM ? this.slim : this.wide;
        super.submit(state, poseStack, submitter, camera);
    }
}
