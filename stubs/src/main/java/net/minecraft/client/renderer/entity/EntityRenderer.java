// Stand-in for the host (Minecraft 26.2): base entity renderer (extracts state; submitting draws nothing).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
	protected final EntityRendererProvider.Context context;
	private final Font font;
	protected float shadowRadius;

	protected EntityRenderer(EntityRendererProvider.Context context) {
		this.context = context;
		this.font = context.getFont();
	}

	public abstract S createRenderState();

	/**
	 * The game interpolates position by partialTick and fills many more fields; this stub copies
	 * the current position and ignores partialTick.
	 */
	public void extractRenderState(T entity, S state, float partialTick) {
		state.entityType = entity.getType();
		state.x = entity.getX();
		state.y = entity.getY();
		state.z = entity.getZ();
		state.isInvisible = entity.isInvisible();
		state.shadowRadius = shadowRadius;
	}

	public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
		return frustum.isVisible(getBoundingBoxForCulling(entity));
	}

	protected AABB getBoundingBoxForCulling(T entity) { return entity.getBoundingBox(); }

	protected boolean shouldShowName(T entity, double distanceToCameraSq) { return false; }

	public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
	}
}
