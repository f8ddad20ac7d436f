package ru.cylaren.Pingvin;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;

import ru.cylaren.GameEngine.GLSurfaceView;
import ru.cylaren.Pingvin.wallpaper.WallpaperStart;

/**
 * The game's start: LogoActivity, then the activity its intent names, with the host's part done
 * (an accelerometer, the 480x800 surface Android gives the GLSurfaceView), running with the log
 * on standard output. Run by name: mvn test -Dtest=GameStart -Dseconds=N
 * The game's tests drive it the same way: taps, tilt and Back on the GLSurfaceView.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	public static final int W = 480, H = 800;

	public ActivityController<PingvinActivity> controller;
	public PingvinActivity activity;
	ShadowSensorManager sensors;
	Sensor accelerometer;

	public static GameStart start() throws Exception {
		GameStart g = new GameStart();
		ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		}, 10000);
		logo.pause().stop().destroy();

		SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
		g.sensors = shadowOf(sm);
		g.accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		g.sensors.addSensor(g.accelerometer);

		g.controller = Robolectric.buildActivity(PingvinActivity.class, next[0]).setup();
		g.activity = g.controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				((ShadowSurfaceView) Shadow.extract(g.view())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, W, H);
		final GameStart game = g;
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().engine.engineIsLoaded && game.activity.gui != null;
			}
		});
		g.runFor(500);
		return g;
	}

	public GLSurfaceView view() {
		return activity.mEngine.mView;
	}

	public Gui gui() {
		return activity.gui;
	}

	public void runUntil(Callable<Boolean> done) throws Exception {
		WallpaperStart.runUntil(done, 60000);
	}

	public void runFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= end;
			}
		}, ms + 1000);
	}

	/** A tap at a point of the HUD (fractions of the surface, y up), then a few frames. */
	public void tap(float fx, float fy) throws Exception {
		float x = fx * W, y = (1 - fy) * H;
		long t = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		frames(2);
		view().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
		frames(3);
	}

	public void back() throws Exception {
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frames(3);
	}

	/** Waits for n more frames of the Gui, whatever the load of the machine. */
	public void frames(int n) throws Exception {
		final int end = gui().frames + n;
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gui().frames >= end;
			}
		});
	}

	/** The phone's accelerometer reads x, y, z. */
	public void tilt(float x, float y, float z) {
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { x, y, z }).build());
	}

	/** True once the game has asked the billing service for a payment. */
	public static boolean billingAsked() {
		boolean asked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameInterface"))
			asked |= item.msg.startsWith("doBilling");
		return asked;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		GameStart game = start();
		assertNotNull(game.gui());
		game.runFor(1000L * Integer.getInteger("seconds", 10));
		game.controller.pause().stop().destroy();
	}
}
