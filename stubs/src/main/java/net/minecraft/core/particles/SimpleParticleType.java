// Stand-in for the host (Minecraft 26.2): a particle without parameters (type and options at once).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
	public SimpleParticleType(boolean overrideLimiter) { super(overrideLimiter); }

	@Override public SimpleParticleType getType() { return this; }
}
