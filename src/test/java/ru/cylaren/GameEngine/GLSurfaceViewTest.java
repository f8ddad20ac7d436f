/*
 * Starts the game activity under Robolectric and plays the host's part for its GLSurfaceView. It
 * checks that announcing a surface lets the renderer take frames and sets mSurfaceInited, and that
 * destroying the surface clears the flag. Frames are counted by swapping the renderer's frame
 * queue for one that counts each poll that returns a frame.
 */
package ru.cylaren.GameEngine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.cylaren.Pingvin.App;
import ru.cylaren.Pingvin.PingvinActivity;
import ru.cylaren.Pingvin.wallpaper.WallpaperStart;

@RunWith(RobolectricTestRunner.class)
public class GLSurfaceViewTest {

	@Test
	public void theSurfaceStartsTheEngineFramesReachTheRendererAndItsLossIsHeard() throws Exception {
		// The activity is built only after the application's engine reports that it has loaded,
		// polled until true or until the limit runs out.
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().engine.engineIsLoaded;
			}
		}, 60000);
		ActivityController<PingvinActivity> activity = Robolectric.buildActivity(PingvinActivity.class).setup();
		GameEngine engine = activity.get().mEngine;
		final AtomicInteger frames = new AtomicInteger();
		// It is swapped in before the surface is announced, so every frame the renderer takes is
		// counted. A poll on an empty queue returns null and adds nothing.
		engine.renderer.mFramesToRender = new ArrayBlockingQueue<DisplayList.Frame>(1) {
			@Override
			public DisplayList.Frame poll() {
				DisplayList.Frame frame = super.poll();
				if (frame != null)
					frames.incrementAndGet();
				return frame;
			}
		};
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) Shadow.extract(engine.mView)).getFakeSurfaceHolder();

		// Each registered callback is told of the new surface by hand and then the 480x800 size is
		// sent, the steps the host takes when a surface appears.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 480, 800);
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return frames.get() >= 3;
			}
		}, 60000);
		assertTrue(engine.mSurfaceInited);

		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
		assertFalse(engine.mSurfaceInited);
		activity.pause().stop().destroy();
	}
}
