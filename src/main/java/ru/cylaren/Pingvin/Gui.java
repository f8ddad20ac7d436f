/*
 * Runs the game's immediate-mode interface: doHUD is called once a frame, builds the fonts lazily
 * through init, takes in fish bought for money, then hands control to one do* screen method chosen
 * by mode, and after that draws notifications and the open dialog. Screens draw through the
 * helpers picture, button and text, which set HUD context state (frame, colour, checkBack) just
 * before each doButton or doPicture call. changeMode resets page, pauses the game and hides the
 * scene outside play, and restarts the music. A level goes from playLevel through CHEATS to LEVEL,
 * and ends in the clear board or in game over.
 */
package ru.cylaren.Pingvin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.i.free.pay.PayInfo;
import com.solsavex.penguinjump.R;

import java.util.ArrayList;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.Camera;
import ru.cylaren.GameEngine.HUD;

/**
 * The game's whole interface: one screen a mode, drawn and tested for input every frame through
 * the HUD. Positions are fractions of the surface, y up. A dialog is drawn modal over any screen
 * from the frame after it was opened, so the Back or tap that opened it cannot also answer it.
 */
public class Gui {
	/**
	 * Values of mode; changeMode sets them and doHUD switches on them.
	 */
	public static final int MENU = 0;
	public static final int PACKS = 1;
	public static final int LEVELS = 2;
	public static final int CHEATS = 3;
	public static final int LEVEL = 4;
	public static final int CHARACTERS = 5;
	public static final int STORE = 6;
	public static final int PAUSE = 7;
	public static final int AWARDS = 8;
	public static final int COLLECTIONS = 9;
	public static final int ABOUT = 10;
	public static final int OPTIONS = 11;

	/**
	 * Values of dialog, where 0 means no dialog is open.
	 */
	static final int DLG_EXIT = 1;
	static final int DLG_RATE = 2;
	static final int DLG_BUY_CHARACTER = 3;
	static final int DLG_NO_FISH = 4;
	static final int DLG_SKIP_TUTORIAL = 5;
	static final int DLG_AWARD = 6;

	/**
	 * Frames of the "buttons" anim for the buttons that carry no word. B_SLIDER is the slider's
	 * track and the next frame its knob.
	 */
	static final int B_PLAIN = 0, B_BACK = 1, B_PAUSE = 2, B_RESUME = 3, B_RETRY = 4, B_MENU = 5,
			B_NEXT = 6, B_PREV = 7, B_SKIP = 8, B_SOUND_ON = 9, B_SOUND_OFF = 10, B_MUSIC_ON = 11,
			B_MUSIC_OFF = 12, B_ON = 13, B_OFF = 14, B_SLIDER = 15;

	/**
	 * A fixed frame length: doHUD returns it as its delay, and inkTime, noteTime and
	 * clearBoardTime move by it once a frame rather than by measured time.
	 */
	static final int FRAME_MS = 30;
	static final int INK_MS = 4000;
	static final int NOTE_MS = 3000;
	static final int CLEARBOARD_DELAY_MS = 1000;
	/**
	 * Opaque mid grey, the tint of locked or unearned items.
	 */
	static final int GRAY = 0xFF808080;
	static final int FONT_TITLE = 0, FONT_TEXT = 1;
	/**
	 * Glyph widths as fractions of the surface width; text() works out the matching height.
	 */
	static final float TITLE = 0.06f, TEXT = 0.045f, SMALL = 0.035f;
	static final float PI = (float) Math.PI;

	/**
	 * Indexed by item id, the same row number the store and the cheats screen use.
	 */
	static final int[] SHOP_TEXT = {R.xml.str_shop_text_life, R.xml.str_shop_text_skip,
			R.xml.str_shop_text_respawn, R.xml.str_shop_text_star, R.xml.str_shop_text_seal,
			R.xml.str_shop_text_fish, R.xml.str_shop_text_octo, R.xml.str_shop_text_shark,
			R.xml.str_shop_text_hole, R.xml.str_shop_text_wind, R.xml.str_shop_text_iceberg,
			R.xml.str_shop_text_oil, R.xml.str_shop_text_dolphin, R.xml.str_shop_text_crack,
			R.xml.str_shop_text_melt};
	/**
	 * Items below CARDS.length are drawn as cards, the rest as icons (see itemPicture).
	 */
	static final int[] CARDS = {R.xml.life_save_card, R.xml.skip_card, R.xml.revive_card};
	static final int[] TUTORIAL = {R.xml.str_game_tutorial_forward_text,
			R.xml.str_game_tutorial_backward_text, R.xml.str_game_tutorial_left_text,
			R.xml.str_game_tutorial_right_text, R.xml.str_game_tutorial_center_text};
	/**
	 * Indexed by stars minus one, clamped at 0, so 0 or 1 star both show the first rank.
	 */
	static final int[] RANKS = {R.xml.str_passable, R.xml.str_good, R.xml.str_great,
			R.xml.str_excellent, R.xml.str_super};
	static final int[] SCORING = {R.xml.str_clearbord_scoring_fish, R.xml.str_clearbord_scoring_flag,
			R.xml.str_clearbord_scoring_time, R.xml.str_clearbord_scoring_final};
	static final int[] ABOUT_PAGES = {R.xml.zabout_1, R.xml.zabout_2, R.xml.zabout_3, R.xml.zabout_4};
	static final int[] PACK_TITLES = {R.xml.str_meteorite, R.xml.str_poachers, R.xml.str_comingsoon};
	static final int[] CHARACTER_DESC = {R.xml.str_character_penguin_desc,
			R.xml.str_character_panda_desc, R.xml.str_character_android_desc};
	static final int[] COLLECTION_TEXT = {R.xml.str_collection_text_1, R.xml.str_collection_text_2,
			R.xml.str_collection_text_3};
	/**
	 * Picked by level / 25, wrapped: level 60 gives 2, so game_3 plays.
	 */
	static final int[] GAME_MUSIC = {R.raw.game_1, R.raw.game_2, R.raw.game_3, R.raw.game_4};
	static final String[] PRODUCTS = {App.GOO_PRODUCT1_INDEX, App.GOO_PRODUCT2_INDEX,
			App.GOO_PRODUCT3_INDEX, App.GOO_PRODUCT4_INDEX};
	/**
	 * Indexed by Level.vLanguage, which doOptions cycles through.
	 */
	static final String[] LANGUAGES = {"EN", "RU", "ES", "PT", "FR", "IT", "DE"};
	/**
	 * Font i takes entry i; any font past the end of this table reuses the last entry.
	 */
	static final String[] FONT_ANIMS = {"font_logo", "font_blue_and_white", "font_blue"};

	public int mode = MENU;
	/**
	 * -1 while no clear board is shown; otherwise the milliseconds since levelDone started it.
	 */
	public int clearBoardTime = -1;
	public Rain rain = new Rain();
	public AnimationMgr.Anim[] fonts;
	public SparseIntArray[] fontsMapping;
	/**
	 * Set when a money product is tapped in the store; being volatile, its writes are seen by
	 * other threads.
	 */
	public static volatile boolean dyz_flag = false;
	/**
	 * Tracks whether mode is MENU; changeMode keeps it in step.
	 */
	public static boolean bIsDrawMainmenu = true;

	PingvinActivity game;
	Level level;
	Engine engine;
	AnimationMgr mgr;
	SharedPreferences prefs;
	HUD.Context ui;
	FxDecor decor;
	FxDust dust = new FxDust();
	MediaPlayer music;
	AnimationMgr.Anim buttons, packs, special, store, achievements, collections, characterSelect,
			itemIcons, fishUi, inkAnim, rainAnim, dialogs, baners, clear, tutorialHand;
	AnimationMgr.Anim[] minis = new AnimationMgr.Anim[3];

	/**
	 * dialogArg holds the character index for DLG_BUY_CHARACTER and the achievement index for
	 * DLG_AWARD.
	 */
	int dialog = 0;
	int dialogArg = 0;
	int page = 0;
	/**
	 * -1 when no tutorial is running; otherwise an index into TUTORIAL.
	 */
	int tutorial = -1;
	/**
	 * Milliseconds of ink left; inkNum is the number of blots drawn.
	 */
	int inkTime = 0;
	int inkNum = 0;
	/**
	 * Counts doHUD calls; the looping anims pick their frame from it, e.g. frames / 4 gives one
	 * frame every four calls.
	 */
	int frames = 0;
	boolean inAppsInited = false;
	/**
	 * bestScore is read in startLevel, before the level is played, so newRecord compares against
	 * the record as it stood before this run.
	 */
	int fishPts, precisionPts, timePts, bestScore;
	boolean showMedal, newRecord;
	/**
	 * Queue of achievement indices; the head is shown for NOTE_MS, then removed.
	 */
	ArrayList<Integer> notes = new ArrayList<Integer>();
	int noteTime = 0;

	public Gui(PingvinActivity game) {
		this.game = game;
		level = game.level;
		engine = App.sInstance.engine;
		mgr = game.mEngine.animMgr;
		prefs = PreferenceManager.getDefaultSharedPreferences(game);
		// Called last because changeMode uses game, level and the engine, which must already be
		// set.
		changeMode(MENU);
	}

	/**
	 * Takes the anims, fonts and button sound again after the engine reloaded its resources. The
	 * fonts need Engine's tables, so they wait until the engine has loaded them.
	 */
	public void init() {
		buttons = mgr.getAnim("buttons");
		packs = mgr.getAnim("packs");
		special = mgr.getAnim("special");
		store = mgr.getAnim("store");
		achievements = mgr.getAnim("achievements");
		collections = mgr.getAnim("collections");
		characterSelect = mgr.getAnim("character_select");
		itemIcons = mgr.getAnim("item_icons");
		fishUi = mgr.getAnim("fish_ui");
		inkAnim = mgr.getAnim("ink");
		rainAnim = mgr.getAnim("rain");
		dialogs = mgr.getAnim("dialogs");
		baners = mgr.getAnim("baners");
		clear = mgr.getAnim("clear");
		tutorialHand = mgr.getAnim("tutorial_hand");
		minis[0] = mgr.getAnim("pingvin_jump_mini");
		minis[1] = mgr.getAnim("panda_jump_mini");
		minis[2] = mgr.getAnim("robot_jump_mini");
		// The select sound is loaded again on every init, and the saved sound setting is applied
		// to the sound system.
		game.mEngine.hud.select_snd = game.mEngine.soundSys.load(R.raw.select);
		game.mEngine.soundSys.setSoundsEnabled(Level.vSoundEnabled.ival != 0);
		// While the engine is still loading, fonts stays null and doHUD calls init again on the
		// next frame.
		if (engine.engineIsLoaded) {
			// Glyph k of font i is character k of its Fonts.all entry.
			String[] chars = engine.fonts_mapping;
			fonts = new AnimationMgr.Anim[chars.length];
			fontsMapping = new SparseIntArray[chars.length];
			for (int i = 0; i < chars.length; ++i) {
				fonts[i] = mgr.getAnim(FONT_ANIMS[Math.min(i, FONT_ANIMS.length - 1)]);
				fontsMapping[i] = new SparseIntArray();
				// k also stops at the anim's frame count, so no character maps past the last
				// frame: with "ABC" and two frames, C gets no glyph.
				for (int k = 0; k < chars[i].length() && k < fonts[i].frames.length; ++k)
					fontsMapping[i].put(chars[i].charAt(k), k);
			}
		}
	}

	public int doHUD(HUD hud) {
		ui = hud.context;
		// Nothing is drawn until the fonts exist.
		if (fonts == null) {
			init();
			if (fonts == null)
				return FRAME_MS;
		}
		++frames;
		// Fish bought for money arrive from the billing callbacks.
		int f = engine.fishToAdd.getAndSet(0);
		if (f > 0) {
			level.itemSystem.incItem(ShopItems.Fish, f);
			level.itemSystem.save(game);
		}
		// dialog is read before the screen runs; if the screen opens or swaps the dialog in this
		// frame, the two differ and doDialog waits for the next frame.
		int dlg = dialog;
		switch (mode) {
		case MENU: doMenu(); break;
		case PACKS: doPacks(); break;
		case LEVELS: doLevels(); break;
		case CHEATS: doCheats(); break;
		case LEVEL: doLevel(); break;
		case CHARACTERS: doCharacters(); break;
		case STORE: doStore(); break;
		case PAUSE: doPause(); break;
		case AWARDS: doAwards(); break;
		case COLLECTIONS: doCollections(); break;
		case ABOUT: doAbout(); break;
		case OPTIONS: doOptions(); break;
		}
		// Drawn after the screen so the banner lies on top, but before the dialog.
		doNotifications();
		if (dlg != 0 && dialog == dlg)
			doDialog();
		return FRAME_MS;
	}

	/**
	 * The engine runs the level only in LEVEL mode, and shows the scene only with the level's
	 * screens.
	 */
	public void changeMode(int m) {
		mode = m;
		page = 0;
		bIsDrawMainmenu = m == MENU;
		game.pauseGame(m != LEVEL);
		game.mEngine.mScene.hideScene = m != CHEATS && m != LEVEL && m != PAUSE;
		// e.g. level 37 of the pack opens page 37 / 25 = 1.
		if (m == LEVELS)
			page = level.getCurLevInPack() / 25;
		else if (m == AWARDS)
			level.achSystem.checkNotify();
		else if (m == STORE) {
			// PayInfo is set up each time the store opens, while the in-app billing is set up only
			// on the first visit.
			PayInfo.init();
			if (!inAppsInited) {
				inAppsInited = true;
				game.initInApps();
			}
		}
		resumeMusic();
	}

	public void levelDone(int fishPts, int precisionPts, int timePts, int totalScores, boolean showMedal) {
		this.fishPts = fishPts;
		this.precisionPts = precisionPts;
		this.timePts = timePts;
		this.showMedal = showMedal;
		newRecord = fishPts + precisionPts + timePts > bestScore;
		clearBoardTime = 0;
	}

	public void resumeMusic() {
		// PAUSE gets no track (0); the pack and level maps share one track, play uses GAME_MUSIC,
		// and the other screens use the menu track.
		int t = mode == PAUSE ? 0 : mode == PACKS || mode == LEVELS ? R.raw.map_1
				: mode == CHEATS || mode == LEVEL ? GAME_MUSIC[level.getCurLevel() / 25 % GAME_MUSIC.length]
				: R.raw.menu_1;
		MediaPlayer mp = null;
		// The new player is loaded before the old one is paused; with music off or in PAUSE, mp
		// stays null, so the old track is paused and music is cleared.
		if (t != 0 && Level.vMusicEnabled.ival != 0)
			mp = game.mEngine.soundSys.loadMusic(t);
		pauseMusic();
		music = mp;
		if (mp != null)
			game.mEngine.soundSys.playMusic(mp);
	}

	public void pauseMusic() {
		if (music != null && music.isPlaying())
			music.pause();
	}

	public boolean isInkNow() {
		return inkTime > 0;
	}

	public void makeInk(int n) {
		// The start event fires only when no ink is running; a second blot during ink just resets
		// the timer to the full INK_MS and changes the count.
		if (!isInkNow())
			level.achSystem.addEvent(Achievements.Ev_InkStart);
		inkTime = INK_MS;
		inkNum = n;
	}

	public void addNotification(int type) {
		notes.add(type);
	}

	// ------------------------------------------------------------------ screens

	void doMenu() {
		picture(0.5f, 0.85f, 0.8f, 0.18f, sprite(R.xml.menu_logo), 0);
		if (ui.doButton(0.5f, 0.64f, 0.5f, 0.09f, sprite(R.xml.button_play)))
			changeMode(PACKS);
		if (ui.doButton(0.5f, 0.53f, 0.5f, 0.09f, sprite(R.xml.button_sclect)))
			changeMode(CHARACTERS);
		if (ui.doButton(0.5f, 0.42f, 0.5f, 0.09f, sprite(R.xml.button_store)))
			changeMode(STORE);
		if (ui.doButton(0.5f, 0.31f, 0.5f, 0.09f, sprite(R.xml.button_about)))
			changeMode(ABOUT);
		if (game.payClass.isDemo(4) && ui.doButton(0.5f, 0.2f, 0.5f, 0.09f, sprite(R.xml.button_unlock)))
			game.payClass.showRemindDialog();
		if (button(0.17f, 0.07f, 0.26f, 0.07f, B_PLAIN, engine.strBUTTON_AWARDS.val))
			changeMode(AWARDS);
		if (button(0.5f, 0.07f, 0.26f, 0.07f, B_PLAIN, engine.strLOGO_SCREEN_NAME_OPTIONS.val))
			changeMode(OPTIONS);
		if (button(0.83f, 0.07f, 0.26f, 0.07f, B_PLAIN, engine.strLOGO_SCREEN_NAME_COLLECTIONS.val))
			changeMode(COLLECTIONS);
		// Back is tested first, so it opens the exit dialog; the rate dialog is offered only when
		// no dialog is open and some score has been saved.
		if (back())
			dialog = DLG_EXIT;
		else if (dialog == 0 && game.showRateOnMainMenu && prefs.getInt("totalScores", 0) > 0)
			dialog = DLG_RATE;
	}

	void doPacks() {
		for (int p = 0; p < PACK_TITLES.length; ++p) {
			float y = 0.75f - p * 0.25f;
			// Only packs 0 and 1 can ever open, and only up to the highest unlocked pack; a tap on
			// a closed pack is drawn but ignored.
			boolean open = p < 2 && p <= level.getMaxPack();
			if (!open)
				ui.setColor(GRAY);
			ui.setFrame(p);
			if (ui.doButton(0.5f, y, 0.8f, 0.2f, packs) && open) {
				level.setCurPack(p);
				changeMode(LEVELS);
			}
			picture(0.5f, y, 0.6f, 0.06f, sprite(PACK_TITLES[p]), 0);
		}
		if (backButton())
			changeMode(MENU);
	}

	void doLevels() {
		int pack = level.getCurPack();
		for (int i = 0; i < 25; ++i) {
			// n counts levels within the pack, while id = pack * 100 + n keys the demo check and
			// the saved progress: pack 1, page 0, i 7 gives n 7, id 107, at x 0.50, y 0.66.
			int n = page * 25 + i;
			int id = pack * 100 + n;
			float x = 0.14f + (i % 5) * 0.18f;
			float y = 0.8f - (i / 5) * 0.14f;
			boolean closed = level.isClosedLevel(n);
			boolean demo = game.payClass.isDemo(id);
			if (closed || demo)
				ui.setColor(GRAY);
			// A closed level ignores the tap; a demo level only shows the reminder.
			if (button(x, y, 0.14f, 0.09f, B_PLAIN, Integer.toString(n + 1)) && !closed) {
				if (demo)
					game.payClass.showRemindDialog();
				else {
					level.setCurLevel(n);
					playLevel();
				}
			}
			picture(x, y - 0.06f, 0.12f, 0.025f, fishUi, prefs.getInt("LevelProgress" + id, 0));
		}
		// Four pages of 25 give 100 levels a pack.
		pager(4);
		if (backButton())
			changeMode(PACKS);
	}

	/**
	 * The level is loaded before its cheats are offered, so that its items are known.
	 */
	void doCheats() {
		picture(0.5f, 0.9f, 0.7f, 0.08f, sprite(R.xml.str_cheats_logo), 0);
		picture(0.5f, 0.8f, 0.8f, 0.08f, sprite(R.xml.str_dialog_cheat_text), 0);
		ShopItems items = level.itemSystem;
		// Life always comes first, followed by the level's own items.
		int[] cheats = cheatItems();
		for (int i = 0; i < cheats.length; ++i) {
			int item = cheats[i];
			float y = 0.66f - i * 0.12f;
			itemPicture(item, 0.12f, y);
			picture(0.45f, y, 0.45f, 0.05f, sprite(SHOP_TEXT[item]), 0);
			text(FONT_TEXT, "x" + items.getNumItems(item), 0.72f, y, SMALL);
			boolean on = items.isSwitchedOn(item);
			if (button(0.88f, y, 0.15f, 0.08f, on ? B_ON : B_OFF, null)) {
				// A cheat already paid for this level is switched on without a charge.
				if (items.checkCheat(item, level))
					items.setEnableForce(item, !on);
				else
					items.setEnable(item, !on);
			}
		}
		picture(0.5f, 0.2f, 0.8f, 0.06f, sprite(R.xml.str_dialog_use_cheat), 0);
		// Yes applies every listed cheat and reloads the level; No plays the level that is already
		// loaded; Back leaves for the level list.
		if (ui.doButton(0.3f, 0.1f, 0.3f, 0.08f, sprite(R.xml.str_button_yes))) {
			for (int i = 0; i < cheats.length; ++i)
				items.doCheat(cheats[i], level.getCurLevel(), game);
			restartLevel();
		}
		if (ui.doButton(0.7f, 0.1f, 0.3f, 0.08f, sprite(R.xml.str_button_no)))
			changeMode(LEVEL);
		if (back())
			changeMode(LEVELS);
	}

	void doLevel() {
		// The effects are drawn before the counters so that the HUD lies on top.
		decor.update(ui, level);
		if (level.isWindNow())
			dust.update(ui, level);
		rain.update(ui, rainAnim);
		doInk();
		picture(0.07f, 0.95f, 0.09f, 0.05f, fishUi, 0);
		text(FONT_TEXT, FishBonus.sNumFishes + "/" + FishBonus.sTotalFishes, 0.22f, 0.95f, SMALL);
		picture(0.58f, 0.95f, 0.2f, 0.04f, sprite(R.xml.str_level), 0);
		text(FONT_TEXT, Integer.toString(level.getCurLevInPack() + 1), 0.75f, 0.95f, SMALL);
		// While the clear board shows, it replaces the pause, game-over and tutorial controls.
		if (clearBoardTime >= 0) {
			doClearBoard();
			return;
		}
		ui.checkBack = true;
		// Pause wins over the other controls; otherwise death shows game over, then the tutorial,
		// and only then does a full-screen tap start a jump, and only while the character is
		// stopped.
		if (button(0.92f, 0.95f, 0.13f, 0.07f, B_PAUSE, null))
			changeMode(PAUSE);
		else if (Character.isDead)
			doGameOver();
		else if (tutorial >= 0)
			doTutorial();
		else if (Character.sMe != null && Character.mode == Character.STOP_MODE
				&& ui.doButton(0.5f, 0.5f, 1f, 1f, null))
			Character.sMe.startJump(1);
	}

	void doTutorial() {
		picture(0.5f, 0.62f, 0.8f, 0.1f, sprite(TUTORIAL[tutorial]), 0);
		picture(0.5f, 0.45f, 0.2f, 0.12f, tutorialHand, frames / 4 % tutorialHand.frames.length);
		if (button(0.85f, 0.1f, 0.18f, 0.08f, B_SKIP, null))
			dialog = DLG_SKIP_TUTORIAL;
		else if (ui.doButton(0.5f, 0.5f, 1f, 1f, null) && ++tutorial == TUTORIAL.length)
			tutorial = -1;
	}

	/**
	 * PingvinActivity.levelDone has saved the scores; its buttons wait for the penguin's win.
	 */
	void doClearBoard() {
		clearBoardTime += FRAME_MS;
		picture(0.5f, 0.5f, 0.9f, 0.75f, clear, 0);
		picture(0.5f, 0.82f, 0.6f, 0.08f, sprite(R.xml.str_complete), 0);
		if (showMedal)
			picture(0.82f, 0.82f, 0.15f, 0.09f, clear, 1);
		int[] pts = {fishPts, precisionPts, timePts, fishPts + precisionPts + timePts};
		for (int i = 0; i < pts.length; ++i) {
			float y = 0.7f - i * 0.06f;
			picture(0.38f, y, 0.45f, 0.05f, sprite(SCORING[i]), 0);
			text(FONT_TEXT, Integer.toString(pts[i]), 0.8f, y, TEXT);
		}
		int stars = prefs.getInt("LevelProgress" + level.getCurLevel(), 0);
		picture(0.5f, 0.44f, 0.5f, 0.06f, sprite(RANKS[Math.max(stars - 1, 0)]), 0);
		picture(0.5f, 0.38f, 0.3f, 0.04f, fishUi, stars);
		if (newRecord)
			picture(0.5f, 0.31f, 0.5f, 0.06f, sprite(R.xml.str_newrecord), 0);
		// At 30 ms a frame the buttons appear on the 34th frame, when 1020 ms have passed.
		if (clearBoardTime < CLEARBOARD_DELAY_MS)
			return;
		if (button(0.25f, 0.15f, 0.18f, 0.09f, B_MENU, null))
			changeMode(MENU);
		if (button(0.5f, 0.15f, 0.18f, 0.09f, B_RETRY, null))
			restartLevel();
		if (button(0.75f, 0.15f, 0.18f, 0.09f, B_NEXT, null))
			nextLevel();
	}

	void doGameOver() {
		picture(0.5f, 0.5f, 0.9f, 0.6f, dialogs, 0);
		picture(0.5f, 0.72f, 0.6f, 0.08f, sprite(R.xml.str_gameover), 0);
		ShopItems items = level.itemSystem;
		// A card only acts when decItem succeeds, so with none in stock the tap does nothing.
		if (card(0.3f, 0.52f, R.xml.revive_card, engine.strBUTTON_RESPAWN.val, ShopItems.Continue)
				&& items.decItem(ShopItems.Continue, 1))
			Character.sMe.respawn();
		if (card(0.7f, 0.52f, R.xml.skip_card, engine.strBUTTON_SKIP_LEVEL.val, ShopItems.SkipLevel)
				&& items.decItem(ShopItems.SkipLevel, 1))
			nextLevel();
		if (button(0.3f, 0.3f, 0.18f, 0.09f, B_RETRY, null))
			restartLevel();
		if (button(0.7f, 0.3f, 0.18f, 0.09f, B_MENU, null))
			changeMode(MENU);
	}

	void doPause() {
		picture(0.5f, 0.8f, 0.6f, 0.1f, sprite(R.xml.str_pause), 0);
		ui.checkBack = true;
		if (button(0.5f, 0.64f, 0.2f, 0.1f, B_RESUME, null))
			changeMode(LEVEL);
		if (button(0.5f, 0.5f, 0.2f, 0.1f, B_RETRY, null))
			restartLevel();
		if (button(0.5f, 0.36f, 0.2f, 0.1f, B_MENU, null))
			changeMode(MENU);
		soundButtons(0.2f);
	}

	void doCharacters() {
		picture(0.5f, 0.9f, 0.7f, 0.08f, sprite(R.xml.str_character_select), 0);
		// The penguin costs nothing; the other two prices come from the engine's tables.
		int[] cost = {0, engine.cFISH_NEED_TO_UNLOCK_PANDA.val, engine.cFISH_NEED_TO_UNLOCK_ROBOT.val};
		for (int k = 0; k < 3; ++k) {
			float y = 0.72f - k * 0.23f;
			picture(0.15f, y, 0.22f, 0.13f, minis[k], frames / 3 % minis[k].frames.length);
			if (k == 0)
				text(FONT_TEXT, engine.strCHARACTER_NAME_PENGUIN.val, 0.5f, y + 0.06f, TEXT);
			else
				picture(0.5f, y + 0.06f, 0.4f, 0.05f, sprite(k == 1 ? R.xml.title_panda : R.xml.title_android), 0);
			picture(0.5f, y - 0.03f, 0.45f, 0.08f, sprite(CHARACTER_DESC[k]), 0);
			// Bit k of vAvailChars marks character k as owned; button frame 1 means selected, 0
			// owned and 2 locked.
			boolean avail = (Level.vAvailChars.ival & (1 << k)) != 0;
			ui.setFrame(Level.vCurCharacter.ival == k ? 1 : avail ? 0 : 2);
			// An owned character is selected at once; a locked one opens the not-enough-fish
			// dialog or a confirmation, and onYes charges for it.
			if (ui.doButton(0.85f, y, 0.2f, 0.1f, characterSelect)) {
				if (avail)
					Level.vCurCharacter.set(k);
				else if (level.itemSystem.getNumItems(ShopItems.Fish) < cost[k])
					dialog = DLG_NO_FISH;
				else {
					dialog = DLG_BUY_CHARACTER;
					dialogArg = k;
				}
			}
			if (!avail)
				text(FONT_TEXT, Integer.toString(cost[k]), 0.85f, y - 0.08f, SMALL);
		}
		fishBalance();
		if (backButton())
			changeMode(MENU);
	}

	/**
	 * Page 0: the specials, the powerups pack and fish for money; then the items of the Cheats
	 * table, four a page, each in packs of 3, 6, 9 and 12 (row r of the table is item r).
	 */
	void doStore() {
		text(FONT_TITLE, engine.strLOGO_SCREEN_NAME_STORE.val, 0.5f, 0.93f, TITLE);
		ShopItems items = level.itemSystem;
		// One row per item id; rows also sets how many item pages there are.
		int rows = engine.id.length;
		if (page == 0) {
			if (offer(0.28f, 0.72f, sprite(R.xml.powers_package), 0, engine.strSPECIAL_POWERUPS_LOGO.val, 0,
					engine.cFISH_NEED_TO_BUY_POVERUPS_PACK.val, true)) {
				// The pack adds 3 of every item from StarBlocked to the last row.
				for (int r = ShopItems.StarBlocked; r < rows; ++r)
					items.incItem(r, 3);
				items.save(game);
			}
			// An offer is greyed and not charged once what it unlocks is already open.
			if (offer(0.72f, 0.72f, special, 0, engine.strSPECIAL_ALL_LEVELS_LOGO.val,
					R.xml.str_special_all_levels_description, engine.cFISH_NEED_TO_UNLOCK_ALL_LEVELS.val,
					!level.isAllLevelsOpen())) {
				level.openAllLevels();
				items.save(game);
			}
			if (offer(0.28f, 0.42f, special, 1, engine.strSPECIAL_POACHERS_LOGO.val,
					R.xml.str_special_poachers_description, engine.cFISH_NEED_TO_UNLOCK_POACHERS.val,
					level.getMaxPack() < 1)) {
				Level.vMaxPack.set(1);
				items.save(game);
			}
			for (int j = 0; j < PRODUCTS.length; ++j) {
				float x = 0.14f + j * 0.24f;
				ui.setFrame(j + 1);
				if (ui.doButton(x, 0.2f, 0.2f, 0.1f, store)) {
					dyz_flag = true;
					engine.letsPay(PRODUCTS[j], game);
				}
				text(FONT_TEXT, "+" + PayInfo.nub.get(PRODUCTS[j]), x, 0.13f, SMALL);
			}
		} else {
			int[][] prices = {engine.cheats3, engine.cheats6, engine.cheats9, engine.cheats12};
			for (int i = 0; i < 4; ++i) {
				// e.g. page 2, i 1 shows row r = 5.
				int r = (page - 1) * 4 + i;
				if (r >= rows)
					break;
				float y = 0.78f - i * 0.19f;
				itemPicture(r, 0.1f, y);
				picture(0.5f, y + 0.045f, 0.6f, 0.045f, sprite(SHOP_TEXT[r]), 0);
				text(FONT_TEXT, "x" + items.getNumItems(r), 0.9f, y + 0.045f, SMALL);
				for (int j = 0; j < prices.length; ++j) {
					float x = 0.3f + j * 0.18f;
					int n = 3 * (j + 1);
					// pay runs only after a tap; pack j costs prices[j][r] fish for 3, 6, 9 or 12
					// items.
					if (button(x, y - 0.02f, 0.14f, 0.06f, B_PLAIN, Integer.toString(n)) && pay(prices[j][r])) {
						items.incItem(r, n);
						items.save(game);
					}
					text(FONT_TEXT, Integer.toString(prices[j][r]), x, y - 0.07f, SMALL);
				}
			}
		}
		// Page 0 plus the item pages rounded up: 15 rows give 1 + 18 / 4 = 5 pages.
		pager(1 + (rows + 3) / 4);
		fishBalance();
		if (backButton())
			changeMode(MENU);
	}

	void doAwards() {
		Achievements ach = level.achSystem;
		int done = 0;
		for (int i = 0; i < Achievements.NUM; ++i)
			done += tier(i);
		text(FONT_TITLE, engine.strLOGO_SCREEN_NAME_AWARDS.val, 0.5f, 0.94f, TITLE);
		// Each achievement gives up to 3 tiers: with 20 achievements and 15 tiers reached, 15 *
		// 100 / 60 shows 25%.
		text(FONT_TEXT, engine.strAWARDS_PERCENTAGE.val + " " + done * 100 / (3 * Achievements.NUM) + "%",
				0.5f, 0.88f, SMALL);
		for (int k = 0; k < 5; ++k) {
			int i = page * 5 + k;
			if (i >= Achievements.NUM)
				break;
			float y = 0.76f - k * 0.14f;
			int t = tier(i);
			// The tier is clamped at 2, so a master shows the master threshold as its target.
			int[] next = {engine.beginner[i], engine.expert[i], engine.master[i]};
			if (t == 0)
				ui.setColor(GRAY);
			picture(0.1f, y, 0.14f, 0.09f, achievements, i);
			text(FONT_TEXT, engine.achiveText[i], 0.6f, y + 0.025f, SMALL);
			text(FONT_TEXT, rank(t) + " " + ach.data[i].count + "/" + next[Math.min(t, 2)], 0.6f, y - 0.03f, SMALL);
		}
		pager((Achievements.NUM + 4) / 5);
		if (backButton())
			changeMode(MENU);
		// A tier reached but not yet shown is shown once, then marked *_SHOWN.
		for (int i = 0; dialog == 0 && i < Achievements.NUM; ++i) {
			int s = ach.data[i].state;
			if (s == Achievements.STATE_NOVICE || s == Achievements.STATE_EXPERT || s == Achievements.STATE_MASTER) {
				dialog = DLG_AWARD;
				dialogArg = i;
			}
		}
	}

	void doCollections() {
		text(FONT_TITLE, engine.strLOGO_SCREEN_NAME_COLLECTIONS.val, 0.5f, 0.93f, TITLE);
		picture(0.5f, 0.8f, 0.8f, 0.1f, sprite(COLLECTION_TEXT[page]), 0);
		for (int i = 0; i < 10; ++i) {
			int k = page * 10 + i;
			// Bit k of vCollections marks collection k as found; collection levels are numbered
			// 1000 + k.
			boolean got = (FishBonus.vCollections.ival & (1 << k)) != 0;
			if (!got)
				ui.setColor(GRAY);
			ui.setFrame(k);
			if (ui.doButton(0.14f + (i % 5) * 0.18f, 0.55f - (i / 5) * 0.2f, 0.15f, 0.12f, collections) && got) {
				level.setCurLevel(1000 + k);
				playLevel();
			}
		}
		pager(COLLECTION_TEXT.length);
		if (backButton())
			changeMode(MENU);
	}

	void doAbout() {
		picture(0.5f, 0.5f, 0.9f, 0.8f, sprite(ABOUT_PAGES[page]), 0);
		// Back is tested before the page tap; a tap past the last page returns to the menu.
		if (backButton())
			changeMode(MENU);
		else if (ui.doButton(0.5f, 0.5f, 1f, 1f, null) && ++page == ABOUT_PAGES.length)
			changeMode(MENU);
	}

	void doOptions() {
		text(FONT_TITLE, engine.strLOGO_SCREEN_NAME_OPTIONS.val, 0.5f, 0.93f, TITLE);
		soundButtons(0.75f);
		if (button(0.5f, 0.55f, 0.6f, 0.09f, B_PLAIN,
				engine.strBUTTON_LANGUAGE.val + " " + LANGUAGES[Level.vLanguage.ival])) {
			// Wraps from the last language back to 0.
			Level.vLanguage.set((Level.vLanguage.ival + 1) % LANGUAGES.length);
			engine.changeLanguage(Level.vLanguage.ival);
		}
		// The slider runs over vTilt's range [-pi, pi].
		float tilt = (Character.vTilt.fval + PI) / (2 * PI);
		ui.setFrame(B_SLIDER);
		float s = ui.doVSlider(0.5f, 0.28f, 0.12f, 0.3f, buttons, buttons, tilt);
		// vTilt is written only when the slider moved.
		if (s != tilt)
			Character.vTilt.set(s * 2 * PI - PI);
		if (backButton())
			changeMode(MENU);
	}

	void doDialog() {
		ui.setModal();
		picture(0.5f, 0.5f, 0.9f, 0.4f, dialogs, 0);
		int d = dialog;
		if (d == DLG_RATE) {
			text(FONT_TEXT, engine.strDIALOG_RATING.val, 0.5f, 0.6f, TEXT);
			if (button(0.3f, 0.4f, 0.3f, 0.08f, B_PLAIN, engine.strBUTTON_RATE.val)) {
				dialog = 0;
				game.showRateOnMainMenu = false;
				// The store page is started on the activity's UI thread through runOnUiThread.
				game.runOnUiThread(new Runnable() {
					public void run() {
						game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.RATE_URL)));
					}
				});
			}
			// Set before Later, so Back answers Later.
			ui.checkBack = true;
			if (button(0.7f, 0.4f, 0.3f, 0.08f, B_PLAIN, engine.strBUTTON_LATER.val)) {
				dialog = 0;
				game.showRateOnMainMenu = false;
			}
		} else if (d == DLG_AWARD) {
			Achievements.Ach a = level.achSystem.data[dialogArg];
			// The prize table follows the tier just reached; doPrize gives a negative item when
			// there is no icon to show.
			String[] prizes = a.state == Achievements.STATE_NOVICE ? engine.Price_B
					: a.state == Achievements.STATE_EXPERT ? engine.Price_E : engine.Price_M;
			int item = level.achSystem.doPrize(prizes[dialogArg], true);
			text(FONT_TEXT, engine.strGET_AWARD.val, 0.5f, 0.66f, TEXT);
			text(FONT_TEXT, engine.achiveText[dialogArg], 0.5f, 0.59f, SMALL);
			if (item >= 0) {
				picture(0.42f, 0.5f, 0.1f, 0.06f, itemIcons, item);
				text(FONT_TEXT, "+" + level.achSystem.doPrizeNum, 0.58f, 0.5f, TEXT);
			}
			ui.checkBack = true;
			if (button(0.5f, 0.38f, 0.3f, 0.08f, B_PLAIN, engine.strBUTTON_GET_IT.val)) {
				dialog = 0;
				++a.state;
			}
		} else {
			// Indexed by dialog; the 0 slots belong to DLG_RATE and DLG_AWARD, which are handled
			// above.
			int[] texts = {0, R.xml.str_dialog_exit, 0, R.xml.str_dialog_confirm_purchase,
					R.xml.str_dialog_not_enough_fish, R.xml.str_dialog_tutorial_skip_text};
			// The not-enough-fish dialog has only a centred Yes, which Back also presses; in the
			// others Back presses No.
			boolean one = d == DLG_NO_FISH;
			picture(0.5f, 0.58f, 0.8f, 0.12f, sprite(texts[d]), 0);
			ui.checkBack = one;
			if (ui.doButton(one ? 0.5f : 0.3f, 0.4f, 0.3f, 0.08f, sprite(R.xml.str_button_yes))) {
				dialog = 0;
				onYes(d);
			}
			ui.checkBack = true;
			if (!one && ui.doButton(0.7f, 0.4f, 0.3f, 0.08f, sprite(R.xml.str_button_no)))
				dialog = 0;
		}
	}

	void onYes(int d) {
		if (d == DLG_EXIT) {
			game.isExit = true;
			game.runOnUiThread(new Runnable() {
				public void run() {
					game.finish();
				}
			});
		} else if (d == DLG_BUY_CHARACTER) {
			// dialogArg 1 is the panda and anything else the robot; the price is checked again
			// when the user confirms.
			int cost = dialogArg == 1 ? engine.cFISH_NEED_TO_UNLOCK_PANDA.val : engine.cFISH_NEED_TO_UNLOCK_ROBOT.val;
			if (pay(cost)) {
				Level.vAvailChars.set(Level.vAvailChars.ival | (1 << dialogArg));
				Level.vCurCharacter.set(dialogArg);
				level.itemSystem.save(game);
			}
		} else if (d == DLG_SKIP_TUTORIAL)
			tutorial = -1;
	}

	void doNotifications() {
		if (notes.isEmpty())
			return;
		int type = notes.get(0);
		int t = tier(type);
		// Banner frame tier minus one, clamped at 0.
		picture(0.5f, 0.82f, 0.8f, 0.1f, baners, Math.max(t - 1, 0));
		picture(0.18f, 0.82f, 0.12f, 0.07f, achievements, type);
		text(FONT_TEXT, engine.achiveText[type], 0.6f, 0.84f, SMALL);
		text(FONT_TEXT, rank(t), 0.6f, 0.79f, SMALL);
		noteTime += FRAME_MS;
		if (noteTime >= NOTE_MS) {
			notes.remove(0);
			noteTime = 0;
		}
	}

	/**
	 * Ink blots fade out over the last second; the achievements hear when the ink starts and ends.
	 */
	void doInk() {
		if (!isInkNow())
			return;
		// Full alpha until the last second, then fading: 500 ms left gives 127.
		int a = Math.min(255, inkTime * 255 / 1000);
		for (int i = 0; i < inkNum; ++i) {
			ui.setColor(Color.argb(a, a, a, a));
			// Blots are spread by i * 3 % 5 and i * 2 % 5: blot 1 sits at x 0.65, y 0.5.
			picture(0.2f + 0.15f * (i * 3 % 5), 0.3f + 0.1f * (i * 2 % 5), 0.7f, 0.42f, inkAnim,
					i % inkAnim.frames.length);
		}
		inkTime -= FRAME_MS;
		// Ev_InkEnd fires once, on the frame the timer reaches 0 or below.
		if (!isInkNow())
			level.achSystem.addEvent(Achievements.Ev_InkEnd);
	}

	// ------------------------------------------------------------------ level flow

	void playLevel() {
		game.loadLevel(false);
		startLevel();
		changeMode(CHEATS);
	}

	/**
	 * Keeps the cheats switched on for the level (its paid cheats are remembered per level).
	 */
	void restartLevel() {
		game.loadLevel(true);
		startLevel();
		changeMode(LEVEL);
	}

	void startLevel() {
		clearBoardTime = -1;
		inkTime = 0;
		bestScore = prefs.getInt("LevelScores" + level.getCurLevel(), 0);
		// Start and finish positions are scaled by 2048 into integers for FxDecor.
		decor = new FxDecor((int) (Level.startTargetX * 2048), (int) (Level.startTargetY * 2048),
				(int) (Level.finishTargetY * 2048), level.getCurLevel());
		// Only level 0 runs the tutorial.
		tutorial = level.getCurLevel() == 0 ? 0 : -1;
	}

	void nextLevel() {
		level.incCurLevel();
		// A demo next level shows the reminder and the level list instead of starting.
		if (game.payClass.isDemo(level.getCurLevel())) {
			game.payClass.showRemindDialog();
			changeMode(LEVELS);
		} else
			playLevel();
	}

	int[] cheatItems() {
		int[] ids = new int[level.levelItemId.length + 1];
		int n = 0;
		ids[n++] = ShopItems.Life;
		for (int id : level.levelItemId) {
			// Negative ids and repeats are dropped: with levelItemId {5, -1, 5, 7} and Life not 5
			// or 7, the result is {Life, 5, 7}.
			boolean known = id < 0;
			for (int j = 0; j < n; ++j)
				known |= ids[j] == id;
			if (!known)
				ids[n++] = id;
		}
		int[] res = new int[n];
		System.arraycopy(ids, 0, res, 0, n);
		return res;
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * 0 below beginner, then 1 beginner, 2 expert, 3 master.
	 */
	int tier(int i) {
		int c = level.achSystem.data[i].count;
		// Tested from master down, so the highest threshold reached wins.
		return c >= engine.master[i] ? 3 : c >= engine.expert[i] ? 2 : c >= engine.beginner[i] ? 1 : 0;
	}

	String rank(int t) {
		return t == 3 ? engine.strAWARDS_RANK_MASTER.val : t == 2 ? engine.strAWARDS_RANK_EXPERT.val
				: t == 1 ? engine.strAWARDS_RANK_BEGINNER.val : "";
	}

	boolean pay(int fish) {
		// When decItem fails, the not-enough-fish dialog opens instead.
		if (level.itemSystem.decItem(ShopItems.Fish, fish))
			return true;
		dialog = DLG_NO_FISH;
		return false;
	}

	/**
	 * A special of the store: picture button, logo and price; true when it was paid for.
	 */
	boolean offer(float x, float y, AnimationMgr.Anim a, int frame, String logo, int description, int price,
			boolean open) {
		if (!open)
			ui.setColor(GRAY);
		ui.setFrame(frame);
		// Short-circuit: pay is called only for an open offer that was tapped.
		boolean res = ui.doButton(x, y, 0.4f, 0.14f, a) && open && pay(price);
		text(FONT_TEXT, logo, x, y + 0.09f, SMALL);
		if (description != 0)
			picture(x, y - 0.1f, 0.42f, 0.05f, sprite(description), 0);
		text(FONT_TEXT, Integer.toString(price), x, y - 0.145f, SMALL);
		return res;
	}

	boolean card(float x, float y, int id, String label, int item) {
		boolean res = ui.doButton(x, y, 0.3f, 0.15f, sprite(id));
		text(FONT_TEXT, label, x, y - 0.1f, SMALL);
		text(FONT_TEXT, "x" + level.itemSystem.getNumItems(item), x, y + 0.1f, SMALL);
		return res;
	}

	void itemPicture(int item, float x, float y) {
		if (item < CARDS.length)
			picture(x, y, 0.15f, 0.09f, sprite(CARDS[item]), 0);
		else
			picture(x, y, 0.12f, 0.07f, itemIcons, item);
	}

	void fishBalance() {
		picture(0.78f, 0.05f, 0.08f, 0.045f, fishUi, 0);
		text(FONT_TEXT, Integer.toString(level.itemSystem.getNumItems(ShopItems.Fish)), 0.9f, 0.05f, SMALL);
	}

	void soundButtons(float y) {
		if (button(0.3f, y, 0.18f, 0.09f, Level.vSoundEnabled.ival != 0 ? B_SOUND_ON : B_SOUND_OFF, null)) {
			// Flips between 0 and 1 and applies the result at once.
			Level.vSoundEnabled.set(1 - Level.vSoundEnabled.ival);
			game.mEngine.soundSys.setSoundsEnabled(Level.vSoundEnabled.ival != 0);
		}
		if (button(0.7f, y, 0.18f, 0.09f, Level.vMusicEnabled.ival != 0 ? B_MUSIC_ON : B_MUSIC_OFF, null)) {
			Level.vMusicEnabled.set(1 - Level.vMusicEnabled.ival);
			resumeMusic();
		}
	}

	void pager(int pages) {
		if (page > 0 && button(0.35f, 0.05f, 0.15f, 0.07f, B_PREV, null))
			--page;
		if (page < pages - 1 && button(0.65f, 0.05f, 0.15f, 0.07f, B_NEXT, null))
			++page;
	}

	boolean backButton() {
		ui.checkBack = true;
		return button(0.1f, 0.05f, 0.15f, 0.07f, B_BACK, null);
	}

	/**
	 * An invisible button that only the Back key presses.
	 */
	boolean back() {
		ui.checkBack = true;
		// Zero size at an off-screen point, so no tap can hit it.
		return ui.doButton(-1f, -1f, 0f, 0f, null);
	}

	boolean button(float x, float y, float w, float h, int frame, String label) {
		ui.setFrame(frame);
		boolean res = ui.doButton(x, y, w, h, buttons);
		if (label != null)
			text(FONT_TEXT, label, x, y, h * 0.45f);
		return res;
	}

	void picture(float x, float y, float w, float h, AnimationMgr.Anim a, int frame) {
		ui.setFrame(frame);
		ui.doPicture(x, y, w, h, a);
	}

	AnimationMgr.Anim sprite(int id) {
		return mgr.getAnim(id);
	}

	/**
	 * Centred on x, wrapped within the screen; size is a glyph's width, its height keeps it square.
	 */
	void text(int font, String s, float x, float y, float size) {
		if (s == null)
			return;
		Camera cam = game.mEngine.mScene.mCamera;
		// Turns a width fraction into a height fraction so glyphs are square: with a 480 by 800
		// camera, size 0.045 gives h 0.027.
		float h = size * cam.w / cam.h;
		// Half the distance to the nearer edge, so x 0.8 lays text out between 0.6 and 1.0.
		float hw = Math.min(x, 1f - x);
		ui.setFontMapping(fontsMapping[font]);
		ui.textLayout = HUD.TEXT_CENTER;
		ui.textXmax = x + hw;
		ui.doText(fonts[font], s, x - hw, y, size, h, h * 1.2f);
	}
}
