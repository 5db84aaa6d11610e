// Stand-in for the host (Minecraft 26.2): client options (sound volumes), saved nowhere.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
	private final Map<SoundSource, Float> volumes = new HashMap<>();
	public int saves;

	public float getSoundSourceVolume(SoundSource source) { return volumes.getOrDefault(source, 1.0F); }
	public void save() { saves++; }
}
