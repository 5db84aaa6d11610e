// Stand-in for the host (Minecraft 26.2): tracks which sound instances are playing (no audio).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
	private final Set<SoundInstance> active = new LinkedHashSet<>();
	public final List<SoundInstance> played = new ArrayList<>();

	public void play(SoundInstance sound) {
		played.add(sound);
		if (sound.canPlaySound()) active.add(sound);
	}
	public void stop(SoundInstance sound) { active.remove(sound); }
	public boolean isActive(SoundInstance sound) { return active.contains(sound); }
}
