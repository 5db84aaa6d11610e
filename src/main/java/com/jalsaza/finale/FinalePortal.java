/*
 * Keeps one cosmic portal entity at a given point showing the charge progress, and sprays a
 * widening particle spiral around it. The entity reference is the only state: render() recreates
 * the entity when needed and clear() discards it.
 */
package com.jalsaza.finale;

import com.jalsaza.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-side cosmetic presentation of the portal.
 */
public final class FinalePortal {
    private final MinecraftServer server;
    private CosmicPortalEntity surface;

    public FinalePortal(final MinecraftServer server) {
        this.server = server;
    }

    /** Renders the portal at the given charge progress. */
    public void render(final FinaleLocations.Point point, final double progress, final long tick) {
        final ServerLevel level = this.server.getLevel(point.key());
        if (level == null) {
            return;
        }
        // A new entity is made when none exists, the old one was removed, or the point is in
        // another level; clear() first discards the stale one.
        if (this.surface == null || this.surface.isRemoved() || this.surface.level() != level) {
            this.clear();
            this.surface = new CosmicPortalEntity(ModEntities.COSMIC_PORTAL, level);
            this.surface.setPos(point.position());
            this.surface.addTag("thorium_finale_portal");
            level.addFreshEntity(this.surface);
        }
        this.surface.setPos(point.position());
        this.surface.setProgress((float) progress);
        // Particles go out only every fourth tick, while position and progress update on every
        // call.
        if (tick % 4 != 0) {
            return;
        }
        final int count = (int) (6.0 * FinaleConfig.value("particle_intensity", 1.0D));
        // Spiral of particles around the aperture, widening as the eased progress grows.
        final double clamped = Math.clamp(progress, 0.0, 1.0);
        // Smoothstep easing: progress 0.5 gives eased 0.5 and radius 15, and progress 0.25 gives
        // about 0.156 and radius about 4.7. The count is 6 times particle_intensity, truncated.
        final double eased = clamped * clamped * (3.0 - 2.0 * clamped);
        final double radius = 30.0 * eased;
        for (int i = 0; i < count; i++) {
            final double angle = i * 2.39996 + tick * 0.07;
            // Each particle's distance wobbles between 60% and 100% of the radius; every third one
            // is an END_ROD.
            final double r = radius * (0.6 + 0.4 * Math.sin(i + tick * 0.025));
            level.sendParticles(i % 3 == 0 ? ParticleTypes.END_ROD
                            : ParticleTypes.REVERSE_PORTAL,
                    point.x() + Math.cos(angle) * r, point.y() - 0.4,
                    point.z() + Math.sin(angle) * r, 1, 0.1, 0.15, 0.1, 0.01D);
        }
    }

    /** Removes this controller's portal entity, if any. */
    public void clear() {
        if (this.surface != null) {
            this.surface.discard();
            this.surface = null;
        }
    }
}
