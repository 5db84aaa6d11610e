// Stand-in for the host (Minecraft 26.2): math helpers.
package net.minecraft.util;

/**
 * Float angle helpers; rotLerp goes the shorter way round because wrapDegrees brings the
 * difference into the range -180 to 180.
 */
public final class Mth {
	public static final float PI = (float) Math.PI, HALF_PI = (float) (Math.PI / 2), TWO_PI = (float) (Math.PI * 2);
	public static final float DEG_TO_RAD = (float) (Math.PI / 180.0), RAD_TO_DEG = (float) (180.0 / Math.PI);

	private Mth() {}

	public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

	public static float wrapDegrees(float degrees) {
		float d = degrees % 360.0F;
		if (d >= 180.0F) d -= 360.0F;
		if (d < -180.0F) d += 360.0F;
		return d;
	}

	public static float rotLerp(float delta, float start, float end) { return start + delta * wrapDegrees(end - start); }
}
