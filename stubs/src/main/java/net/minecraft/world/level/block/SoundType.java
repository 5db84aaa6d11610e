// Stand-in for the host (Minecraft 26.2): sounds a block makes (volume/pitch only).
package net.minecraft.world.level.block;

/**
 * Minecraft's SoundType also holds break, step, place, hit and fall sounds, but this stub keeps
 * only a name, volume and pitch.
 */
public class SoundType {
	public static final SoundType EMPTY = new SoundType("empty", 1.0F, 1.0F);
	public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
	public static final SoundType GRAVEL = new SoundType("gravel", 1.0F, 1.0F);
	public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);
	public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
	public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
	public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
	public static final SoundType SAND = new SoundType("sand", 1.0F, 1.0F);
	public static final SoundType SNOW = new SoundType("snow", 1.0F, 1.0F);
	public static final SoundType SLIME_BLOCK = new SoundType("slime_block", 1.0F, 1.0F);
	public static final SoundType DEEPSLATE = new SoundType("deepslate", 1.0F, 1.0F);
	public static final SoundType VAULT = new SoundType("vault", 1.0F, 1.0F);
	public static final SoundType AMETHYST = new SoundType("amethyst", 1.0F, 1.0F);
	private final String name;
	public final float volume;
	public final float pitch;

	public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }
	@Override public String toString() { return "SoundType{" + name + "}"; }
}
