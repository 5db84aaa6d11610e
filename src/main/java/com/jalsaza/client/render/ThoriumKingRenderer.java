/*
 * Draws the boss through GeckoLib at six times model scale, posing its bones from the entity's own
 * pose data. addRenderData stores the frame's bone transforms in the render state under POSE and
 * then refreshes the entity's body parts. adjustModelBonesForRender reads the transforms back and
 * writes them onto the matching bones.
 */
package com.jalsaza.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.jalsaza.client.model.ThoriumKingModel;
import com.jalsaza.finale.boss.KingPose;
import com.jalsaza.finale.boss.ThoriumKingEntity;

import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ThoriumKingRenderer extends GeoEntityRenderer<ThoriumKingEntity, LivingEntityRenderState> {
    private record Pose(Map<String, KingPose.Transform> bones) {}

    private static final DataTicket<Pose> POSE = DataTicket.create("thorium_king_pose", Pose.class);

    public ThoriumKingRenderer(EntityRendererProvider.Context context) {
        super(context, new ThoriumKingModel());
        withScale(KingPose.SCALE);
    }

    @Override
    protected AABB getBoundingBoxForCulling(ThoriumKingEntity entity) {
        AABB box = entity.getBoundingBox();
        // The culling box is the union of the hitbox and every body part's bounds at partial tick
        // 0, so it follows the current pose.
        for (AABB part : KingPose.bounds(entity.pose(0.0F), entity.position(), entity.yBodyRot).values()) {
            box = box.minmax(part);
        }
        return box;
    }

    @Override
    public void addRenderData(ThoriumKingEntity entity, Void renderData, LivingEntityRenderState state, float partialTick) {
        super.addRenderData(entity, renderData, state, partialTick);
        state.addGeckolibData(POSE, new Pose(entity.pose(partialTick)));
        entity.updateBodyParts(partialTick);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<LivingEntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(renderPassInfo, snapshots);
        // Names with no matching bone are skipped. Rotations arrive in degrees and become radians
        // with x and y negated and z kept, while positions are copied unchanged.
        renderPassInfo.getGeckolibData(POSE).bones.forEach((name, transform) -> snapshots.ifPresent(name, bone -> {
            Vec3 r = transform.rotation();
            Vec3 p = transform.position();
            bone.setRotation((float) Math.toRadians(-r.x), (float) Math.toRadians(-r.y), (float) Math.toRadians(r.z));
            bone.setTranslation((float) p.x, (float) p.y, (float) p.z);
        }));
    }
}
