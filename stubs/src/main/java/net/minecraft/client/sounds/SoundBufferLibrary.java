// Stand-in for the host (Minecraft 26.2): the sound buffer cache (empty).
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
