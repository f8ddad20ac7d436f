package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory_ implements EGLWindowSurfaceFactory_ {

	/**
	 * Retries every 10 ms until EGL returns a surface, treating thrown errors as failures too. It
	 * returns null only when the thread is interrupted, which stops the retries.
	 */
	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
		while (result == null) {
			try {
					result = egl.eglCreateWindowSurface(display, config,
							nativeWindow, null);
				if (result == null) {
					Thread.sleep(10);
				}
			} catch (InterruptedException t) {
				return null;
			} catch (Throwable t) {
				// Wait a bit and try again

				try {
					if (result == null) {
						Thread.sleep(10);
					}
				} catch (InterruptedException t2) {
					return null;
				}
			}
		}
		return result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
		egl.eglDestroySurface(display, surface);
	}
}
