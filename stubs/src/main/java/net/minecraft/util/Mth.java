// Stand-in for the host (Minecraft 26.2): math helpers.
package net.minecraft.util;

public final class Mth {
	public static final float PI = (float) Math.PI, HALF_PI = (float) (Math.PI / 2), TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0), RAD_TO_DEG = (float) (180.0 / Math.PI);

	private Mth() {}

	public static float sin(double value) { return (float) Math.sin(value); }
	public static float cos(double value) { return (float) Math.cos(value); }
	public static float sqrt(float value) { return (float) Math.sqrt(value); }
	public static int floor(float value) { return (int) Math.floor(value); }
	public static int floor(double value) { return (int) Math.floor(value); }
	public static long lfloor(double value) { return (long) Math.floor(value); }
	public static int ceil(float value) { return (int) Math.ceil(value); }
	public static int ceil(double value) { return (int) Math.ceil(value); }
	public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
	public static long clamp(long value, long min, long max) { return Math.min(Math.max(value, min), max); }
	public static float clamp(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
	public static double clamp(double value, double min, double max) { return value < min ? min : Math.min(value, max); }
	public static float abs(float value) { return Math.abs(value); }
	public static int abs(int value) { return Math.abs(value); }
	public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
	public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
	public static int lerpInt(float delta, int start, int end) { return start + floor(delta * (end - start)); }
	public static double clampedLerp(double start, double end, double delta) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
	public static float clampedLerp(float delta, float start, float end) { return delta < 0 ? start : delta > 1 ? end : lerp(delta, start, end); }
	public static double inverseLerp(double value, double start, double end) { return (value - start) / (end - start); }
	public static float inverseLerp(float value, float start, float end) { return (value - start) / (end - start); }

	public static float wrapDegrees(float degrees) {
		float d = degrees % 360.0F;
		if (d >= 180.0F) d -= 360.0F;
		if (d < -180.0F) d += 360.0F;
		return d;
	}

	public static double wrapDegrees(double degrees) {
		double d = degrees % 360.0;
		if (d >= 180.0) d -= 360.0;
		if (d < -180.0) d += 360.0;
		return d;
	}

	public static int wrapDegrees(int degrees) {
		int d = degrees % 360;
		if (d >= 180) d -= 360;
		if (d < -180) d += 360;
		return d;
	}

	public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }
	public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
	public static double rotLerp(double delta, double start, double end) { return start + delta * wrapDegrees(end - start); }
	public static float approach(float value, float target, float step) { step = Math.abs(step); return value < target ? clamp(value + step, value, target) : clamp(value - step, target, value); }
	public static float approachDegrees(float value, float target, float step) { float d = degreesDifference(value, target); return approach(value, value + d, step); }
	public static boolean equal(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }
	public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5F; }
	public static int positiveModulo(int value, int mod) { return Math.floorMod(value, mod); }
	public static float positiveModulo(float value, float mod) { return (value % mod + mod) % mod; }
	public static double positiveModulo(double value, double mod) { return (value % mod + mod) % mod; }
	public static double length(double x, double y) { return Math.sqrt(x * x + y * y); }
	public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
	public static double lengthSquared(double x, double y) { return x * x + y * y; }
	public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
	public static int square(int value) { return value * value; }
	public static float square(float value) { return value * value; }
	public static double square(double value) { return value * value; }
	public static double frac(double value) { return value - Math.floor(value); }
	public static float frac(float value) { return value - (float) Math.floor(value); }
	public static int sign(double value) { return value == 0 ? 0 : value > 0 ? 1 : -1; }
	public static double atan2(double y, double x) { return Math.atan2(y, x); }
	public static int nextInt(RandomSource random, int min, int max) { return min >= max ? min : random.nextInt(max - min + 1) + min; }
	public static float nextFloat(RandomSource random, float min, float max) { return min >= max ? min : random.nextFloat() * (max - min) + min; }
	public static double nextDouble(RandomSource random, double min, double max) { return min >= max ? min : random.nextDouble() * (max - min) + min; }
	public static int smallestEncompassingPowerOfTwo(int value) { return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1; }
	public static int color(float r, float g, float b) { return ARGB.colorFromFloat(1.0F, r, g, b) & 0xFFFFFF; }
}
