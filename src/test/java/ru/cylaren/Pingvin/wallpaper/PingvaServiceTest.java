/*
 * Each test starts the live wallpaper's engine through WallpaperStart with a given screen size,
 * runs it until a condition holds and then stops it. The camera's positions and sizes are fixed
 * point at 2048 to a scene unit, as the 20 * 2048 width shows.
 */
package ru.cylaren.Pingvin.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.WallpaperManager;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingvaServiceTest {

	@Test
	public void startMakesThePenguinAndATapOnItTogglesItsJumpControl() throws Exception {
		final PingvaService.MyEngine engine = WallpaperStart.start(480, 800);
		final GameMgr game = engine.mGame;
		// the camera eases to the penguin's start, so the screen's centre comes to cover it
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 1024 is half a unit, so the camera's centre is within half a unit of the
				// penguin.
				return game.pingva != null && Math.abs(game.camera.x_f - game.pingva.x_f) < 1024
						&& Math.abs(game.camera.y_f - game.pingva.y_f) < 1024;
			}
		}, 60000);
		assertFalse(game.pingva.jumpControl);

		// 240, 400 is the centre of the 480 by 800 screen, which the camera now holds over the
		// penguin.
		engine.onCommand(WallpaperManager.COMMAND_TAP, 240, 400, 0, null, false);
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return game.pingva.jumpControl;
			}
		}, 10000);
		WallpaperStart.stop(engine);
	}

	@Test
	public void aLandscapeScreenShowsAViewTwentyUnitsWideAndTwelveHigh() throws Exception {
		final PingvaService.MyEngine engine = WallpaperStart.start(800, 480);
		final GameMgr game = engine.mGame;
		// until its first frame the camera keeps the square view it was made with
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 49152 is 24 units at 2048 a unit, the width before the first frame sets the real
				// view.
				return game.camera.w_f != 49152;
			}
		}, 60000);
		// An 800 by 480 screen has the ratio 20 to 12, so the view is 20 units wide and 12 high.
		assertEquals(20 * 2048, game.camera.w_f);
		assertEquals(12 * 2048, game.camera.h_f);
		WallpaperStart.stop(engine);
	}
}
