// Stand-in for the host (Minecraft 26.2): a particle and its parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
	ParticleType<?> getType();
}
