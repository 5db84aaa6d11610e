// Stand-in for the host (Minecraft 26.2): a coloured dust particle (RGB colour and scale).
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
	private final int color;
	private final float scale;

	public DustParticleOptions(int color, float scale) { this.color = color; this.scale = Math.clamp(scale, 0.01F, 4.0F); }

	@Override public ParticleType<DustParticleOptions> getType() { return ParticleTypes.DUST; }
}
