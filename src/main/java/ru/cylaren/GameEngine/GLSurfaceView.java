package ru.cylaren.GameEngine;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView drawn by its own GL thread. The thread waits for the surface the host gives,
 * sets up EGL and calls the Renderer; GLWallpaperService3 drives the same thread.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int RENDERMODE_WHEN_DIRTY = 0;
	public static final int RENDERMODE_CONTINUOUSLY = 1;

	/**
	 * Called on the GL thread. The renderers draw through GLES20, so the GL10 they are handed is
	 * null.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		/**
		 * Returns true when a frame was drawn, which is then swapped to the screen.
		 */
		boolean onDrawFrame();

		void onSurfaceDestroyed();

		void onContextDestroyed();
	}

	private final GLThread mGLThread = new GLThread();

	public GLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setEGLContextClientVersion(int version) {
		mGLThread.mClientVersion = version;
	}

	/**
	 * onPause keeps the EGL context while paused; onSurfaceLoss keeps it when the surface goes.
	 */
	public void setPreserveEGLContextOnPause(boolean onPause, boolean onSurfaceLoss) {
		mGLThread.setPreserve(onPause, onSurfaceLoss);
	}

	public void setEGLConfigChooser(boolean depth) {
		mGLThread.mConfigChooser = new ConfigChooser(depth);
	}

	public void setRenderer(Renderer renderer) {
		mGLThread.mRenderer = renderer;
		mGLThread.start();
	}

	public void setRenderMode(int renderMode) {
		mGLThread.setRenderMode(renderMode);
	}

	public void requestRender() {
		mGLThread.requestRender();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mGLThread.surfaceCreated(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mGLThread.surfaceChanged(width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mGLThread.surfaceDestroyed();
	}

	@Override
	protected void onDetachedFromWindow() {
		mGLThread.requestExitAndWait();
		super.onDetachedFromWindow();
	}

	/**
	 * Asks for an OpenGL ES 2 config of RGB 565, with a 16 bit depth buffer when depth is set.
	 */
	static class ConfigChooser implements EGLConfigChooser {
		private final int[] mSpec;

		ConfigChooser(boolean depth) {
			mSpec = new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, depth ? 16 : 0,
					EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */, EGL10.EGL_NONE };
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig[] configs = new EGLConfig[1];
			int[] num = new int[1];
			if (!egl.eglChooseConfig(display, mSpec, configs, 1, num) || num[0] == 0)
				throw new IllegalArgumentException("no EGL config matches");
			return configs[0];
		}
	}

	/**
	 * The GL thread. The host's surface callbacks and the pause state are set under its lock; each
	 * pass drops the EGL surface and context the host took away, makes the missing ones while the
	 * surface is there, and draws when a render was requested. Renderer calls are made outside
	 * the lock.
	 */
	static class GLThread extends Thread {
		Renderer mRenderer;
		EGLConfigChooser mConfigChooser = new ConfigChooser(true);
		int mClientVersion;

		private boolean mPreserveOnPause, mPreserveOnSurfaceLoss;
		private int mRenderMode = RENDERMODE_CONTINUOUSLY;
		private SurfaceHolder mHolder;
		private int mWidth, mHeight;
		private boolean mSizeChanged, mRequestRender = true, mPaused, mExit, mExited;

		private EGL10 mEgl;
		private EGLDisplay mDisplay;
		private EGLConfig mConfig;
		private EGLContext mContext;
		private EGLSurface mSurface;
		private EGLContextFactory mContextFactory;
		private final EGLWindowSurfaceFactory mSurfaceFactory = new DefaultWindowSurfaceFactory();

		synchronized void setPreserve(boolean onPause, boolean onSurfaceLoss) {
			mPreserveOnPause = onPause;
			mPreserveOnSurfaceLoss = onSurfaceLoss;
		}

		synchronized void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			notifyAll();
		}

		synchronized void requestRender() {
			mRequestRender = true;
			notifyAll();
		}

		synchronized void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			notifyAll();
		}

		synchronized void surfaceChanged(int width, int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			mRequestRender = true;
			notifyAll();
		}

		/**
		 * Returns once the GL thread has let the surface go and told the renderer.
		 */
		synchronized void surfaceDestroyed() {
			mHolder = null;
			mWidth = 0;
			notifyAll();
			while (mSurface != null && !mExited && isAlive()) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}

		synchronized void setPaused(boolean paused) {
			mPaused = paused;
			mRequestRender = true;
			notifyAll();
		}

		void requestExitAndWait() {
			synchronized (this) {
				mExit = true;
				notifyAll();
			}
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {
			setName("GLThread " + getId());
			mEgl = (EGL10) EGLContext.getEGL();
			mContextFactory = new DefaultContextFactory(mClientVersion);
			try {
				while (step()) {
				}
			} catch (InterruptedException e) {
			} finally {
				release(true, true);
				synchronized (this) {
					mExited = true;
					notifyAll();
				}
			}
		}

		private boolean step() throws InterruptedException {
			boolean dropSurface, dropContext, newContext = false, newSurface = false, changed;
			int width, height;
			synchronized (this) {
				while (true) {
					if (mExit)
						return false;
					boolean gone = mHolder == null;
					boolean pausedDrop = mPaused && !mPreserveOnPause;
					dropSurface = mSurface != null && (gone || pausedDrop);
					dropContext = mContext != null
							&& ((gone && !mPreserveOnSurfaceLoss) || pausedDrop);
					if (dropSurface || dropContext)
						break;
					if (!gone && !mPaused && mWidth > 0
							&& (mRequestRender || mRenderMode == RENDERMODE_CONTINUOUSLY))
						break;
					wait();
				}
				changed = mSizeChanged;
				width = mWidth;
				height = mHeight;
				if (!dropSurface && !dropContext) {
					mRequestRender = false;
					mSizeChanged = false;
					if (mContext == null) {
						mDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
						mEgl.eglInitialize(mDisplay, new int[2]);
						mConfig = mConfigChooser.chooseConfig(mEgl, mDisplay);
						mContext = mContextFactory.createContext(mEgl, mDisplay, mConfig);
						newContext = true;
					}
					if (mSurface == null) {
						mSurface = mSurfaceFactory.createWindowSurface(mEgl, mDisplay, mConfig,
								mHolder);
						if (mSurface == null)
							throw new InterruptedException();
						mEgl.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
						newSurface = true;
					}
				}
			}
			if (dropSurface || dropContext) {
				release(dropSurface, dropContext);
				return true;
			}
			if (newContext)
				mRenderer.onSurfaceCreated(null, mConfig);
			if (newSurface || changed)
				mRenderer.onSurfaceChanged(null, width, height);
			if (mRenderer.onDrawFrame())
				mEgl.eglSwapBuffers(mDisplay, mSurface);
			return true;
		}

		/**
		 * Lets the surface and/or the context go, tells the renderer, then wakes surfaceDestroyed.
		 */
		private void release(boolean surface, boolean context) {
			surface &= mSurface != null;
			if (surface) {
				mEgl.eglMakeCurrent(mDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
						EGL10.EGL_NO_CONTEXT);
				mSurfaceFactory.destroySurface(mEgl, mDisplay, mSurface);
				mRenderer.onSurfaceDestroyed();
			}
			if (context && mContext != null) {
				mContextFactory.destroyContext(mEgl, mDisplay, mContext);
				mEgl.eglTerminate(mDisplay);
				mContext = null;
				mRenderer.onContextDestroyed();
			}
			if (surface) {
				synchronized (this) {
					mSurface = null;
					notifyAll();
				}
			}
		}
	}
}
