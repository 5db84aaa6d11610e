// Stand-in for the host (Minecraft 26.2): render state of a living entity.
package net.minecraft.client.renderer.entity.state;


public class LivingEntityRenderState extends EntityRenderState {
	public float bodyRot, yRot, xRot;
	public float walkAnimationPos, walkAnimationSpeed;
	public float scale = 1.0F, ageScale = 1.0F;
	public boolean isUpsideDown, isFullyFrozen, isBaby, isInWater, hasRedOverlay, isInvisibleToPlayer;
}
