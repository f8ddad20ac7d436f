/*
 * Creates and destroys EGL contexts, asking for the client API version given to the constructor
 * through the EGL_CONTEXT_CLIENT_VERSION attribute. A version of 0 passes no attribute list, which
 * leaves the version to EGL's default.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class DefaultContextFactory_ implements EGLContextFactory_ {
	private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public DefaultContextFactory_(int EGLContextClientVersion) {
		mEGLContextClientVersion = EGLContextClientVersion;
	}

	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig config) {
		int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, mEGLContextClientVersion,
				EGL10.EGL_NONE };

		// No share context is given, so the new context shares no objects with others.
		return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
				mEGLContextClientVersion == 0 ? null : attrib_list);
	}

	public void destroyContext(EGL10 egl, EGLDisplay display,
			EGLContext context) {
		egl.eglDestroyContext(display, context);
	}

	int mEGLContextClientVersion;
}
