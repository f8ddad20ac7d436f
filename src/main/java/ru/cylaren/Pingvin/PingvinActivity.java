/*
 * Hosts the penguin game on Android: onCreate wires a GameEngine to a GameListener, a Level and a
 * root layout, and the engine then calls back into the listener to advance the camera, level time
 * and light while the game is unpaused. Level loading, level-completion scoring and GUI creation
 * are driven from here. The lifecycle methods save item, achievement, CVar and stat data on pause.
 * The isLocked and isResumed flags, shared with a screen broadcast receiver, let the engine resume
 * only when the activity is resumed and the screen is unlocked.
 */
package ru.cylaren.Pingvin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.cmgame.billing.api.GameInterface;

import com.i.free.pay.PayClass;
import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.DebugLog;
import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.HUD;

public class PingvinActivity extends Activity {
	public PayClass payClass = null;
	public static SharedPreferences sp;
	public GameEngine mEngine;
	public GameListener gameListener;
	public boolean showRateOnMainMenu = true;

	/**
	 Root layout holding the engine view.
	*/
	ViewGroup layout;
	RelativeLayout.LayoutParams childParams;

	public Level level;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a static field, so it is reachable without an activity reference; levelDone
		// writes to the default shared preferences, which is a separate file from these activity
		// preferences.
		sp = getPreferences(Context.MODE_PRIVATE);

		payClass = new PayClass(this);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // SOUND_STREAM
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Keep the screen from turning off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Screen on/off broadcasts reach only receivers registered in code, so the receiver is
		// registered here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);

	    // App.doArt fills resTextures, and the engine constructor then receives both the filled
	    // array and the art import.
	    SparseArray<String> resTextures = new SparseArray<String>();
		AnimationMgr.ArtImport art = App.doArt(this, resTextures);
			
        mEngine = new GameEngine(this, resTextures, R.xml.class, art);

        mEngine.mScene.setGravity(0.f, 0.f);
        
        // Each banner choice is 0 or 1 with even odds, and both choices are reported as stat
        // events.
        bannersType = mEngine.mRandom.nextInt(100)<50?0:1;
        bannersTypeFull = mEngine.mRandom.nextInt(2);
		Engine.startStat(this, App.FLURRY_KEY, bannersType==banFlurry || bannersTypeFull==banFlurry);
        Engine.doStatEvent("Baners", "320x20", bannersType+"");
		Engine.doStatEvent("Baners", "full", bannersTypeFull+"");

        // The listener routes engine callbacks (update, pause, resume, HUD, accelerometer) back
        // into this activity's level and gui.
        gameListener = new GameListener(mEngine);
        mEngine.setListener(gameListener);
        
        level = new Level(this);
        

        
		layout = new RelativeLayout(this); 
		setContentView( layout );
		layout.addView(mEngine.mView);
		App.sInstance.engine.removeAds();

		GameInterface.initializeApp((Activity) this);
		
		Level.vSoundEnabled.set(1-Level.vSoundEnabled.ival);
		Level.vMusicEnabled.set(1-Level.vMusicEnabled.ival);
		
		// The ival of both the sound flag and the music flag is then overwritten with 1 when
		// GameInterface reports music enabled, and with 0 otherwise.
		if(GameInterface.isMusicEnabled()) {
			Level.vMusicEnabled.ival = 1;
			Level.vSoundEnabled.ival = 1;															
		} else
			if (!GameInterface.isMusicEnabled()) {
				Level.vMusicEnabled.ival = 0;
				Level.vSoundEnabled.ival = 0;
			}
			
		
	}
	
	public void initInApps() {
		App.sInstance.engine.createGoogleCheckout3();
	}
	
	// ------------------------
	// FORTUMO
	public void letsPayFortumo() {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		App.sInstance.engine.destroyGoogleCheckout3();

		// Nulling the receiver after unregistering stops a second pass from unregistering it
		// again, which would throw IllegalArgumentException.
		if( mReceiver != null ) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		mEngine.onDestroy(false);
		Engine.stopStat(this);
	}
	
	@Override
	protected void onPause() {
		DebugLog.e("pingv", "onPause");
		super.onPause();
		// Item and achievement progress is saved before the engine pauses, and CVars and stats are
		// written after it.
		level.itemSystem.save(this);
		level.achSystem.save(this);
		
		// Cleared before pausing the engine so that a later USER_PRESENT broadcast does not call
		// resumeEngine on a paused activity.
		isResumed = false;
		mEngine.onPause(isExit);
		
        CVar.save(App.sInstance, "pingvin_cvars", true);
        level.saveStatToSD();
	}
	
	@Override
	protected void onResume() {
		DebugLog.e("pingv", "onResume");
		super.onResume();
		isResumed = true;
		// While the screen is locked the engine stays paused; ScreenReceiver resumes it on
		// USER_PRESENT.
		if( !isLocked )
			resumeEngine();
		level.achSystem.checkNotify();
	}
		
	protected void resumeEngine() {
		DebugLog.e("pingv", "resumeEngine");
		mEngine.onResume(this);
	}
	
	public void pauseGame(boolean val) {
		pause = val;
	}

	/**
	 * The item, stat and achievement systems learn of the new level first; the engine and level
	 * statics are then cleared before the level loads and the GUI is built. An exception during
	 * loading is only reported as a stat event, and levelName is returned either way.
	 */
	public String loadLevel(boolean withCheats) {
		level.itemSystem.onLevelLoad(this, withCheats, level.getCurLevel());
		level.updateStat_OnLevLoad();
		level.achSystem.startEvents();
		try {
			pause = false;
			clearLevel();
			level.loadLevel(level.getCurLevel());
			createGui();
		} catch (Exception e) {
			Engine.doStatEvent("Exception", "loadLevel", level.levelName);
		}

		return level.levelName;
	}

	/**
	 * Clears the engine and resets static level state (platform range, finish and character
	 * singletons, cameras), so nothing from the previous level carries over; the camera x bounds
	 * go back to 100..160.
	 */
	void clearLevel() {
		mEngine.clearEngine(false);

		Level.platformStart = 0;
		Level.platformEnd = 0;
		Finish.sMe = null;
		level.levelTime = 0;
		Character.sMe = null;
		level.cameras.clear();
		Level.sMinxCamera = 100;
		Level.sMaxxCamera = 160;
	}

	final Handler mHandler = new Handler();

	/**
	 * Gives the gravity component along Y from the stored accelerometer readings: pitch is
	 * atan2(y, z) minus the calibration angle Character.vTilt, and its sine is scaled by 9.8. For
	 * example, a pitch of 30 degrees (about 0.52 rad) with zero calibration gives 0.5*9.8 = 4.9.
	 */
	public float getTiltY() {
		float val;
		boolean isAccel = true;
		if (isAccel) {
			float pitch = (float) Math.atan2(inputAccelY, inputAccelZ);
			float angle = pitch - Character.vTilt.fval;
			val = FloatMath.sin(angle)*9.8f;
		} else {
			val = dmoveY * 60;

			if (val > 9.8f)
				val = 9.8f;
			if (val < -9.8f)
				val = -9.8f;
		}
		return val;
	}

	/**
	 * Returns the raw accelerometer X reading that ENGOnAccel stored.
	 */
	public float getTiltX() {
		float val;
		boolean isAccel = true;
		if (isAccel) {
			val = inputAccelX;
		} else {
			val = -dmoveX * 30;

			if (val > 4.8f)
				val = 4.8f;
			if (val < -4.8f)
				val = -4.8f;
		}
		return val;
	}

	volatile boolean tapJoyInited = false;
	
	/**
	 * True from SCREEN_OFF until USER_PRESENT, as set by ScreenReceiver.
	 */
	public volatile boolean isLocked = false;
	/**
	 * True between onResume and onPause; USER_PRESENT resumes the engine only while this is set.
	 */
	public volatile boolean isResumed = false;
	public volatile boolean isExit = false;
	
	/**
	 * When true, ENGOnUpdate skips the camera, time and light updates; ENGOnPaused sets it in
	 * LEVEL mode, and loadLevel or pauseGame(false) clears it.
	 */
	boolean pause = false;	

	volatile int RT1 = 0;
	volatile int OceanRT = 0;
	volatile int ShadeVintage = 0;
	volatile int ShadeSea = 0;
	volatile int PostShadeSea = 0;

	class GameListener extends GameEngine.Listener {
		GameListener(GameEngine engine) {
			super(engine);
		}

		public void ENGOnCreateRT(int w, int h) {
		}

		public void ENGOnCreateShader() {
		}

		/**
		 * Advances the level only while unpaused, and returns the pause flag to the engine.
		 */
		public boolean ENGOnUpdate(float dt) {
			if (!pause) {
				level.updateCamera();
				level.levelTime += dt;
				level.updateLight();
			}
			return pause;
		}

		/**
		 * After an engine resume, level resources are reloaded and the GUI is re-initialised
		 * before the music restarts.
		 */
		public void ENGOnResumed() {
			level.loadRes();
			createGui();
			gui.resumeMusic();
		}

		public void ENGOnPaused() {
			gui.pauseMusic();
			// Only in LEVEL mode with clearBoardTime still -1 does a pause switch the GUI to PAUSE
			// and freeze updates.
			if( gui.mode == Gui.LEVEL ) {
				if( gui.clearBoardTime == -1 ) {
					gui.changeMode(Gui.PAUSE);
					pause = true;
				}
			}
		}

		public int ENGOnHUD( HUD hud) {
			return gui.doHUD(hud);
		}

		/**
		 * The readings are kept in static fields, and getTiltX and getTiltY read them later.
		 */
		public void ENGOnAccel(float x, float y, float z) {
			inputAccelX = x;
			inputAccelY = y;
			inputAccelZ = z;
		}

		public void ENGOnKeyBack() {
			super.ENGOnKeyBack();
		}

	}

	public float touchX = 0;
	public float touchY = 0;
	public float moveX = 0;
	public float moveY = 0;
	public float dmoveX = 0;
	public float dmoveY = 0;

	public static float inputAccelX = 0;
	public static float inputAccelY = 0;
	public static float inputAccelZ = 0;

	Gui gui = null;

	/**
	 * A single Gui is created lazily and reused; init runs on every call, so each level load and
	 * each engine resume reinitialises it.
	 */
	void createGui() {
		if (gui == null)
			gui = new Gui(this);
		gui.init();
	}

	/**
	 * Scores a finished level from three parts: accuracy pb from the final offset (dx, dy), a time
	 * bonus pt, and a fish bonus pf worth 100 per fish. An offset length of 3.5 gives 450/4.5 =
	 * 100, the cap, which also grants Robin_Hood; an offset of 8 gives 50.
	 */
	void levelDone(float dx, float dy) {
		SharedPreferences.Editor e = null;
		float cv = FloatMath.sqrt(dx*dx + dy*dy);
		
		int pb = (int) (450/(1+cv));
		if( pb>=100 ) {
			pb = 100;
			level.achSystem.addAch(Achievements.Robin_Hood);
		}
		
		if( Finish.sMe != null )
			Finish.sMe.hide(pb);
		
		// Par time is the vertical start-to-finish distance divided by 20, and each tenth of a
		// second under par earns a point. A distance of 400 gives a par of 20, so finishing in
		// 12.5 s gives (20-12.5)*10 = 75; slower finishes give 0.
		final float tAvg = Math.abs(Level.startTargetY - Level.finishTargetY)/20;
		int pt = (int)((tAvg - level.levelTime)*10);
		if(pt < 0)
			pt = 0;
		
		int pf = FishBonus.sNumFishes * 100;
				
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
			final String tagNF = "LevelFishes" + level.getCurLevel();
			// Only fishes beyond the best count stored for this level go to the shop inventory and
			// the achievement, so replaying a level does not pay twice for the same fishes.
			int numFs = prefs.getInt(tagNF, 0);
			if( FishBonus.sNumFishes > numFs ) {
				final int newFishes = FishBonus.sNumFishes-numFs;
				level.itemSystem.incItem(ShopItems.Fish, newFishes);
				level.achSystem.addAch(Achievements.Food_for_Feed, newFishes);
				if( e == null ) e = prefs.edit();
				e.putInt(tagNF, FishBonus.sNumFishes );
			}

	        
			final String tagLS = "LevelScores" + level.getCurLevel();
			final String tagS = "totalScores";
			final int levelScores = prefs.getInt(tagLS, 0);
			int totalScores = prefs.getInt(tagS, 0);
			// The level's old best is taken out of the running total; if the new score beats it,
			// the total is rebuilt with the new score. Saved progress is fishes*5/total in integer
			// steps, so 3 of 4 fishes gives 15/4 = 3.
			totalScores -= levelScores;
			
			final int newLevelScores = pf+pb+pt;
			boolean showMedal = false;
			if( newLevelScores > levelScores ) {
				final String tagLF = "LevelProgress" + level.getCurLevel();
				if( FishBonus.sNumFishes>=FishBonus.sTotalFishes ) showMedal = true;
				if( e == null ) e = prefs.edit();
				e.putInt(tagLS, newLevelScores );
				e.putInt(tagLF, (FishBonus.sNumFishes*5)/FishBonus.sTotalFishes );
				e.putInt(tagS, totalScores + newLevelScores );
			}
	        
			Engine.doStatEvent("GameEvent", "levelDone", level.levelName);

			// Bonus levels neither unlock the next level nor award the pack or campaign milestone
			// achievements.
			if(!level.isBonusLevelNow()) {
				level.openNextLevel();
				
				final int l = level.getCurLevInPack();
				if( l == 24 ) level.achSystem.addAch(Achievements.Safe_The_Child);
				else if( l == 49 ) level.achSystem.addAch(Achievements.Tweens);
				else if( l == 74 ) level.achSystem.addAch(Achievements.Best_Dad);
				if( level.getCurLevel() == 99 ) level.achSystem.addAch(Achievements.Meteorite_Clear);
				else if( level.getCurLevel() == 199 ) level.achSystem.addAch(Achievements.Poachers_Clear);
			}

			// Play time builds up across levels in AllTime; each time it passes 3600 seconds the
			// Fan achievement is granted and an hour is subtracted, so the stored value keeps only
			// the remainder.
			float time = prefs.getFloat("AllTime", 0.f);
			time += level.levelTime;
			if( time > 3600 ) {
				level.achSystem.addAch(Achievements.Fan);
				time -= 3600;
			}
			
			if( e == null ) e = prefs.edit();
			e.putFloat("AllTime", time);
			
			if( e != null )
			{
				// commit() writes to disk synchronously, so it runs on a new thread instead of
				// inside this call.
				final SharedPreferences.Editor ee = e;
				new Thread(new Runnable() { public void run() { ee.commit(); }} ).start();				
			}
			
			if( FishBonus.sNumFishes>=FishBonus.sTotalFishes )
				level.achSystem.addAch(Achievements.Fish);
			
	        gui.levelDone(pf,pb,pt,totalScores,showMedal);
		}
        
        level.updateStat(FishBonus.sNumFishes, false);
		level.achSystem.stopEvents();
	}

	/**
	 Tracks screen on/off and unlock broadcasts, so the engine is resumed only
	 after the user has unlocked the screen.
	*/
	private ScreenReceiver mReceiver;
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// SCREEN_ON changes nothing, because the screen can still be locked; only USER_PRESENT
			// clears isLocked and resumes the engine, and only if the activity is resumed.
			if( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) ) {
				isLocked = true;
			}
			else if( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) )
			{
			}
			else if( intent.getAction().equals( Intent.ACTION_USER_PRESENT ) ) {
				isLocked = false;
				if( isResumed )
					resumeEngine();
			}
		}
	}

	// Advertising options. 

	static final int banInner = 0;
	static final int banMobclix = 1;
	static final int banAdmob = 2;
	static final int banFlurry = 3;
	static final int banTapjoy = 4;
	
	int bannersType;
	int bannersTypeFull;

	int adIsShown = -1;
	volatile boolean tapjoyFullAd = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The billing helper sees the result first; the default handling runs only when it returns
		// false.
		if(!App.sInstance.engine.handleActivityResult(requestCode,resultCode,intent)) {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
