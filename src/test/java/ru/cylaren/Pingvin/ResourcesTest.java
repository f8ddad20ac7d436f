/*
 * These tests check what the app loads and opens: the engine's strings and tables, and how they
 * switch language; the logo screen's timed hand-off to the game; the load of every level file; and
 * a CVar set through the Preferences editor. Waits go through WallpaperStart.runUntil, which
 * advances the main looper in 10 ms steps while it sleeps for the same real time.
 */
package ru.cylaren.Pingvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceScreen;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.cylaren.GameEngine.CVar;
import ru.cylaren.Pingvin.wallpaper.WallpaperStart;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void appStartFillsTheStringsAndTablesInTheLocaleLanguageAndChangeLanguageSwitchesThem()
			throws Exception {
		final Engine engine = App.getInstance().engine;
		// Loading runs off the test thread; the test fails if it hasn't finished in 10 seconds.
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return engine.engineIsLoaded;
			}
		}, 10000);
		// Under the test's default locale, the index is expected to be 0 and its text English.
		assertEquals(0, Level.vLanguage.ival);
		// The Strid's id is the failure message, so a missing string is named.
		for (Engine.Strid s : engine.allStrids)
			assertNotNull(s.id, s.val);
		assertEquals("Play", engine.strBUTTON_PLAY.val);
		assertEquals(Achievements.NUM, engine.achiveText.length);
		assertEquals(Achievements.NUM, engine.master.length);
		assertEquals(ShopItems.NUM - 1, engine.cheats12.length);
		assertEquals(4, engine.fish.length);
		assertEquals(4, engine.fonts_mapping.length);
		assertEquals(300, engine.cFISH_NEED_TO_UNLOCK_PANDA.val);
		assertEquals(1000, engine.cFISH_NEED_TO_UNLOCK_ALL_LEVELS.val);

		String english = engine.achiveText[0];
		// The same Strid objects are rewritten in place, so strBUTTON_PLAY.val reads the new text
		// without another lookup.
		engine.changeLanguage(1);
		assertEquals("Играть", engine.strBUTTON_PLAY.val);
		assertNotEquals(english, engine.achiveText[0]);
	}

	@Test
	public void logoOpensTheGameScreenAfterItsWait() throws Exception {
		final ActivityController<LogoActivity> logo = Robolectric.buildActivity(LogoActivity.class).setup();
		final android.app.Application app = RuntimeEnvironment.getApplication();
		// Nothing is started while the logo is first shown.
		assertNull(shadowOf(app).peekNextStartedActivity());
		long t0 = System.currentTimeMillis();
		// it finishes right after it has opened the game
		WallpaperStart.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return logo.get().isFinishing();
			}
		}, 10000);
		// runUntil sleeps in real time, so at least 1.5 seconds of wall clock pass before the logo
		// finishes.
		assertTrue(System.currentTimeMillis() - t0 >= 1500);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(PingvinActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Each level of levels0..7 (25 a file) and of levels_bonus is built in the game's level, with
	 * the engine stopped, and has its penguin below its flag.
	 */
	@Test
	public void everyLevelLoadsWithItsPenguinAndItsFlag() throws Exception {
		GameStart g = GameStart.start();
		// Paused, so the engine takes no step between loads.
		g.controller.pause();
		PingvinActivity game = g.activity;
		for (int idx = 0; idx < 210; ++idx) {
			// Ids 0 to 199 are the regular levels; indexes 200 to 209 map to bonus ids 1000 to
			// 1009, e.g. 205 gives 1005.
			int id = idx < 200 ? idx : 1000 + idx - 200;
			game.clearLevel();
			game.level.loadLevel(id);
			assertNotNull("start of level " + id, Character.sMe);
			assertNotNull("flag of level " + id, Finish.sMe);
			// The flag lies at a greater y than the penguin's start.
			assertTrue("level " + id, Level.startTargetY < Level.finishTargetY);
		}
		g.controller.stop().destroy();
	}

	@Test
	public void aValueEnteredInPreferencesSetsItsCVar() throws Exception {
		// A known start value, so -0.25 afterwards can only come from the dialog.
		Character.vTilt.set(0f);
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceScreen root = prefs.getPreferenceScreen();
		// The editor lists one entry for each CVar.
		assertEquals(CVar.sCVars.size(), root.getPreferenceCount());
		PreferencesStart.enter(prefs, "Tilt", "-0.25");

		assertEquals(-0.25f, Character.vTilt.fval, 0f);
	}
}
