// Stand-in for the host (Minecraft 26.2): background music state (no audio).
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;

public class MusicManager {
	private Music current;

	public void startPlaying(Music music) { current = music; }
	public void stopPlaying() { current = null; }
	public void stopPlaying(Music music) { if (current == music) current = null; }
	public boolean isPlayingMusic(Music music) { return current == music; }
	public Music current() { return current; }
}
