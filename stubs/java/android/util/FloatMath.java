package android.util;

/**
 * Stand-in for android.util.FloatMath, which left the Android SDK at API 23: the float
 * versions of the java.lang.Math functions the game calls.
 */
public class FloatMath {
	public static float sin(float angle) {
		return (float) Math.sin(angle);
	}

	public static float cos(float angle) {
		return (float) Math.cos(angle);
	}

	public static float sqrt(float value) {
		return (float) Math.sqrt(value);
	}
}
