/*
 * Draws translucent force-field walls around land claims that the server sends to the client. A
 * network receiver replaces the claim list on the client thread, a disconnect handler empties it,
 * and a level-render hook walks the list each frame. For each claim in the current dimension, the
 * hook emits four vertical walls that span the level's full height and are cut into 16-block
 * textured tiles. initialize must run once before any borders can appear.
 */
package com.jalsaza.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.network.payload.ClaimBordersS2CPayload;
import com.jalsaza.team.TeamColor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class ClaimBorderRenderer {
	/**
	 * Packed light with 15 in both the block and sky halves, so walls render at full brightness
	 * regardless of world lighting.
	 */
	private static final int FULL_BRIGHT = 0xF000F0;
	/**
	 * Each wall is cut into tiles at most this many blocks wide and tall, and each tile maps the
	 * whole texture once.
	 */
	private static final int TILE_SIZE = 16;
	/**
	 * Caches one render type per resolved color id; it is read and filled only from render.
	 */
	private static final Map<String, RenderType> RENDER_TYPES = new HashMap<>();
	/**
	 * Always replaced as a whole and never changed in place; volatile makes each new list visible
	 * to the render hook.
	 */
	private static volatile List<ClaimBordersS2CPayload.ClaimBorderView> claims = List.of();

	private ClaimBorderRenderer() {
	}

	public static void initialize() {
		// The payload handler hands the swap to execute, so the list is replaced on the client
		// thread.
		ClientPlayNetworking.registerGlobalReceiver(ClaimBordersS2CPayload.TYPE, (payload, context) ->
			context.client().execute(() -> claims = payload.claims()));
		// Clearing on disconnect stops borders from one server from showing after joining another.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> claims = List.of());
		LevelRenderEvents.COLLECT_SUBMITS.register(ClaimBorderRenderer::render);
	}

	private static void render(LevelRenderContext context) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || claims.isEmpty()) {
			return;
		}

		String currentDimension = client.level.dimension().identifier().toString();
		Vec3 camera = context.levelState().cameraRenderState.pos;
		int bottom = client.level.getMinY();
		int top = client.level.getMaxY();
		for (ClaimBordersS2CPayload.ClaimBorderView claim : claims) {
			// Claims in other dimensions are skipped, as are claims with zero or negative width on
			// either axis, which would emit no tiles.
			if (!claim.dimension().equals(currentDimension) || claim.maxX() <= claim.minX() || claim.maxZ() <= claim.minZ()) {
				continue;
			}

			PoseStack poseStack = context.poseStack();
			poseStack.pushPose();
			// Vertices are given in world coordinates, so the pose is shifted by the negated
			// camera position. The push/pop pair keeps this shift from leaking into later draws.
			poseStack.translate(-camera.x, -camera.y, -camera.z);
			// Active claims draw more opaque (150 of 255) than inactive ones (65).
			int alpha = claim.active() ? 150 : 65;
			context.submitNodeCollector().submitCustomGeometry(
				poseStack,
				renderType(claim.color()),
				(pose, consumer) -> drawBox(
					consumer,
					pose,
					claim.minX(),
					claim.minZ(),
					claim.maxX(),
					claim.maxZ(),
					bottom,
					top,
					alpha
				)
			);
			poseStack.popPose();
		}
	}

	private static RenderType renderType(String colorId) {
		// An unrecognized color id falls back to gray. The cache is keyed by the resolved id, so
		// unknown ids reuse the gray entry instead of adding new ones.
		String safeColor = TeamColor.fromId(colorId).orElse(TeamColor.GRAY).id();
		return RENDER_TYPES.computeIfAbsent(safeColor, color -> {
			Identifier texture = ThoriumSMP.id("textures/misc/claim_forcefield_" + color + ".png");
			return RenderTypes.entityTranslucent(texture, false);
		});
	}

	private static void drawBox(
		VertexConsumer consumer,
		PoseStack.Pose pose,
		int minX,
		int minZ,
		int maxX,
		int maxZ,
		int bottom,
		int top,
		int alpha
	) {
		// Rows run from bottom up to top, and the last row is clipped. For example, bottom -64 and
		// top 320 give 24 rows of 16.
		for (int y = bottom; y < top; y += TILE_SIZE) {
			float yEnd = Math.min(y + TILE_SIZE, top);

			for (int x = minX; x < maxX; x += TILE_SIZE) {
				float xEnd = Math.min(x + TILE_SIZE, maxX);
				// The north wall sits at minZ and the south wall at maxZ. The south wall swaps the
				// start and end x so its winding matches its +Z normal.
				quad(consumer, pose, x, y, minZ, xEnd, yEnd, minZ, 0.0F, 0.0F, -1.0F, alpha);
				// A clipped tile still gets the full 0..1 UV range. With minX 0 and maxX 40, for
				// instance, the last tile spans 32..40 and its texture is squeezed into 8 blocks.
				quad(consumer, pose, xEnd, y, maxZ, x, yEnd, maxZ, 0.0F, 0.0F, 1.0F, alpha);
			}

			for (int z = minZ; z < maxZ; z += TILE_SIZE) {
				float zEnd = Math.min(z + TILE_SIZE, maxZ);
				// The west and east walls mirror the north/south pair: z runs backward on the minX
				// wall and forward on the maxX wall, to match their normals.
				quad(consumer, pose, minX, y, zEnd, minX, yEnd, z, -1.0F, 0.0F, 0.0F, alpha);
				quad(consumer, pose, maxX, y, z, maxX, yEnd, zEnd, 1.0F, 0.0F, 0.0F, alpha);
			}
		}
	}

	private static void quad(
		VertexConsumer consumer,
		PoseStack.Pose pose,
		float x1,
		float y1,
		float z1,
		float x2,
		float y2,
		float z2,
		float normalX,
		float normalY,
		float normalZ,
		int alpha
	) {
		// Corners go bottom-start, bottom-end, top-end, top-start. v is 1 at the bottom and 0 at
		// the top, so the texture stands upright.
		vertex(consumer, pose, x1, y1, z1, 0.0F, 1.0F, normalX, normalY, normalZ, alpha);
		vertex(consumer, pose, x2, y1, z2, 1.0F, 1.0F, normalX, normalY, normalZ, alpha);
		vertex(consumer, pose, x2, y2, z2, 1.0F, 0.0F, normalX, normalY, normalZ, alpha);
		vertex(consumer, pose, x1, y2, z1, 0.0F, 0.0F, normalX, normalY, normalZ, alpha);
	}

	private static void vertex(
		VertexConsumer consumer,
		PoseStack.Pose pose,
		float x,
		float y,
		float z,
		float u,
		float v,
		float normalX,
		float normalY,
		float normalZ,
		int alpha
	) {
		// A white tint leaves the texture's colors unchanged and applies only the alpha. The
		// normal is also transformed by the pose.
		consumer.addVertex(pose, x, y, z)
			.setColor(255, 255, 255, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(FULL_BRIGHT)
			.setNormal(pose, normalX, normalY, normalZ);
	}
}
