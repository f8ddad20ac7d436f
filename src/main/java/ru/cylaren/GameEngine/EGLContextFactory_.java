/*
 * Creates an EGL context for a display and configuration, and destroys a context on that display.
 */
package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

interface EGLContextFactory_ {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
