/*
 * Fixed-point helpers with 11 fractional bits (1.0 is 2048), a JUnit-backed assert and a parabolic
 * sine approximation on fixed-point radians.
 */
package ru.cylaren.GameEngine;

import junit.framework.Assert;

public class Common
{
	public static final int INT_TO_FIXED_VAL = 1 << 11;
	public static final int INT_TO_FIXED_SHIFT = 11;
	public static final float INV_FLOAT_TO_FIXED_VAL =  1.0f / (float)INT_TO_FIXED_VAL;
	public static final float FLOAT_TO_FIXED_VAL =  1.0f * INT_TO_FIXED_VAL;

	// pi in fixed point
	public static int pi_f = 6433;

	public static final boolean ASSERTS_ON = false;
	public static void Assert(boolean val)
	{
		Assert.assertEquals(val, true);
	}

	public static int sin( int x_f)
	{
		// Computes 4x/pi - 4x|x|/pi^2 in fixed point.
		int y_f = 4*(x_f<<INT_TO_FIXED_SHIFT) / pi_f - (4*x_f*Math.abs(x_f)/pi_f<<INT_TO_FIXED_SHIFT) / (pi_f);
		return y_f;
	}

}
