/*
 * Runs a game loop on its own thread. Each frame it drains queued input, advances physics only for
 * objects inside a box around the camera, updates game objects and the scene, then waits out the
 * frame time the scene returns. Touch, scroll and key callbacks take InputEvent objects from a
 * fixed pool of 128 and queue them for the loop, which hands them back to the pool afterwards;
 * when the pool is empty, input is dropped. onResume and onSurfaceChanged both try to start the
 * thread, onPause stops and joins it, and wakeUp cuts a frame wait short through wakeUpMutex.
 */
package ru.cylaren.GameEngine;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

import ru.cylaren.Pingvin.Gui;

public class GameEngine extends AccelerometerManager.Listener implements
		View.OnTouchListener, View.OnKeyListener {

	protected static final int DEFAULT_ARRAY_SIZE = 2048;
	/**
	 * Scales the camera-relative box passed to aabbCast; a larger value keeps more objects active.
	 */
	private static CVar vAABBcastFactor = CVar.create("AABBcastFactor", 1.5f,
			"define game active area");

	/**
	 * When ival is above 1, the view's surface is fixed at the display size divided by it.
	 */
	private static CVar vEngineScreenScale = CVar.create("EngineScreenScale",
			1.0f, "scaling down to reduce fillrate");

	/**
	 * Default hooks; the touch hooks pass coordinates on to the HUD, normalized to the surface.
	 */
	public static class Listener {
		GameEngine mEngine;

		protected Listener(GameEngine engine) {
			mEngine = engine;
		}

		public void ENGOnTouch(InputEvent t) {
			mEngine.hud.context.onTouch(getX(t.x), getY(t.y), t.index);
		}

		public void ENGOnMove(InputEvent t) {
			mEngine.hud.context.onMove(getX(t.x), getY(t.y), t.index);
		}

		/**
		 * Maps a raw x to a fraction of the surface width, e.g. x 240 on a 480-wide surface at
		 * left 0 gives 0.5; mSurfaceW starts at 1 so this never divides by zero.
		 */
		float getX(float x) {
			return (x - mEngine.surfaceLoc[0]) / mEngine.mSurfaceW;
		}

		/**
		 * Flips y so the bottom edge is 0, e.g. y 200 on an 800-high surface at top 0 gives 1 -
		 * 0.25 = 0.75.
		 */
		float getY(float y) {
			return 1.0f - (y - mEngine.surfaceLoc[1]) / mEngine.mSurfaceH;
		}

		public void ENGOnActionUp(InputEvent t) {
			mEngine.hud.context.onUp(getX(t.x), getY(t.y), t.index);
		}

		public void ENGOnAccel(float ax, float ay, float az) {
		}

		public void ENGOnSurfaceChanged(int width, int height) {
			mEngine.hud.sw = mEngine.mScene.mCamera.w;
			mEngine.hud.sh = mEngine.mScene.mCamera.h;
		}

		/**
		 * The loop treats the result as "paused": true skips physics and object updates, so the
		 * default returns true and a subclass must return false for the world to move.
		 */
		public boolean ENGOnUpdate(float step) {
			return true;
		}

		public void ENGOnPaused() {
		}

		public void ENGOnResumed() {
		}

		public void ENGOnKeyBack() {
			mEngine.hud.context.onKeyBack();
		}

		public int ENGOnHUD(HUD hud) {
			return 30;
		}

		public void ENGOnRender() {

		}

		public void ENGOnCreateRT(int width, int height) {

		}

		public void ENGOnCreateShader() {

		}

	}

	public Random mRandom;
	Listener mListener = null;
	private volatile EngineThread mThread = null;
	/**
	 * Slots are addressed by the indices physics casts return, so an object's slot is its identity
	 * for the loop.
	 */
	private GameObject[] mObjects = new GameObject[DEFAULT_ARRAY_SIZE];
	private int numGOs = 0;

	public TextureLibrary mTexLib;
	public AnimationMgr animMgr;

	public HUD hud;
	public Resources mResources;
	public SceneNDK mScene;
	public SoundSystem soundSys;
	public BaseRender renderer;
	public AccelerometerManager sensorMgr;
	volatile boolean wasDestroyed = false;
	/**
	 * Screen position of the view, subtracted from raw touch coordinates.
	 */
	int surfaceLoc[] = new int[2];

	volatile boolean mResumed = false;
	volatile boolean mSurfaceInited = false;

	/**
	 * Written by the surface callback and copied to mSurfaceW/H on the engine thread once
	 * surfaceChanged is seen.
	 */
	volatile int surfaceWidth = 480;
	volatile int surfaceHeight = 800;
	volatile boolean surfaceChanged = false;
	int mSurfaceW = 1;
	int mSurfaceH = 1;

	public GLSurfaceView mView;

	public static class InputEvent {
		public static final int ACTION_DOWN = 0;
		public static final int ACTION_MOVE = 1;
		public static final int ACTION_UP = 2;
		public static final int ACCEL = 3;

		public static final int KEY_BACK = 5;

		public int type = -1;
		public float x, y, z;
		public int index;
	}

	private class EngineThread extends Thread {
		public static final int maxNumCast = 128;
		/**
		 * The first frame uses 1/30 s; after that it is the previous frame's ms from the scene.
		 */
		float DT = 1f / 30;
		volatile boolean needDestroy = false;
		public DisplayList mDisplayList = new DisplayList();
		/**
		 * Double buffer of cast results: the row at curIndexes is this frame, the other row is
		 * last frame, prevCount long.
		 */
		private int[][] outIndexes = new int[2][maxNumCast];
		float aabb[] = new float[4];
		int curIndexes = 0;
		boolean noPhys;

		/**
		 * Physics index for each entry of the current row, or -1 when the slot holds no object.
		 */
		private int []physIndexes = new int[maxNumCast];
		/**
		 * Four floats per cast entry: x, y, angle and a value that is 0 when the body sleeps.
		 */
		private float []states = new float[maxNumCast * 4];
		
		public EngineThread(boolean noPhys) {
			this.noPhys = noPhys;
		}

		public void destroyPlease() {
			needDestroy = true;
		}

		@Override
		public void run() {
			setName("EngineThread " + getId());

			renderer.ClearFrame();

			mDisplayList.onResume();
			mListener.ENGOnResumed();

			int prev_ms = 30;
			int ms = 30;
			int count = 0;
			while (!needDestroy) {

				InputEvent evt = null;
				// Peek, then poll after dispatch, and return the event to the pool only once
				// handled, so a UI thread can't reuse it mid-dispatch.
				while ((evt = mEvents.peek()) != null) {
					if (evt.type == InputEvent.ACTION_MOVE) {
						mListener.ENGOnMove(evt);
					} else if (evt.type == InputEvent.ACTION_DOWN) {
						mListener.ENGOnTouch(evt);
					} else if (evt.type == InputEvent.ACTION_UP) {
						mListener.ENGOnActionUp(evt);
					} else if (evt.type == InputEvent.KEY_BACK) {
						mListener.ENGOnKeyBack();
					}
					mEvents.poll();
					mEventsPool.offer(evt);
				}

				// The flag is cleared before the sizes are read, so a change that lands in between
				// sets it again and is applied next frame.
				if (surfaceChanged) {
					surfaceChanged = false;
					mSurfaceW = surfaceWidth;
					mSurfaceH = surfaceHeight;

					DebugLog.d("THREAD", "CHANGE_SURFACE");
					mScene.mCamera.calcAspect(mSurfaceW, mSurfaceH);
					mListener.ENGOnSurfaceChanged(mSurfaceW, mSurfaceH);
				}

				mListener.ENGOnAccel(gAccelX, gAccelY, gAccelZ);
				if (mScene.startFrame(mDisplayList)) {
					boolean paused = mListener.ENGOnUpdate(DT);
					// Set after ENGOnUpdate, so the listener gets the step from the previous
					// frame.
					DT = ms / 1000.0f;

					if (!paused && !noPhys) {
						curIndexes = (curIndexes + 1) % 2;

						final float k = vAABBcastFactor.fval;

						final float ccx = mScene.vScreenWCenter * mScene.mCamera.w;
						final float ccy = mScene.vScreenHCenter * mScene.mCamera.h;

						// Example: camera at 0,0, 10 by 10, centers 0.5, k 1.5: ccx = ccy = 5, so
						// the box runs from -150 to 150 in x and from -11.25 to 7.5 in y.
						aabb[0] = mScene.mCamera.x - k * 20 * ccx;
						aabb[1] = mScene.mCamera.y - 3.f * k * ccy / 2;
						aabb[2] = mScene.mCamera.x + k * 20 * (mScene.mCamera.w - ccx);
						aabb[3] = mScene.mCamera.y + k * (mScene.mCamera.h - ccy);
						count = mScene.mPhysics.aabbCast(aabb, -1, 0, outIndexes[curIndexes],
								maxNumCast);
						// The cast can report more hits than the buffer holds.
						if (count > maxNumCast)
							count = maxNumCast;

						// The merge below needs both rows sorted ascending.
						Arrays.sort(outIndexes[curIndexes], 0, count);

						// merge sorted current and previous index lists to find
						// objects entering and leaving the active area
						int iC = 0, iP = 0;
						int prevRow = (1 - curIndexes);
						while (iC < count || iP < prevCount) {
							// MAX_VALUE marks a used-up list, so its side always loses the
							// comparison. Example: current [2,5], previous [3,5] activates 2,
							// deactivates 3 and leaves 5 active.
							int indexC = Integer.MAX_VALUE;
							int indexP = Integer.MAX_VALUE;
							if (iC < count)
								indexC = outIndexes[curIndexes][iC];
							if (iP < prevCount)
								indexP = outIndexes[prevRow][iP];

							// Only in this frame: newly active. physIndexes stays aligned with iC,
							// and so with the current row.
							if (indexC < indexP) {
								GameObject gobj = mObjects[indexC];
								if (gobj != null) {
									gobj.activate();
									physIndexes[iC] = gobj.mSceneObj.physIndex;
								} else {
									physIndexes[iC] = -1;
								}
								++iC;
							} else if (indexP < indexC) {
								GameObject gobj = mObjects[indexP];
								if (gobj != null)
									gobj.deactivate();
								++iP;
							} else {
								GameObject gobj = mObjects[indexC];
								if (gobj != null)
									physIndexes[iC] = gobj.mSceneObj.physIndex;
								else
									physIndexes[iC] = -1;
								++iC;
								++iP;
							}
						}

						mScene.mPhysics.step(DT, 6, 2);
						// Collision callbacks fire after the step and before positions are copied
						// back.
						processCollisions();

						// States come back in physIndexes order, so entry i*4 belongs to
						// outIndexes[curIndexes][i].
						mScene.mPhysics.getStates(physIndexes,count,states);
						for (int i = 0; i < count; ++i) {
							int indexC = outIndexes[curIndexes][i];
							GameObject gobj = mObjects[indexC];
							if (gobj != null) {
								Scene.Actor obj = gobj.mSceneObj;
								// Static bodies and actors without a body keep their own position.
								if (obj.physIndex != -1 && !obj.isStatic) {
									int index = i*4;
									obj.x = states[index];
									obj.y = states[index+1];
									obj.angle = states[index+2];
									obj.isSleep = states[index+3] == 0;
								}
								gobj.update(DT);
							}
						}

						mScene.mCamera.update(DT);
						// Saved only when physics ran; while paused, the previous row and count
						// stay untouched.
						prevCount = count;
					}
					// The scene returns the frame time in ms for pacing; while paused it gets the
					// last cast row and count.
					ms = mScene.update(DT, mObjects, outIndexes[curIndexes], count);

					// A new target frame time drops the lag built up under the old one.
					if (prev_ms != ms) {
						accumulator = 0;
						prev_ms = ms;
					}

					waitFPS(ms);

					// A destroy request that arrives during the wait skips the render request.
					if (!needDestroy) {
						mDisplayList.stopPrimitivies();
						if (mView!=null)
							mView.requestRender();
						mListener.ENGOnRender();
					}
				}
			}
			DebugLog.d("THREAD", "DESTROY_THREAD");
			mListener.ENGOnPaused();
			DebugLog.d("THREAD", "EXIT_THREAD");
		}
	}

	/**
	 * View-backed engine: GLES 2, RGB_565 surface, accelerometer on, physics on.
	 */
	public GameEngine(Activity act, SparseArray<String> resTextures,
			Class<?> resXML, AnimationMgr.ArtImport artToImport) {

		init(act, resTextures, resXML, true, artToImport,false);

		mView = new GLSurfaceView(act);
		mView.setEGLContextClientVersion(2);
		mView.setPreserveEGLContextOnPause(true, false);
		mView.setEGLConfigChooser(false);
		mView.getHolder().setFormat(PixelFormat.RGB_565);
		if (vEngineScreenScale.ival > 1) {
			SurfaceHolder holder = mView.getHolder();
			Display display = act.getWindowManager().getDefaultDisplay();
			holder.setFixedSize(
					display.getWidth() / vEngineScreenScale.ival,
					display.getHeight() / vEngineScreenScale.ival);
		}
		mView.setRenderer(renderer);
		// render only when requested
		mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mView.setOnTouchListener(this);
		mView.setOnKeyListener(this);
		mView.setFocusable(true);
		mView.setFocusableInTouchMode(true);
		mView.requestFocus();
		mView.requestFocusFromTouch();
		mView.setId(666);

	}

	/**
	 * Headless engine: no view, no accelerometer, and the thread runs with physics off because
	 * mView is null.
	 */
	public GameEngine(Context context, SparseArray<String> resTextures, Class<?> resXML,
			AnimationMgr.ArtImport artToImport) {
		init(context, resTextures, resXML, false, artToImport,true);
		mView = null;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Fills the event pool, registers textures by resource id and builds the scene, sound and
	 * sensors; the pool must be full before any touch can queue an event.
	 */
	private void init(Context act, SparseArray<String> resTextures,
			Class<?> resXML, boolean needSensor, AnimationMgr.ArtImport artToImport, boolean noPhys) {
		mRandom = new Random(System.currentTimeMillis());

		animMgr = new AnimationMgr(act.getPackageName());
		animMgr.artToImport = artToImport;
		hud = new HUD(this);

		mResources = act.getResources();
		mEvents.clear();
		mEventsPool.clear();
		for (int i = 0; i < mMaxEvents; ++i) {
			mEventsPool.offer(new InputEvent());
		}

		mTexLib = new TextureLibrary(2);
		renderer = new GL2NDKRender(this);
		animMgr.mTexLib = mTexLib;
		
		for (int i = 0; i < resTextures.size(); ++i) {
			int id = resTextures.keyAt(i);
			String name = resTextures.get(id);
			animMgr.addTexture(name, id);
		}
		
		try {
			Field[] fields = resXML.getFields();
			for (int i = 0; i < fields.length; ++i) {
				// Each public field of resXML is read as a static int resource id; the first
				// exception stops the loop, so later fields are not registered.
				final int id = fields[i].getInt(null);
				animMgr.addResource(id, mResources, fields[i].getName());
			}
		} catch (Exception e) {
			DebugLog.e("INIT", "Failure to get xml id.", e);
		}

		mScene = new SceneNDK(this, noPhys);
		soundSys = new SoundSystem(act);

		sensorMgr = new AccelerometerManager();
		if (needSensor)
			sensorMgr.enable(true);

		mBeeGestureListener = new BeeGestureListener();
		mGestureDetector = new GestureDetector(act, mBeeGestureListener);

	}

	/**
	 * Wakes a waiting loop, then clears scene, objects and sounds; soundSys is null afterwards.
	 */
	public synchronized void onDestroy(boolean noPhys) {
		wakeUp();
		clearEngine(noPhys);
		soundSys.stopAllMusic();
		soundSys.release();
		soundSys = null;
	}

	/**
	 * The thread starts only when the activity is resumed and the surface is ready. Both onResume
	 * and onSurfaceChanged call this, so whichever comes last starts it; it holds the engine's
	 * lock, so the UI and render threads never both start one. Physics is disabled when there is
	 * no view.
	 */
	synchronized void createThread() {
		DebugLog.d("ENGINE", "try create thread " + mResumed + " "
				+ mSurfaceInited + " " + mThread);
		if (mResumed && mThread == null && mSurfaceInited) {
			mThread = new EngineThread(mView == null);
			mThread.start();
			DebugLog.d("ENGINE", "thread started");
		}
	}

	public synchronized void onResume(Context context) {
		DebugLog.e("engine", "onresume1");
		mResumed = true;
		if (context!=null && sensorMgr!=null) {
			sensorMgr.startListening(this, context);
		}
		
		createThread();
		wakeUp();
		DebugLog.e("engine", "onresume2");
	}

	public void onSurfaceCreated() {
		DebugLog.e("engine", "surf create");
		if (mListener != null)
			mListener.ENGOnCreateShader();

		animMgr.loadRes(mResources);
		if (mView != null)
			mView.getLocationOnScreen(surfaceLoc);
		else
			surfaceLoc[1] = surfaceLoc[0] = 0;

		// Resets the timing baseline so the first wait doesn't count time spent loading.
		prevTime = SystemClock.uptimeMillis();

		accumulator = 0;
		wakeUp();
	}

	public void onSurfaceChanged(int width, int height) {
		DebugLog.e("engine", "surf change");
		if (mListener != null)
			mListener.ENGOnCreateRT(width, height);

		// Sizes are only handed over here; the engine thread applies them, and mSurfaceInited lets
		// createThread start the loop.
		surfaceWidth = width;
		surfaceHeight = height;
		surfaceChanged = true;

		mSurfaceInited = true;
		createThread();
		wakeUp();
	}

	public void onSurfaceDestroyed() {
		// Only blocks a new thread from starting; a running loop keeps going.
		mSurfaceInited = false;
	}

	/**
	 * Requests exit, wakes the wait and interrupts the thread, then joins for up to 6 s; the
	 * reference is dropped even if the join timed out.
	 */
	public synchronized void onPause(boolean isExit) {
		DebugLog.e("engine", "onpause1");
		mResumed = false;
		wakeUp();
		if (sensorMgr!=null)
			sensorMgr.stopListening();
		if (mThread != null) {
			mThread.destroyPlease();
			wakeUp();
			mThread.interrupt();
			wakeUp();
			mThread.interrupt();
			try {
				DebugLog.d("engine", "wait for thread");
				mThread.join(6000L);
			} catch (InterruptedException e) {
				DebugLog.e("engine", "wait for thread EXCEPTION");
			}
			mThread = null;
		}

		if (isExit) {
			wasDestroyed = true;
		}

		if (mView != null) {
			DebugLog.e("engine", "onpause2");
		}
		DebugLog.e("engine", "onpause3");
	}

	public void clearEngine(boolean noPhys) {
		soundSys.stopAll();
		mScene.clear(noPhys);
		for (int x = 0; x < numGOs; ++x)
			mObjects[x] = null;
		numGOs = 0;
		// With prevCount 0, the next merge treats every object it finds as new and activates it.
		prevCount = 0;
	}

	public int getNumLoadedTextures() {
		return mScene.newFrame != null ? mScene.newFrame.numLoadedTextures : 0;
	}

	/**
	 * Clearing isWaitFPS makes waitFPS return at once and reset its accumulator; with no thread it
	 * does nothing.
	 */
	public void wakeUp() {
		if (mThread != null) {
			synchronized (wakeUpMutex) {
				isWaitFPS = false;
				wakeUpMutex.notifyAll();
			}
		}
	}

	private final static int mMaxEvents = 128;
	/**
	 * Queue and pool share one capacity, so every pooled event always fits back.
	 */
	private final ArrayBlockingQueue<InputEvent> mEvents = new ArrayBlockingQueue<InputEvent>(
			mMaxEvents);
	private final ArrayBlockingQueue<InputEvent> mEventsPool = new ArrayBlockingQueue<InputEvent>(
			mMaxEvents);

	class BeeGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Pointer ids 2 and above are ignored, so at most two fingers are tracked; moves reach
			// the loop only through this scroll callback.
			for (int i = 0; i < e2.getPointerCount(); ++i) {
				final int id = e2.getPointerId(i);
				if (id >= 2)
					continue;

				InputEvent evt = mEventsPool.poll();
				if (evt != null) {
					evt.type = InputEvent.ACTION_MOVE;
					evt.x = e2.getX(i);
					evt.y = e2.getY(i);
					evt.index = id;
					mEvents.offer(evt);
				}
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {

		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The key counts as consumed only when a pooled event was free.
			InputEvent evt = mEventsPool.poll();
			if (evt != null) {
				evt.type = InputEvent.KEY_BACK;
				mEvents.offer(evt);
				return true;
			}
		}
		return false;
	}

	private BeeGestureListener mBeeGestureListener = null;
	GestureDetector mGestureDetector;

	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = false;
		// While Gui.dyz_flag is set, nothing is queued and the touch is reported unhandled.
		if (!Gui.dyz_flag) {
			mGestureDetector.onTouchEvent(event);
			
			final int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN
					|| action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_POINTER_DOWN) {
				// On any down or up, an event is queued for every tracked pointer, not only the
				// one that changed.
				for (int i = 0; i < event.getPointerCount(); ++i) {
					final int id = event.getPointerId(i);
					if (id >= 2)
						continue;

					InputEvent evt = mEventsPool.poll();
					if (evt != null) {
						if (action == MotionEvent.ACTION_DOWN
								|| action == MotionEvent.ACTION_POINTER_DOWN)
							evt.type = InputEvent.ACTION_DOWN;
						else
							evt.type = InputEvent.ACTION_UP;
						evt.x = event.getX(i);
						evt.y = event.getY(i);
						evt.index = id;
						mEvents.offer(evt);
					}
				}
			}
			handled = true;
		}

		return handled;
	}

	/**
	 * Queues a tap, a down then an up at the same point, as pointer 0; action is ignored.
	 */
	public boolean onTouch(int x, int y, int action) {
		InputEvent evt = mEventsPool.poll();
		if (evt != null) {
			evt.type = InputEvent.ACTION_DOWN;
			evt.x = x;
			evt.y = y;
			evt.index = 0;
			mEvents.offer(evt);
		}
		InputEvent upEvt = mEventsPool.poll();
		if (upEvt != null) {
			upEvt.type = InputEvent.ACTION_UP;
			upEvt.x = x;
			upEvt.y = y;
			upEvt.index = 0;
			mEvents.offer(upEvt);
		}

		return true;
	}

	/**
	 * Written by the sensor callback and read by the engine thread each frame.
	 */
	volatile float gAccelX = 0.0f;
	volatile float gAccelY = 0.0f;
	volatile float gAccelZ = 0.0f;

	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		gAccelX = x;
		gAccelY = y;
		gAccelZ = z;
	}

	protected long prevTime;
	protected long accumulator = 0;
	int prevCount = 0;
	final Object wakeUpMutex = new Object();

	/**
	 * Sleeps until about 90% of ms has built up in accumulator, then carries the rest over. With
	 * ms 30 it waits until at least 27 ms have built up; finishing at 27 leaves -3, so the next
	 * frame waits longer. Backlog is capped at five frames: 200 left after the subtraction gives
	 * numiter 6, so 30 is dropped, leaving 170.
	 */
	protected void waitFPS(int ms) {
		long sms = ms;
		synchronized (wakeUpMutex) {

			while (isWaitFPS) {
				long curTime = SystemClock.uptimeMillis();
				long deltaTime = curTime - prevTime;
				prevTime = curTime;
				accumulator += deltaTime;

				if (accumulator >= sms * 9 / 10)
					break;

				try {
					// accumulator is below 90% of sms here, so the timeout stays positive.
					wakeUpMutex.wait(sms - accumulator);
				} catch (InterruptedException e) {
				}
			}

			// Woken by wakeUp: skip pacing and start a fresh budget.
			if (!isWaitFPS) {
				isWaitFPS = true;
				accumulator = 0;
				return;
			}

			accumulator -= ms;
			long numiter = accumulator / sms;
			if (numiter > 5)
				accumulator -= (numiter - 5) * sms;
		}
	}

	/**
	 * Guarded by wakeUpMutex; wakeUp clears it and waitFPS sets it again.
	 */
	boolean isWaitFPS = true;

	public void add(GameObject o) {
		// Once all 2048 slots are used, further objects are dropped.
		if (numGOs < mObjects.length)
			mObjects[numGOs++] = o;
	}

	public GameObject getActorByIndex(int actorIndex) {
		return mObjects[actorIndex];
	}

	public int getNumActors() {
		return numGOs;
	}

	/**
	 * Collision pairs add up, but each call replaces the single listener.
	 */
	public void addCollisionListener(int type1, int type2,
			GameEngine.CollisionListener collisionListener) {
		mScene.mPhysics.addCollisionPair(type1, type2);
		this.collisionListener = collisionListener;

	}

	public static class CollisionListener {
		public void onEvent(GameObject obj1, GameObject obj2) {

		}
	}

	GameEngine.CollisionListener collisionListener = null;
	public static final int maxNumPairs = 64;

	private void processCollisions() {
		if (collisionListener != null) {
			// pairIndexes holds two object slots per pair, filled by physics.
			final int numPairs = mScene.mPhysics.getCollisionPairs(pairIndexes, maxNumPairs);
			for (int i = 0; i < numPairs; ++i) {
				GameObject obj1 = mObjects[pairIndexes[i * 2]];
				GameObject obj2 = mObjects[pairIndexes[i * 2 + 1]];
				assert obj1 != null;
				assert obj2 != null;
				collisionListener.onEvent(obj1, obj2);
			}
		}
	}

	private int[] pairIndexes = new int[maxNumPairs * 2];

}
