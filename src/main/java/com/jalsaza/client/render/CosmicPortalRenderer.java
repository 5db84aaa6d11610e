/*
 * Draws the portal as a flat disc of quads in the entity's local XZ plane, sized by the entity's
 * opening progress and animated by world time. extractRenderState copies the progress and a
 * seconds clock into State. submit derives the radius and queues two geometry passes that both
 * call draw: a translucent emissive base disc, then bright lightning-type layers. sector and line
 * reduce every shape to quad, which feeds four vertices to Mesh.
 */
package com.jalsaza.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.finale.CosmicPortalEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.AABB;

public final class CosmicPortalRenderer extends EntityRenderer<CosmicPortalEntity, CosmicPortalRenderer.State> {
    private static final RenderType SURFACE = RenderTypes.entityTranslucentEmissive(ThoriumSMP.id("textures/block/colored_voxel_white.png"));
    private static final double TAU = Math.PI * 2.0;

    /**
     * opening is the entity's progress at the frame's partial tick, and time is world time in
     * seconds at 20 ticks per second.
     */
    public static final class State extends EntityRenderState {
        float opening;
        float time;
    }

    public CosmicPortalRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CosmicPortalEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);

        state.opening = entity.getProgress(partialTick);
        state.time = (entity.level().getGameTime() + partialTick) / 20.0F;
    }

    @Override
    protected AABB getBoundingBoxForCulling(CosmicPortalEntity entity) {
        // Grows the culling box by 2 blocks on every side of the hitbox.
        return entity.getBoundingBox().inflate(2.0);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
        // Smoothstep ramp of the opening progress.
        float progress = state.opening;
        // For progress 0..1 the radius eases from 0.15 to 30.15. At progress 0.5 it is 0.15 + 30 ×
        // 0.25 × 2 = 15.15.
        double radius = 0.15D + 30.0F * progress * progress * (3.0F - 2.0F * progress);
        double time = state.time;

        // The same draw routine runs twice. The surface pass (glow false) fills the base disc, and
        // the glow pass, submitted at order 1 with the lightning type, adds every bright layer.
        collector.submitCustomGeometry(poseStack, SURFACE, (pose, consumer) ->
            draw(new Mesh(consumer, pose, false), radius, time, progress));
        collector.order(1).submitCustomGeometry(poseStack, RenderTypes.lightning(), (pose, consumer) ->
            draw(new Mesh(consumer, pose, true), radius, time, progress));
    }

    /**
     * Branches on mesh.glow: the surface pass draws only the banded disc and returns. The glow
     * pass draws the rest, each layer a little lower in y than the last so stacked quads never
     * share a plane.
     */
    private static void draw(Mesh mesh, double radius, double time, float progress) {
        if (!mesh.glow) {
            int bands = 8;
            for (int band = 0; band < bands; band++) {
                for (int i = 0; i < 96; i++) {
                    double a0 = TAU * i / 96;
                    double a1 = TAU * (i + 1) / 96;
                    double r0 = radius * band / bands;
                    double r1 = radius * (band + 1) / bands;
                    // The first factor spans 0..1 and the second 0.3..1, so noise stays in 0..1.
                    // That keeps red in 7..20, green in 3..11 and blue in 18..50, at alpha 250,
                    // over 8 rings × 96 segments.
                    double noise = (0.5D + 0.5D * Math.sin(a0 * 3.0 + time * 0.25D + band * 0.9D))
                        * (0.65D + 0.35D * Math.cos(a0 * 5.0 - time * 0.14D - band * 0.6D));
                    int red = 7 + (int) (noise * 13.0D);
                    int green = 3 + (int) (noise * 8.0D);
                    int blue = 18 + (int) (noise * 32.0D);
                    sector(mesh, r0, r1, a0, a1, 0.0D, argb(250, red, green, blue));
                }
            }
        }

        if (!mesh.glow) return;

        // Each of the four arms runs in 80 segments from the rim at t = 0 to the centre at t = 1,
        // where curve reaches 0. It turns 3.2π rad along its length, and the pattern rotates at
        // 0.38 rad per second with a small wobble.
        int arms = 4;
        int steps = 80;
        for (int arm = 0; arm < arms; arm++) {
            for (int i = 0; i < steps; i++) {
                double t0 = (double) i / steps;
                double t1 = (double) (i + 1) / steps;
                double spin = TAU * arm / arms + t0 * Math.PI * 3.2 - time * 0.38 + 0.10 * Math.sin(t0 * 13.0 + time * 0.6D + arm);
                double spin2 = TAU * arm / arms + t1 * Math.PI * 3.2 - time * 0.38D + 0.10 * Math.sin(t1 * 13.0 + time * 0.6D + arm);
                double curve0 = Math.pow(1.0D - t0, 0.9D);
                double curve1 = Math.pow(1.0D - t1, 0.9D);
                double reach = radius * 0.96D;
                double x0 = Math.cos(spin) * reach * curve0;
                double z0 = Math.sin(spin) * reach * curve0;
                double x1 = Math.cos(spin2) * reach * curve1;
                double z1 = Math.sin(spin2) * reach * curve1;
                // The 0.10 floor keeps the arms visible at progress 0. Width tapers from 1.8 ×
                // scale at the rim to 0.4 × scale at the centre.
                double scale = Math.max(0.10D, progress);
                double width = (0.4D + 1.4D * (1.0D - t0)) * scale;
                double pulse = 0.5D + 0.5D * Math.sin(time * 3.0D - t0 * 22.0D);
                // Even arms use one palette and odd arms swap the red and green values. Each
                // segment is three nested strands, widest and faintest first, with alpha driven by
                // a pulse travelling along the arm.
                boolean violet = (arm & 1) == 0;

                int outer = argb(12 + (int) (pulse * 9.0D), violet ? 40 : 135, violet ? 110 : 40, 255);
                line(mesh, x0, z0, x1, z1, width, -0.030D, outer);
                int inner = argb(38 + (int) (pulse * 32.0D), violet ? 70 : 165, violet ? 155 : 70, 255);
                line(mesh, x0, z0, x1, z1, (0.2D + 0.42D * (1.0D - t0)) * scale, -0.045D, inner);
                int hot = argb(100 + (int) (pulse * 140.0D), violet ? 150 : 225, violet ? 220 : 150, 255);
                line(mesh, x0, z0, x1, z1, (0.07D + 0.13D * pulse) * scale, -0.060D, hot);
            }
        }

        // 42 stars step out by a fixed angle. The square root of (i × 0.618…) mod 1 spreads them
        // evenly over the area: i = 1 gives √0.618 × 0.94 ≈ 0.74 of the radius.
        for (int i = 0; i < 42; i++) {
            double angle = i * 2.39996 + time * 0.012D;
            double distance = radius * Math.sqrt((i * 0.61803398875D) % 1.0D) * 0.94D;
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;
            // The fifth power keeps stars dim most of the time with short bright flashes. Each
            // star's rate depends on i mod 4.
            double twinkle = Math.pow(0.5D + 0.5D * Math.sin(time * (0.7D + (i % 4) * 0.12D) + i * 3.1D), 5.0D);
            double size = (0.04D + twinkle * 0.12D) * Math.max(0.20D, progress);
            int star = argb(80 + (int) (twinkle * 170.0D), 200 + (int) (twinkle * 55.0D), 210 + (int) (twinkle * 45.0D), 255);
            quad(mesh, x - size, z - size, x + size, z - size, x + size, z + size, x - size, z + size, -0.065D, star);
        }

        // Each of the 128 rim segments stacks a faint wide halo, a pulsing band and a bright thin
        // edge just outside the radius. It adds an orbiting arc only where orbit exceeds 0.30, and
        // a small inner ring at 5.5–7% of the radius.
        int rim = 128;
        for (int i = 0; i < rim; i++) {
            double a0 = TAU * i / rim;
            double a1 = TAU * (i + 1) / rim;
            double pulse = 0.5D + 0.5D * Math.sin(a0 * 14.0D - time * 1.6D);
            double scale = Math.max(0.015D, progress);
            sector(mesh, radius - 1.20D * scale, radius + 3.00D * scale, a0, a1, -0.070D, argb(14, 100, 50, 255));
            sector(mesh, radius - 0.80D * scale, radius + 1.15D * scale, a0, a1, -0.080D, argb(85 + (int) (pulse * 70.0D), 70, 100 + (int) (pulse * 100.0D), 255));
            sector(mesh, radius + 0.03D * scale, radius + 0.40D * scale, a0, a1, -0.090D, argb(245, 210 + (int) (pulse * 45.0D), 235 + (int) (pulse * 20.0D), 255));
            double orbit = 0.5D + 0.5D * Math.sin(a0 * 4.0D + time * 0.85D);
            if (orbit > 0.30D) {
                sector(mesh, radius + 1.70D * scale, radius + 2.05D * scale, a0, a1, -0.100D, argb((int) (orbit * 210.0D), 145, 195, 255));
            }
            sector(mesh, radius * 0.055D, radius * 0.070D, a0, a1, -0.110D, argb(140, 100, 90, 255));
        }

        double meteorPeriod = 0.31D;
        // Meteors fire once per 1/0.31 ≈ 3.2 s and show while the phase is under 0.045, about 0.15
        // s, and only once progress passes 0.35.
        double meteorPhase = time * meteorPeriod % 1.0D;
        if (meteorPhase < 0.045D && progress > 0.35F) {
            for (int ray = 0; ray < 3; ray++) {
                double slot = Math.floor(time * meteorPeriod);
                double base = slot * 1.77D + ray * TAU / 3.0D;
                for (int i = 0; i < 12; i++) {
                    // Twelve jittered segments per ray run inward from the rim and stop at 1/13 of
                    // the radius, because t1 never exceeds 12/13. The rays are 120° apart from a
                    // base angle that changes with each slot.
                    double t0 = i / 13.0D;
                    double t1 = (i + 1) / 13.0D;
                    double r0 = radius * (1.0D - t0);
                    double r1 = radius * (1.0D - t1);
                    double a0 = base + Math.sin(i * 4.7D + ray) * 0.045D;
                    double a1 = base + Math.sin((i + 1) * 4.7D + ray) * 0.045D;
                    line(mesh, Math.cos(a0) * r0, Math.sin(a0) * r0, Math.cos(a1) * r1, Math.sin(a1) * r1, 0.055D, -0.100D, argb(230, 210, 225, 255));
                }
            }
        }
    }

    /**
     * Makes one piece of an annulus between two angles, with vertices in the order inner-a0,
     * outer-a0, outer-a1, inner-a1.
     */
    private static void sector(Mesh mesh, double innerRadius, double outerRadius, double a0, double a1, double y, int color) {
        quad(mesh,
            Math.cos(a0) * innerRadius, Math.sin(a0) * innerRadius,
            Math.cos(a0) * outerRadius, Math.sin(a0) * outerRadius,
            Math.cos(a1) * outerRadius, Math.sin(a1) * outerRadius,
            Math.cos(a1) * innerRadius, Math.sin(a1) * innerRadius,
            y, color);
    }

    /**
     * Offsets both ends by width along the perpendicular, so the strip is 2 × width across. The
     * 0.001 floor avoids dividing by zero when both points coincide.
     */
    private static void line(Mesh mesh, double x0, double z0, double x1, double z1, double width, double y, int color) {
        double length = Math.max(0.001D, Math.hypot(x1 - x0, z1 - z0));
        double nx = -(z1 - z0) / length * width;
        double nz = (x1 - x0) / length * width;
        quad(mesh, x0 + nx, z0 + nz, x0 - nx, z0 - nz, x1 - nx, z1 - nz, x1 + nx, z1 + nz, y, color);
    }

    private static void quad(
        Mesh mesh,
        double x0, double z0, double x1, double z1, double x2, double z2, double x3, double z3,
        double y, int color
    ) {
        mesh.vertex(x0, y, z0, color);
        mesh.vertex(x1, y, z1, color);
        mesh.vertex(x2, y, z2, color);
        mesh.vertex(x3, y, z3, color);
    }

    /**
     * Glow-pass vertices carry only position and colour. Surface-pass vertices also get UV,
     * overlay, light and a downward normal.
     */
    private record Mesh(VertexConsumer consumer, PoseStack.Pose pose, boolean glow) {
        void vertex(double x, double y, double z, int color) {
            VertexConsumer vertex = consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(color);
            if (!glow) {
                // Full brightness light coordinates.
                vertex.setUv(0.5F, 0.5F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, 0.0F, -1.0F, 0.0F);
            }
        }
    }

    private static int argb(int alpha, int red, int green, int blue) {
        return alpha << 24 | red << 16 | green << 8 | blue;
    }
}
