/*
 * Declares the same two EGL operations as EGLWindowSurfaceFactory: create a window surface on a
 * display for a config and native window, and destroy that surface again.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Pluggable creation and destruction of EGL window surfaces.
 */
interface EGLWindowSurfaceFactory_ {
	EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);
	void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface);
}
