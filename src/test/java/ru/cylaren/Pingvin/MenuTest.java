/*
 * Each test that plays starts the whole game with GameStart.start, keeps it in g and drives it as
 * a user would, by taps at screen positions, tilt, Back and frame stepping. After each step it
 * checks the screen mode and open dialog that Gui reports. The obstacle test alone builds an
 * Achievements object by itself and feeds it events with no game running. The @After method tears
 * down whatever game a test started.
 */
package ru.cylaren.Pingvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cylaren.GameEngine.SoundSystem;

/**
 * The menu's side screens and dialogs, from the game's start by taps and Back: awards and their
 * notifications, collections, options, rating and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Set only by the tests that start a game; each test gets a new instance, so the Achievements
	 * test leaves it null.
	 */
	GameStart g;

	@After
	public void stop() {
		// Null for the test that never started a game, which has nothing to pause or destroy.
		if (g != null)
			g.controller.pause().stop().destroy();
	}

	/** Play, pack 1, level 1, no cheats, tutorial skipped: the penguin waits for a tap. */
	void playFirstLevel() throws Exception {
		// The same taps as PlayTest's startLevelOne, but only the screen reached at the end is
		// checked here, not each screen on the way.
		g.tap(0.5f, 0.64f);
		g.tap(0.5f, 0.75f);
		g.tap(0.14f, 0.8f);
		g.tap(0.7f, 0.1f);
		// These last two taps skip the tutorial, which sets tutorial to -1.
		g.tap(0.85f, 0.1f);
		g.tap(0.3f, 0.4f);
		assertEquals(Gui.LEVEL, g.gui().mode);
		assertEquals(-1, g.gui().tutorial);
	}

	/** Obstacle: a landing after a sword's hit that no death dive follows, ink or not between. */
	@Test
	public void aLandingThatEndsInADiveAfterAnInkMarkIsNoObstacle() {
		// Events go in as characters and are judged only when stopEvents closes the sequence, so
		// each count is read after that call.
		Achievements ach = new Achievements(RuntimeEnvironment.getApplication(), null);
		// Compared with the count it starts at rather than with zero, so earlier counts don't
		// matter.
		int had = ach.data[Achievements.Obstacle].count;
		for (char ev : "flL1D".toCharArray())
			ach.addEvent(ev);
		ach.stopEvents();
		assertEquals(had, ach.data[Achievements.Obstacle].count);
		// The same sequence without its trailing 'D' adds one Obstacle: had becomes had + 1.
		for (char ev : "flL1".toCharArray())
			ach.addEvent(ev);
		ach.stopEvents();
		assertEquals(had + 1, ach.data[Achievements.Obstacle].count);
	}

	@Test
	public void anAchievementEarnedInPlayIsNotifiedThenAwardedOnceAtItsTier() throws Exception {
		g = GameStart.start();
		final Gui gui = g.gui();
		final Achievements ach = g.activity.level.achSystem;
		Engine e = App.getInstance().engine;
		final int dive = Achievements.Diving;
		// One dive short of the beginner threshold, so the single dive in play below crosses it.
		ach.data[dive].count = e.beginner[dive] - 1;
		// The prize's item and amount are read before play, so the check after the notice expects
		// had + num of that item.
		int prize = ach.doPrize(e.Price_B[dive], true);
		int num = ach.doPrizeNum;
		ShopItems items = g.activity.level.itemSystem;
		int had = items.getNumItems(prize);

		playFirstLevel();
		// A strong sideways tilt sends the jumping penguin into the water, the dive that earns the
		// award and ends the run.
		g.tilt(9.5f, 0, 0);
		g.tap(0.5f, 0.5f);
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gui.notes.contains(dive);
			}
		});
		// Read as soon as the notice shows, so the prize is given in play, not when the award
		// screen opens.
		assertEquals(had + num, items.getNumItems(prize));
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Character.isDead;
			}
		});
		g.tap(0.7f, 0.3f);
		assertEquals(Gui.MENU, gui.mode);

		// Opening the awards screen shows the new award's dialog at once, while its state is still
		// NOVICE.
		g.tap(0.17f, 0.07f);
		assertEquals(Gui.AWARDS, gui.mode);
		assertEquals(1, gui.tier(dive));
		assertEquals(Gui.DLG_AWARD, gui.dialog);
		assertEquals(dive, gui.dialogArg);
		assertEquals(Achievements.STATE_NOVICE, ach.data[dive].state);
		// Closing the dialog marks the tier as shown; the item count after three frames proves the
		// prize was not given a second time.
		g.tap(0.5f, 0.38f);
		assertEquals(Achievements.STATE_NOVICE_SHOWN, ach.data[dive].state);
		g.frames(3);
		assertEquals(0, gui.dialog);
		assertEquals(had + num, items.getNumItems(prize));
	}

	@Test
	public void onlyACollectedItemOpensItsBonusLevel() throws Exception {
		g = GameStart.start();
		Gui gui = g.gui();
		// Only bit 3 is set, so item 3 is collected and item 2 is not.
		FishBonus.vCollections.set(1 << 3);
		g.tap(0.83f, 0.07f);
		assertEquals(Gui.COLLECTIONS, gui.mode);
		// Collection icons sit at x = 0.14 + i * 0.18; for i = 2 that is 0.50, an uncollected
		// item, so the screen stays put.
		g.tap(0.14f + 2 * 0.18f, 0.55f);
		assertEquals(Gui.COLLECTIONS, gui.mode);
		// Item 3 at x = 0.68 opens its bonus level, id 1003, on the cheats screen.
		g.tap(0.14f + 3 * 0.18f, 0.55f);
		assertEquals(Gui.CHEATS, gui.mode);
		assertEquals(1003, g.activity.level.getCurLevel());
		assertEquals("B3", g.activity.level.levelName);
		g.tap(0.7f, 0.1f);
		assertEquals(Gui.LEVEL, gui.mode);
	}

	@Test
	public void optionsSwitchEnginesLanguageAndSilenceTheSounds() throws Exception {
		g = GameStart.start();
		Engine e = App.getInstance().engine;
		g.tap(0.5f, 0.07f);
		assertEquals(Gui.OPTIONS, g.gui().mode);

		int lang = Level.vLanguage.ival;
		String title = e.strLOGO_SCREEN_NAME_OPTIONS.val;
		String award = e.achiveText[0];
		g.tap(0.5f, 0.55f);
		// The language index steps by one and wraps, so the last language goes back to 0.
		assertEquals((lang + 1) % Gui.LANGUAGES.length, Level.vLanguage.ival);
		assertNotEquals(title, e.strLOGO_SCREEN_NAME_OPTIONS.val);
		assertNotEquals(award, e.achiveText[0]);

		SoundSystem sounds = g.activity.mEngine.soundSys;
		SoundSystem.Sound click = g.activity.mEngine.hud.select_snd;
		// With sound on, play returns a stream other than -1; after the sound switch it returns
		// -1.
		assertNotEquals(-1, sounds.play(click));
		g.tap(0.3f, 0.75f);
		assertEquals(0, Level.vSoundEnabled.ival);
		assertEquals(-1, sounds.play(click));
	}

	@Test
	public void afterAClearedLevelRateOpensTheStoreAndBackThenYesExits() throws Exception {
		g = GameStart.start();
		final Gui gui = g.gui();
		playFirstLevel();
		// The phone is held flat, all of gravity on z.
		g.tilt(0, 0, 9.8f);
		g.tap(0.5f, 0.5f);
		// The clear board's buttons respond only once its delay has run.
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return gui.clearBoardTime >= Gui.CLEARBOARD_DELAY_MS;
			}
		});
		// Leaving a cleared level for the menu brings up the rate dialog.
		g.tap(0.25f, 0.15f);
		assertEquals(Gui.MENU, gui.mode);
		assertEquals(Gui.DLG_RATE, gui.dialog);
		// Yes starts a view intent for App.RATE_URL, which Robolectric records rather than opens.
		g.tap(0.3f, 0.4f);
		Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(rate);
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse(App.RATE_URL), rate.getData());
		g.frames(3);
		assertEquals(0, gui.dialog);

		// Back on the menu asks to exit; No closes the dialog and keeps isExit false, Yes sets it
		// and finishes the activity.
		g.back();
		assertEquals(Gui.DLG_EXIT, gui.dialog);
		g.tap(0.7f, 0.4f);
		assertEquals(0, gui.dialog);
		assertFalse(g.activity.isExit);
		g.back();
		g.tap(0.3f, 0.4f);
		assertTrue(g.activity.isExit);
		assertTrue(g.activity.isFinishing());
	}
}
