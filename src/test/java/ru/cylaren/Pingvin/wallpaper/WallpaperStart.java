package ru.cylaren.Pingvin.wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The live wallpaper's start: does the host's part of showing PingvaService and lets it run with
 * the log on standard output. Run by name: mvn test -Dtest=WallpaperStart -Dseconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	/**
	 * Creates the service and its engine, supplies the part of Android's attach that isPreview()
	 * reads (Robolectric cannot build the attach wrapper on SDK 35; its mIsPreview stays false),
	 * then gives the engine a surface of width by height and shows it.
	 */
	static PingvaService.MyEngine start(int width, int height) throws Exception {
		PingvaService service = Robolectric.setupService(PingvaService.class);
		PingvaService.MyEngine engine = (PingvaService.MyEngine) service.onCreateEngine();
		Field wrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
		wrapper.setAccessible(true);
		wrapper.set(engine, allocate(wrapper.getType()));
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGB_565, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/**
	 * Hides the wallpaper (the engine pauses), takes its surface away and destroys it.
	 */
	static void stop(PingvaService.MyEngine engine) {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
	}

	/** An instance made without running its constructor. */
	private static Object allocate(Class<?> c) throws Exception {
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, c);
	}

	/**
	 * Runs the main looper and its clock along with real time, for the engine thread's posts and
	 * frame pacing, until done returns true; fails after timeoutMs.
	 */
	public static void runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		PingvaService.MyEngine engine = start(480, 800);
		final long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, Long.MAX_VALUE / 2);
		stop(engine);
	}
}
