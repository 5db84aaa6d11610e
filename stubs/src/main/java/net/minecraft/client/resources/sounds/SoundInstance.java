// Stand-in for the host (Minecraft 26.2): a playable sound.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
	static RandomSource createUnseededRandom() { return RandomSource.create(); }

	Identifier getIdentifier();

	SoundSource getSource();

	default boolean canStartSilent() { return false; }

	default boolean canPlaySound() { return true; }

	/**
	 * Always fails here, whereas the game's default opens the stream from the given library.
	 */
	default CompletableFuture<AudioStream> getAudioStream(SoundBufferLibrary library, Identifier id, boolean repeat) {
		return CompletableFuture.failedFuture(new UnsupportedOperationException("No audio in the stand-in"));
	}

	enum Attenuation {
		NONE, LINEAR
	}
}
