// Stand-in for the host (Minecraft 26.2): sound categories.
package net.minecraft.sounds;

/**
 * Sound categories whose stored names nothing here reads.
 */
public enum SoundSource {
	MASTER("master"), MUSIC("music"), RECORDS("record"), WEATHER("weather"), BLOCKS("block"), HOSTILE("hostile"),
	NEUTRAL("neutral"), PLAYERS("player"), AMBIENT("ambient"), VOICE("voice"), UI("ui");

	private final String name;

	SoundSource(String name) { this.name = name; }
}
