// Stand-in for the host (Minecraft 26.2): background music state (no audio).
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

public class MusicManager {
	private Music current;

	public void stopPlaying() { current = null; }
	public void stopPlaying(Music music) { if (current == music) current = null; }
}
