package ru.cylaren.GameEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the native GPU renderer, which is not rebuilt here: it passes the surface events
 * to the engine and takes each frame handed to render() without drawing it.
 */
public class GL2NDKRender extends BaseRender {

	public GL2NDKRender(GameEngine engine) {
		super(engine);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mEngine.onSurfaceCreated();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mEngine.onSurfaceChanged(width, height);
	}

	/**
	 * Takes the waiting frame; true when there was one.
	 */
	@Override
	public boolean onDrawFrame() {
		return mFramesToRender.poll() != null;
	}
}
