package ru.cylaren.Pingvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game played from its start as a user plays it: taps, tilt and Back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	/** Forward speed (scene units a second) that carries the penguin from floe to floe of level 1. */
	static final float FLOE_SPEED = 78.6f;

	GameStart g;

	@After
	public void stop() {
		if (g != null)
			g.controller.pause().stop().destroy();
	}

	@Test
	public void levelOneIsPlayedFromTheMenuToItsFlagAndItsScoresAreSaved() throws Exception {
		g = GameStart.start();
		final Gui gui = g.gui();
		Level level = g.activity.level;
		assertEquals(Gui.MENU, gui.mode);
		assertTrue(level.isClosedLevel(1));
		startLevelOne();

		steer(FLOE_SPEED, 0);
		g.tap(0.5f, 0.5f);
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gui.clearBoardTime >= 0 || Character.isDead;
			}
		});
		assertFalse(Character.isDead);
		assertEquals(Level.finishTargetY, Character.sMe.me.mSceneObj.y, 20f);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(g.activity);
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.contains("LevelScores0");
			}
		});
		assertEquals(gui.fishPts + gui.precisionPts + gui.timePts, prefs.getInt("LevelScores0", 0));
		assertTrue(prefs.getInt("LevelScores0", 0) > 0);
		assertEquals(FishBonus.sNumFishes * 5 / FishBonus.sTotalFishes, prefs.getInt("LevelProgress0", -1));
		assertFalse(level.isClosedLevel(1));

		// the clear board's buttons show after its delay, counted in frames
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gui.clearBoardTime >= Gui.CLEARBOARD_DELAY_MS;
			}
		});
		g.frames(1);
		g.tap(0.25f, 0.15f);
		assertEquals(Gui.MENU, gui.mode);
		// leaving the game saves the CVars, the opened level among them
		g.controller.pause().stop().destroy();
		g = null;
		InputStream in = App.getInstance().openFileInput("pingvin_cvars");
		String cvars = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(cvars, cvars.contains("name=\"MaxLevelP1\" value=\"1\""));
	}

	@Test
	public void backPausesAndAFallShowsGameOverWhereRetryReloadsAndRespawnSpendsAContinue()
			throws Exception {
		g = GameStart.start();
		final Gui gui = g.gui();
		startLevelOne();
		steer(FLOE_SPEED, 0);
		g.tap(0.5f, 0.5f);
		g.runFor(500);

		g.back();
		assertEquals(Gui.PAUSE, gui.mode);
		float y = penguinY();
		g.runFor(1000);
		assertEquals(y, penguinY(), 0f);
		g.tap(0.5f, 0.64f);
		assertEquals(Gui.LEVEL, gui.mode);
		g.runFor(500);
		assertTrue(penguinY() > y);

		fall();
		Character dead = Character.sMe;
		g.tap(0.3f, 0.3f);
		assertEquals(Gui.LEVEL, gui.mode);
		assertNotSame(dead, Character.sMe);
		assertFalse(Character.isDead);
		assertEquals(Level.startTargetY, penguinY(), 1f);

		skipTutorial();
		g.tap(0.5f, 0.5f);
		fall();
		ShopItems items = g.activity.level.itemSystem;
		int continues = items.getNumItems(ShopItems.Continue);
		g.tap(0.3f, 0.52f);
		assertFalse(Character.isDead);
		assertEquals(continues - 1, items.getNumItems(ShopItems.Continue));
		assertEquals(Gui.LEVEL, gui.mode);
	}

	@Test
	public void theFifthLevelAsksToUnlockAndStaysLockedWhenBillingRefuses() throws Exception {
		g = GameStart.start();
		final Gui gui = g.gui();
		Level level = g.activity.level;
		int max = Level.vMaxLevelP[0].ival;
		// the player has played the first four levels
		Level.vMaxLevelP[0].set(4);
		try {
			g.tap(0.5f, 0.64f);
			g.tap(0.5f, 0.75f);
			assertEquals(Gui.LEVELS, gui.mode);
			g.tap(0.86f, 0.8f);
			g.runFor(300);
			assertTrue(GameStart.billingAsked());
			assertEquals(Gui.LEVELS, gui.mode);
			assertTrue(level.getCurLevInPack() != 4);
			assertTrue(g.activity.payClass.isDemo(4));
		} finally {
			Level.vMaxLevelP[0].set(max);
		}
	}

	@Test
	public void moreSplashesThanAFrameHoldsLeaveTheLevelRunning() throws Exception {
		g = GameStart.start();
		startLevelOne();
		// with the engine stopped, the splashes of the frame fill its whole list
		g.controller.pause();
		Level level = g.activity.level;
		for (int i = 0; i < 2100; ++i)
			level.mEngine.mScene.doDissolveSprite(level.water_sfx, 0, 0, 0, 19, 19, 9);
		g.controller.resume();
		// the game comes back paused; resumed, it draws the level with the splashes for 30 frames
		g.tap(0.5f, 0.64f);
		assertEquals(Gui.LEVEL, g.gui().mode);
		g.frames(40);
	}

	/** Play, the first pack, level 1: its level loads; no cheats; the tutorial skipped. */
	void startLevelOne() throws Exception {
		g.tap(0.5f, 0.64f);
		assertEquals(Gui.PACKS, g.gui().mode);
		g.tap(0.5f, 0.75f);
		assertEquals(Gui.LEVELS, g.gui().mode);
		g.tap(0.14f, 0.8f);
		assertEquals(Gui.CHEATS, g.gui().mode);
		assertEquals("L0", g.activity.level.levelName);
		assertNotNull(Character.sMe);
		assertNotNull(Finish.sMe);
		g.tap(0.7f, 0.1f);
		assertEquals(Gui.LEVEL, g.gui().mode);
		skipTutorial();
	}

	void skipTutorial() throws Exception {
		g.tap(0.85f, 0.1f);
		g.tap(0.3f, 0.4f);
		assertEquals(-1, g.gui().tutorial);
	}

	/** Jumping off to the side until the penguin lands in the water and is dead. */
	void fall() throws Exception {
		steer(0, 130);
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Character.isDead;
			}
		});
		g.runFor(200);
	}

	/**
	 * Holds the phone so that a jumping penguin moves forward and to the right at these speeds
	 * (scene units a second): forward is the tilt's y (PingvinMove_ky -200), right its x
	 * (PingvinMove_kx 150).
	 */
	void steer(float forward, float right) {
		double a = Math.asin(forward / 200 / 9.8) + Character.vTilt.fval;
		g.tilt(-right / 150, (float) (9.8 * Math.sin(a)), (float) (9.8 * Math.cos(a)));
	}

	float penguinY() {
		return Character.sMe.me.mSceneObj.y;
	}
}
