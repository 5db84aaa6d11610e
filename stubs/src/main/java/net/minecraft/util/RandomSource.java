// Stand-in for the host (Minecraft 26.2): random number source (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
	static RandomSource create() { return new JavaRandom(new Random()); }
	static RandomSource create(long seed) { return new JavaRandom(new Random(seed)); }
	static RandomSource createNewThreadLocalInstance() { return create(); }

	RandomSource fork();
	void setSeed(long seed);
	int nextInt();
	int nextInt(int bound);
	long nextLong();
	boolean nextBoolean();
	float nextFloat();
	double nextDouble();
	double nextGaussian();

	default int nextInt(int origin, int bound) {
		if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
		return origin + nextInt(bound - origin);
	}

	default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
	default double triangle(double mean, double spread) { return mean + spread * (nextDouble() - nextDouble()); }
	default float triangle(float mean, float spread) { return mean + spread * (nextFloat() - nextFloat()); }
	default void consumeCount(int count) { for (int i = 0; i < count; i++) nextInt(); }

	final class JavaRandom implements RandomSource {
		private final Random random;

		public JavaRandom(Random random) { this.random = random; }

		public RandomSource fork() { return new JavaRandom(new Random(random.nextLong())); }
		public void setSeed(long seed) { random.setSeed(seed); }
		public int nextInt() { return random.nextInt(); }
		public int nextInt(int bound) { return random.nextInt(bound); }
		public long nextLong() { return random.nextLong(); }
		public boolean nextBoolean() { return random.nextBoolean(); }
		public float nextFloat() { return random.nextFloat(); }
		public double nextDouble() { return random.nextDouble(); }
		public double nextGaussian() { return random.nextGaussian(); }
	}
}
