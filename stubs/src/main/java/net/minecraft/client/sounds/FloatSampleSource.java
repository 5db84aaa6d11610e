// Stand-in for the host (Minecraft 26.2): an audio stream that produces float samples in chunks.
package net.minecraft.client.sounds;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface FloatSampleSource extends AudioStream {
	boolean readChunk(FloatConsumer consumer) throws IOException;

	@Override
	default ByteBuffer read(int size) throws IOException {
		FloatArrayList samples = new FloatArrayList();
		while (samples.size() * 2 < size && readChunk(samples::add)) {
		}
		ByteBuffer buffer = ByteBuffer.allocate(samples.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples.size(); i++) {
			buffer.putShort((short) Math.round(Math.clamp(samples.getFloat(i), -1.0F, 1.0F) * 32767.0F));
		}
		return buffer.flip();
	}
}
