// Stand-in for the host (Minecraft 26.2): random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() { return new JavaRandom(new Random()); }
	static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }

	void setSeed(long seed);
	int nextInt(int bound);
	long nextLong();
	boolean nextBoolean();
	float nextFloat();
	double nextDouble();

	default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }

	/**
	 * This wraps java.util.Random, which tolerates use from several threads, while the game's
	 * LegacyRandomSource throws when it is used concurrently.
	 */
	final class JavaRandom implements RandomSource {
		private final Random random;

		public JavaRandom(Random random) { this.random = random; }

		public void setSeed(long seed) { random.setSeed(seed); }
		public int nextInt(int bound) { return random.nextInt(bound); }
		public long nextLong() { return random.nextLong(); }
		public boolean nextBoolean() { return random.nextBoolean(); }
		public float nextFloat() { return random.nextFloat(); }
		public double nextDouble() { return random.nextDouble(); }
	}
}
