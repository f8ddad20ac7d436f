package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Stand-in for the GPU's EGL (Android's native EGLImpl, which Robolectric lacks): every call
 * succeeds, handing out one display, config, context and surface object per call and drawing
 * nothing. It comes before android-all on the test class path, so EGLContext.getEGL() returns it.
 */
public class EGLImpl implements EGL10 {
	private EGLContext mCurrentContext = EGL_NO_CONTEXT;
	private EGLDisplay mCurrentDisplay = EGL_NO_DISPLAY;
	private EGLSurface mCurrentSurface = EGL_NO_SURFACE;

	public EGLDisplay eglGetDisplay(Object nativeDisplay) {
		return new EGLDisplayImpl(1);
	}

	public boolean eglInitialize(EGLDisplay display, int[] majorMinor) {
		if (majorMinor != null) {
			majorMinor[0] = 1;
			majorMinor[1] = 4;
		}
		return true;
	}

	public boolean eglTerminate(EGLDisplay display) {
		return true;
	}

	public boolean eglChooseConfig(EGLDisplay display, int[] attribList, EGLConfig[] configs,
			int configSize, int[] numConfig) {
		if (configs != null && configSize > 0)
			configs[0] = new EGLConfigImpl(1);
		// One config is reported whatever attribList asks for, where EGL counts only the configs
		// that match it.
		numConfig[0] = 1;
		return true;
	}

	public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int configSize,
			int[] numConfig) {
		return eglChooseConfig(display, null, configs, configSize, numConfig);
	}

	public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute,
			int[] value) {
		// Every attribute reads as 0 here, where EGL gives the config's own value.
		value[0] = 0;
		return true;
	}

	public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config,
			EGLContext shareContext, int[] attribList) {
		return new EGLContextImpl(1);
	}

	public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
		return true;
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
			Object nativeWindow, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config,
			int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config,
			Object nativePixmap, int[] attribList) {
		return new EGLSurfaceImpl(1);
	}

	public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public synchronized boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw,
			EGLSurface read, EGLContext context) {
		// One current context is kept for all threads, where EGL keeps it per thread.
		mCurrentDisplay = display;
		mCurrentSurface = draw;
		mCurrentContext = context;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext() {
		return mCurrentContext;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay() {
		return mCurrentDisplay;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readDraw) {
		return mCurrentSurface;
	}

	public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute,
			int[] value) {
		value[0] = 0;
		return true;
	}

	public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute,
			int[] value) {
		value[0] = 0;
		return true;
	}

	public String eglQueryString(EGLDisplay display, int name) {
		return "";
	}

	public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object nativePixmap) {
		return true;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}

	public int eglGetError() {
		return EGL_SUCCESS;
	}
}
