// Stand-in for the host (Minecraft 26.2): Ogg Vorbis decoder; without a Vorbis library it yields no samples.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.io.InputStream;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements FloatSampleSource {
	private final InputStream input;
	private final AudioFormat format = new AudioFormat(44100.0F, 16, 2, true, false);

	public JOrbisAudioStream(InputStream input) throws IOException {
		this.input = input;
	}

	@Override public AudioFormat getFormat() { return format; }
	@Override public boolean readChunk(FloatConsumer consumer) throws IOException { return false; }
	@Override public void close() throws IOException { input.close(); }
}
