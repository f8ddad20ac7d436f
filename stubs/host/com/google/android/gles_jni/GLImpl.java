package com.google.android.gles_jni;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GPU's GL object (Android's native GLImpl, which Robolectric lacks), made by
 * each EGLContextImpl. The game draws through GLES20 and calls nothing on it.
 */
public class GLImpl implements GL {
	public GLImpl() {
	}
}
