// Stand-in for the host (Minecraft 26.2): base sound instance with volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
	protected final SoundEvent event;
	protected final SoundSource source;
	protected final RandomSource random;
	protected float volume = 1.0F;
	protected float pitch = 1.0F;
	protected double x, y, z;
	protected boolean looping;
	protected int delay;
	protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
	protected boolean relative;

	protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
		this.event = event;
		this.source = source;
		this.random = random;
	}

	@Override public Identifier getIdentifier() { return event.location(); }
	@Override public SoundSource getSource() { return source; }
}
