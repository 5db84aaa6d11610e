// Stand-in for the host (Minecraft 26.2): background music (sound, delays, replace flag).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
	public boolean replaceCurrentMusic() { return replaceCurrentMusic; }
}
