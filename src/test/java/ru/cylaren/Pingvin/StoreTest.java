/*
 * Each test starts from the same static state, reset in @Before, and a freshly started game. It
 * reaches the store, characters or levels screens by taps. Screen changes take frames, so waitMode
 * polls the Gui mode through GameStart.runUntil before any tap that needs the new screen. Fish and
 * other items are read and changed through the level's ShopItems, and holes() counts the level's
 * hole actors in the engine.
 */
package ru.cylaren.Pingvin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.GameObject;

/**
 * The store, the characters and the cheats, from the game's start by taps. Fish are given the way
 * the game keeps them, in the Fish item.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	GameStart g;
	ShopItems items;

	/**
	 * The statics are set before GameStart.start, so the game is started with them in place.
	 */
	@Before
	public void start() throws Exception {
		// The tests share one JVM, and progress, characters and the billing flag are statics: a fresh
		// install, whatever an earlier test left.
		Gui.dyz_flag = false;
		// Both packs, 0 and 1, have their max and current level reset.
		for (int p = 0; p < 2; ++p) {
			Level.vMaxLevelP[p].set(0);
			Level.vCurLevelP[p].set(0);
		}
		Level.vCurPack.set(0);
		Level.vMaxPack.set(0);
		Level.vAvailChars.set(1);
		Level.vCurCharacter.set(0);
		g = GameStart.start();
		items = g.activity.level.itemSystem;
	}

	@After
	public void stop() {
		// @Before always sets g, so no null check is needed.
		g.controller.pause().stop().destroy();
	}

	@Test
	public void packOfItemsCostsFish() throws Exception {
		int life = items.getNumItems(ShopItems.Life);
		int fish = items.getNumItems(ShopItems.Fish) + 100;
		items.incItem(ShopItems.Fish, 100);
		g.tap(0.5f, 0.42f);
		waitMode(Gui.STORE);
		// Turns the store to its next page.
		g.tap(0.65f, 0.05f);
		// Page 1 row 0 is Life: 3 for 40 fish, then 12 for 120 with 60 left.
		g.tap(0.3f, 0.76f);
		assertEquals(life + 3, items.getNumItems(ShopItems.Life));
		assertEquals(fish - 40, items.getNumItems(ShopItems.Fish));
		// The new Life count is written to preferences at once, under ItemCount0.
		assertEquals(life + 3, PreferenceManager.getDefaultSharedPreferences(g.activity).getInt("ItemCount0", 0));
		// Twelve lives cost 120 fish, more than remain, so the no-fish dialog opens and neither
		// count changes.
		g.tap(0.84f, 0.76f);
		assertEquals(Gui.DLG_NO_FISH, g.gui().dialog);
		assertEquals(life + 3, items.getNumItems(ShopItems.Life));
		assertEquals(fish - 40, items.getNumItems(ShopItems.Fish));
		g.tap(0.5f, 0.4f);
		assertEquals(0, g.gui().dialog);
	}

	@Test
	public void allLevelsOpensEveryLevel() throws Exception {
		// The full game was bought, so only the level progress locks levels past the demo.
		PingvinActivity.sp.edit().putInt("6RMB(Unlock)", 1).commit();
		Level level = g.activity.level;
		assertTrue(level.isClosedLevel(1));
		int fish = items.getNumItems(ShopItems.Fish);
		// 1000 is the price ResourcesTest reads as cFISH_NEED_TO_UNLOCK_ALL_LEVELS; the count
		// after purchase shows exactly that was spent.
		items.incItem(ShopItems.Fish, 1000);
		g.tap(0.5f, 0.42f);
		waitMode(Gui.STORE);
		g.tap(0.72f, 0.72f);
		assertEquals(fish, items.getNumItems(ShopItems.Fish));
		for (int n = 0; n < 100; ++n)
			assertFalse(level.isClosedLevel(n));
		// Pack 1's max level reaches 99, the last of the 100 checked.
		assertEquals(99, Level.vMaxLevelP[1].ival);
		g.back();
		g.tap(0.5f, 0.64f);
		g.tap(0.5f, 0.75f);
		waitMode(Gui.LEVELS);
		// Three page turns reach the last page of levels, whose tap below opens level 99.
		for (int i = 0; i < 3; ++i)
			g.tap(0.65f, 0.05f);
		g.tap(0.86f, 0.24f);
		waitMode(Gui.CHEATS);
		assertEquals(99, level.getCurLevel());
	}

	@Test
	public void fishForMoneyBringsNone() throws Exception {
		int fish = items.getNumItems(ShopItems.Fish);
		g.tap(0.5f, 0.42f);
		waitMode(Gui.STORE);
		g.tap(0.14f, 0.2f);
		g.runFor(500);
		// Billing is asked but adds no fish: neither the flag, the pending count nor the item
		// count moves.
		assertTrue(GameStart.billingAsked());
		assertFalse(Gui.dyz_flag);
		assertEquals(0, App.getInstance().engine.fishToAdd.get());
		assertEquals(fish, items.getNumItems(ShopItems.Fish));
		// Touches are heard again once the billing answered.
		g.tap(0.1f, 0.05f);
		waitMode(Gui.MENU);
	}

	@Test
	public void holeCheatRemovesHoles() throws Exception {
		PingvinActivity.sp.edit().putInt("6RMB(Unlock)", 1).commit();
		// Level 34 (33) has holes and offers Hole and Oil.
		Level.vMaxLevelP[0].set(33);
		// Two more blockers are added, so at least one is there to spend.
		items.incItem(ShopItems.HoleBlocked, 2);
		int n = items.getNumItems(ShopItems.HoleBlocked);
		g.tap(0.5f, 0.64f);
		g.tap(0.5f, 0.75f);
		waitMode(Gui.LEVELS);
		g.tap(0.65f, 0.05f);
		g.tap(0.68f, 0.66f);
		waitMode(Gui.CHEATS);
		assertEquals(33, g.activity.level.getCurLevel());
		assertTrue(holes() > 0);
		// Rows: Life, Hole, Oil.
		g.tap(0.88f, 0.54f);
		g.tap(0.3f, 0.1f);
		waitMode(Gui.LEVEL);
		assertEquals(0, holes());
		// The level starts with no holes, and one blocker has been spent.
		assertEquals(n - 1, items.getNumItems(ShopItems.HoleBlocked));
	}

	@Test
	public void pandaBoughtPlaysNextLevel() throws Exception {
		g.tap(0.5f, 0.53f);
		waitMode(Gui.CHARACTERS);
		// The panda's button; without enough fish it opens the no-fish dialog.
		g.tap(0.85f, 0.49f);
		assertEquals(Gui.DLG_NO_FISH, g.gui().dialog);
		g.tap(0.5f, 0.4f);
		int fish = items.getNumItems(ShopItems.Fish);
		// 300 matches cFISH_NEED_TO_UNLOCK_PANDA; after buying, the count is back where it was
		// before the gift.
		items.incItem(ShopItems.Fish, 300);
		g.tap(0.85f, 0.49f);
		assertEquals(Gui.DLG_BUY_CHARACTER, g.gui().dialog);
		g.tap(0.3f, 0.4f);
		assertEquals(fish, items.getNumItems(ShopItems.Fish));
		// Buying also selects the panda as the current character.
		assertEquals(1, Level.vCurCharacter.ival);
		g.back();
		g.tap(0.5f, 0.64f);
		g.tap(0.5f, 0.75f);
		waitMode(Gui.LEVELS);
		g.tap(0.14f, 0.8f);
		waitMode(Gui.CHEATS);
		g.tap(0.7f, 0.1f);
		waitMode(Gui.LEVEL);
		assertTrue(Character.sMe instanceof Panda);
	}

	/**
	 * Waits until the Gui reaches mode m, since a tap's screen change can take several frames.
	 */
	void waitMode(final int m) throws Exception {
		g.runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return g.gui().mode == m;
			}
		});
	}

	int holes() {
		GameEngine e = g.activity.mEngine;
		int n = 0;
		for (int i = 0; i < e.getNumActors(); ++i) {
			GameObject o = e.getActorByIndex(i);
			// Actors and scene objects may be null; holes are matched by the same animation object
			// as level.hole.
			if (o != null && o.mSceneObj != null && o.mSceneObj.anim == g.activity.level.hole)
				++n;
		}
		return n;
	}
}
