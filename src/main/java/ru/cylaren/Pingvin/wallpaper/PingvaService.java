/*
 * Runs the penguin live wallpaper. The service logs stats events when it is created and destroyed,
 * and gives each wallpaper session a MyEngine. MyEngine builds the GameEngine, the renderer hooks
 * and the GameMgr, then feeds them taps, scroll drags, visibility and surface size. On every
 * engine frame doHUD smooths the scroll offsets, advances the game and returns its frame time. The
 * wasOffset counter keeps animation requests going for a few frames after input.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.DebugLog;
import ru.cylaren.GameEngine.GLSurfaceView;
import ru.cylaren.GameEngine.GLWallpaperService3;
import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.HUD;
import ru.cylaren.Pingvin.App;

public class PingvaService extends GLWallpaperService3 {

	@Override
	public void onCreate() {

		super.onCreate();

		// Stats are started before the first event is sent. onDestroy logs its event before
		// stopping stats.
		ru.cylaren.Pingvin.Engine.startStat(this, App.FLURRY_KEY, false);
		ru.cylaren.Pingvin.Engine.doStatEvent("Wallpaper", "PingvaService", "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		ru.cylaren.Pingvin.Engine.doStatEvent("Wallpaper", "PingvaService", "onDestroy");
		ru.cylaren.Pingvin.Engine.stopStat(this);
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new MyEngine(this);
	}

	class MyEngine extends GLEngine {

		GameEngine mEngine;
		GameMgr mGame;

		int animNextTime;

		/**
		 * The volatile fields are written by surface, input and listener callbacks and read while
		 * the engine calls back into doHUD.
		 */
		volatile int OceanRT = 0;
		volatile int PostShadeSea = 0;

		boolean isPreviewMode = false;
		volatile boolean portret = true;

		public volatile int surfaceWidth = 480;
		public volatile int surfaceHeight = 800;
		GestureDetector mGestureDetector;

		volatile float xOffsetX = 0;
		volatile float xOffsetY = 0;
		float xOffsetMin = 0.125f;
		float xOffsetMax = 0.875f;

		static final int sNUM_SCREENS = 5;
		float sXOffset, sXOffsetStep;
		/**
		 * Counts pending frames that request animation. Showing the wallpaper adds 50, a scroll
		 * adds 5 and a tap adds 1, and doHUD spends one per call.
		 */
		volatile int wasOffset = 1;
		int animTimeToUpdate = 0;
		BeeGestureListener mBeeGestureListener;
		Context mContext;
		long prevTime = SystemClock.uptimeMillis();

		HUD.Context ui;

		public MyEngine(Context context) {
			super();
			mContext = context;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {

			super.onCreate(surfaceHolder);

			setTouchEventsEnabled(true);

			mBeeGestureListener = new BeeGestureListener();
			mGestureDetector = new GestureDetector(mContext,mBeeGestureListener);

			smoothOffsetY = 0;
			smoothOffsetX = 0;
			xOffsetY  = 0;
			xOffsetX = 0;
	        
	        SparseArray<String> resTextures = new SparseArray<String>();
	        
	    	
	    	// The same resTextures map goes to App.doArt and then to GameEngine.
	    	AnimationMgr.ArtImport art = App.doArt(mContext, resTextures);
	        mEngine = new GameEngine(mContext, resTextures, R.xml.class, art);

			gameListener = new GameListener(mEngine);
			mEngine.setListener(gameListener);

			setRenderer(mEngine.renderer, 2);
			setPreserveEGLContextOnPause(true, true);
			// Frames are drawn only on request, and GameListener.ENGOnRender makes that request.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			mEngine.hud.defaultLayer = LAYER_4;
			
			wasOffset = 1;
			animTimeToUpdate = 0;
			
			isPreviewMode = isPreview();

			// GameMgr is created last because it takes the already configured engine.
			mGame = new GameMgr(this, mEngine);

			DebugLog.d("MyEngine", "onCreate");

		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			DebugLog.d("MyEngine", "onDestroy");

			mEngine.onDestroy(true);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// A square surface counts as portrait.
			portret = width <= height;
			surfaceWidth = width;
			surfaceHeight = height;

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {

			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			// Showing resumes the engine after super, while hiding pauses it before super.
			if (visible) {
				wasOffset += 50;
				super.onVisibilityChanged(visible);
				mEngine.onResume(mContext);
			} else {
				mEngine.onPause(false);
				super.onVisibilityChanged(visible);
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {

			super.onTouchEvent(event);
			if (mGestureDetector != null) {
				mGestureDetector.onTouchEvent(event);
			}
		}

		float smoothOffsetX = 0;
		float smoothOffsetY = 0;

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

		}

		/**
		 * Widens the min/max range to include xOffset, then maps xOffset into it and clamps to
		 * [0,1]. The range starts at 0.75 and only grows, so dxOffset is never zero. Example:
		 * xOffset 0 lowers xOffsetMin to 0 and gives 0, while 0.5 with the default range gives
		 * 0.5.
		 */
		private void changeOffsets(float xOffset, float xOffsetStep ) {

			if (xOffset < xOffsetMin)
				xOffsetMin = xOffset;
			if (xOffset > xOffsetMax)
				xOffsetMax = xOffset;

			// and then ratio should be converted to be based on capped offsets
			float dxOffset = xOffsetMax - xOffsetMin;
			
			float newXOffset = (xOffset - xOffsetMin) / dxOffset ; 
		
			if (newXOffset < 0)
				newXOffset = 0;
			if (newXOffset > 1)
				newXOffset = 1;

			sXOffset = newXOffset;
			
			sXOffsetStep = xOffsetStep;

		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {

			// A tap goes to the engine with its coordinates and wakes it. Other commands go to
			// super, and null is returned for taps.
			if (action.equals(WallpaperManager.COMMAND_TAP)) {
				mEngine.onTouch(x, y, z);
				mEngine.wakeUp();
				wasOffset++;
			} else {
				return super.onCommand(action, x, y, z, extras, resultRequested);
			}
			return null;
		}

		static final int LAYER_4 = -1;
		static final int LAYER_3 = -2;
		static final int LAYER_2 = -3;
		static final int LAYER_1 = -4;

		/**
		 * Keeps the earliest requested time, so a request never pushes animNextTime later.
		 */
		void updateAnimTime(int at) {
			if (at < animNextTime) {
				animNextTime = at;
			}
		}

		GameListener gameListener;

		class GameListener extends GameEngine.Listener {

			GameListener(GameEngine engine) {
				super(engine);
			}

			@Override
			public void ENGOnCreateRT(int width, int height) {
				// The render target is half the surface size. Render paths are set only when
				// creation returns a nonzero handle: the first targets OceanRT and the second
				// targets 0.
				OceanRT = mEngine.renderer.createRT(width / 2, height / 2);
				if (OceanRT != 0) {
					mEngine.renderer.setRenderPath(0, 1, 5, OceanRT);
					mEngine.renderer.setRenderPath(1, 6, 9999, 0);
				}
			}

			@Override
			public void ENGOnCreateShader() {

				// Built from the vertex and fragment source strings declared below.
				PostShadeSea = mEngine.renderer.createShader(mSeaPostShaderV, mSeaPostShaderP);
				
			}

			@Override
			public int ENGOnHUD(HUD hud) {
				return doHUD(hud);

			}
			
			@Override
			public void ENGOnResumed() {
				// Game resources are reloaded on every resume.
				mGame.loadRes();
			}
			
			@Override
			public void ENGOnRender() {
				requestRender();
			}

			@Override
			public void ENGOnAccel(float x, float y, float z) {
				// Stored here for Pingva.updateJump to read on its next step.
				mGame.inputAccelX = x;
				mGame.inputAccelY = y;
				mGame.inputAccelZ = z;

			}
		}

		public int doHUD(HUD hud) {

			ui = hud.context;


			// Each frame the smoothed offset moves a quarter of the way to its target. Starting at
			// 0 with a target of 1, it goes 0.25, 0.4375, 0.578.
			smoothOffsetX = smoothOffsetX * 3.0f/4.0f + xOffsetX * 1.0f/4.0f;
			smoothOffsetY = smoothOffsetY * 3.0f/4.0f + xOffsetY * 1.0f/4.0f;
					
			
			mGame.update(ui, smoothOffsetX, smoothOffsetY, portret);
			

			if (wasOffset > 0) {
				wasOffset--;
				updateAnimTime(1);
			}

			// The frame time goes back to the engine from ENGOnHUD.
			return mGame.ftime;
		}

		class BeeGestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

				// Dragging one full surface width moves xOffsetX by 1.5, clamped to [0,4]; for
				// example 480 px on a 480-wide surface adds 1.5. Vertical drag is inverted and
				// clamped to [0,1].
				xOffsetX += distanceX * 1.5f / surfaceWidth;
				if (xOffsetX > 4.0f)
					xOffsetX = 4.0f;
				if (xOffsetX < 0.0f)
					xOffsetX = 0.0f;

				xOffsetY -= distanceY * 1.5f / surfaceHeight;
				if (xOffsetY > 1.0f)
					xOffsetY = 1.0f;
				if (xOffsetY < 0.0f)
					xOffsetY = 0.0f;

				
				wasOffset += 5;
				mEngine.wakeUp();
				
				return true;
			}

		}

		/**
		 * The fragment shader samples sTexture at the two moving coordinates and adds the results.
		 * The x and z channels of the sum, minus 0.95 and scaled by 0.02, shift the coordinate
		 * used to read sAlphaTexture.
		 */
		private static final String mSeaPostShaderP =

		"precision lowp float;\n" +

		"varying vec2 vTextureCoord;\n" +

		"varying vec2 vNormal1;\n" +
		"varying vec2 vNormal2;\n" +

		"uniform lowp sampler2D sTexture;\n" + 
		"uniform lowp sampler2D sAlphaTexture;\n" +

		"void main() {\n" +

		"  const lowp float WAVE_DISTORTION = 0.02;\n" +
		"  const lowp float NNN = 0.95;\n" +

		"  lowp vec4 c1 = texture2D(sTexture, vNormal1)+texture2D(sTexture, vNormal2);\n" +
		"  lowp vec2 tmp = c1.xz - vec2(NNN, NNN);\n" +
		"  lowp vec2 refl = vTextureCoord - tmp * WAVE_DISTORTION;\n" +

		"  lowp vec4 c2 = texture2D(sAlphaTexture, refl);\n" +

		"  gl_FragColor = c2;\n" +
		"}\n";

		/**
		 * The vertex shader scales and offsets the quad by vSprite, maps it through vScreen into
		 * clip space and passes the texture coordinate on. It also builds two coordinates from
		 * position and camera that drift with vScreen.z at different scales and velocities.
		 */
		private static final String mSeaPostShaderV =

		"uniform mediump vec4 vScreen;\n" +
		"uniform vec4 vCamera;\n"+
		"uniform mediump vec4 vSprite;\n" +

		"attribute vec4 aPosition;\n" +
		"attribute vec2 aTextureCoord;\n" +

		"varying vec2 vTextureCoord;\n" +

		"varying vec2 vNormal1;\n" +
		"varying vec2 vNormal2;\n" +
		
		"void main() {\n" +

		"  const lowp vec2 BUMP_SCALE1 = vec2(2.4, 5.2);\n" + 
		"  const lowp vec2 BUMP_VELOCITY1 = vec2(0.26, -0.14) * 0.01;\n" + 

		"  const lowp vec2 BUMP_SCALE2 = vec2(1.4, 7.2);\n" + 
		"  const lowp vec2 BUMP_VELOCITY2 = vec2(-0.3, -0.2) * 0.02;\n" + 
		
		"  vec4 p = aPosition;\n" +
			
		"  float px = p.x * vSprite.x + vSprite.z;\n" +
		"  float py = p.y * vSprite.y + vSprite.w;\n" +

		"  p.xy = vec2(px, py) / vec2(vScreen.x, vScreen.y) + vec2(-1, -1);\n" +
		
		"  vTextureCoord = aTextureCoord;\n" +
		
		"  float s = -vCamera.z/vCamera.w;\n"+
		"  vec2 wt1 = ((p.xy + vec2(0, (1.0 - 2.0*0.17))) * vec2(s, -s)) + mod(vec2(vCamera.x/vScreen.x, -vCamera.y/vScreen.y), 5.0);\n"+

		"  vNormal1 = BUMP_SCALE1*wt1 + BUMP_VELOCITY1 * vScreen.z;\n" +
		"  vNormal2 = BUMP_SCALE2*wt1 + BUMP_VELOCITY2 * vScreen.z;\n" +
	
		"  gl_Position = p;\n" +
		
		
		"}\n";
		
	}

}
