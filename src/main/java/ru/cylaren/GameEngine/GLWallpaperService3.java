package ru.cylaren.GameEngine;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper whose engines draw through the GL thread of GLSurfaceView. The engine's surface
 * callbacks hand the surface to the thread; while hidden the thread is paused.
 */
public abstract class GLWallpaperService3 extends WallpaperService {

	public class GLEngine extends Engine {
		private final GLSurfaceView.GLThread mGLThread = new GLSurfaceView.GLThread();

		public void setRenderer(BaseRender renderer, int clientVersion) {
			mGLThread.mRenderer = renderer;
			mGLThread.mClientVersion = clientVersion;
			mGLThread.start();
		}

		public void setRenderMode(int renderMode) {
			mGLThread.setRenderMode(renderMode);
		}

		public void requestRender() {
			mGLThread.requestRender();
		}

		/**
		 * onPause keeps the EGL context while hidden; onSurfaceLoss keeps it when the surface goes.
		 */
		public void setPreserveEGLContextOnPause(boolean onPause, boolean onSurfaceLoss) {
			mGLThread.setPreserve(onPause, onSurfaceLoss);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGLThread.surfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mGLThread.surfaceChanged(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			mGLThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			mGLThread.setPaused(!visible);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mGLThread.requestExitAndWait();
		}
	}
}
