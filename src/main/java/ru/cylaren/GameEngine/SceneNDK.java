/*
 * Builds one display-list frame per call sequence: startFrame takes a frame from the DisplayList
 * and keeps slot 0 for the camera, then update fills that slot, appends the active dissolve
 * sprites, one primitive per listed GameObject and the HUD's primitives, sorts slots 1 onward by
 * render layer, drops those not in front of the camera and passes the frame to the renderer.
 * Pending sprite settings set through the doSetCurSprite methods are used by the next
 * doDissolveSprite call. startFrame must return true before addPrim, doSprite or update run,
 * because they all write into newFrame and prims.
 */
package ru.cylaren.GameEngine;

import android.graphics.Color;

import fix.android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Class Scene instances have main game objects that will be taken by GL renderer to
 * Rendering to screen.
 * Each renderable object should be inside DisplayList primitivies array
 * This class fills the display list with scene objects and effect sprites once per frame.
 */
public class SceneNDK {
	/**
	 * Compared with CreateData.type in createSceneObject; any other value, OVERLAY included, gets
	 * no physics body.
	 */
	public static final int CIRCLE = 0;
	public static final int BOX = 1;
	public static final int OVERLAY = 2;



	public Camera mCamera;
	DisplayList.Primitive cameraPrim;        // primitive that responsible for camera RO
	public DisplayList.Frame newFrame;
	/**
	 * Primitive pool of the current frame, taken from newFrame.mList; its slots are reused and
	 * overwritten in place.
	 */
	Object[] prims;
	public PhysControler mPhysics;
	GameEngine mEngine;

	/**
	 * Copied into every frame by startFrame as the screen center.
	 */
	public float vScreenWCenter = 0.5f;
	public float vScreenHCenter = 0.17f;


	boolean isOverlay = false;        // the next sprite drawn with this flag is placed in screen space (2d)

	ArrayList<Scene.SfxSprite> sfxSprites = new ArrayList<Scene.SfxSprite>();    // active sprites
	/**
	 * Inactive sprites kept for reuse; doSfxSprites moves expired sprites here and obtainSfxSprite
	 * takes them back.
	 */
	ArrayList<Scene.SfxSprite> sfxSpritesPool = new ArrayList<Scene.SfxSprite>(); // helper

	/**
	 * Pending settings for the next doDissolveSprite call, which copies them into the new sprite
	 * and then resets them to these defaults.
	 */
	int curSfxFrame = 0;
	float curSfxAngle = 0;
	float curSfxTime = 0f;
	int curSfxColor = 0xFFFFFFFF;
	float curSfxTimeStep = 1f / 30f;

	public int globalLightR = 255;
	public int globalLightG = 255;
	public int globalLightB = 255;
	public int globalLightA = 255;

	/**
	 * When set, update skips game objects but still emits the camera, sfx sprites and HUD.
	 */
	public boolean hideScene = false;

	/**
	 * Holds one (sort key, primitive index) pair per primitive, so 4096 ints give 2048 pairs,
	 * matching mUnsortedPrims.
	 */
	private int mSortPairs[] = new int[1024 * 2 * 2];
	/**
	 * Indexed by original slot number during sorting, so slot 0 (the camera) is never filled.
	 */
	private DisplayList.Primitive mUnsortedPrims[] = new DisplayList.Primitive[2048];

	//----------------------------------------------------------------------


	SceneNDK(GameEngine engine, boolean ownPhysics) {
		// The same ownPhysics flag later decides in clear whether physics is cleared.
		mPhysics = new PhysControler(ownPhysics);
		mEngine = engine;
		mCamera = new Camera();
	}

	//----------------------------------------------------------------------
	/** Creates scene object and return it  */
	public Scene.Actor createSceneObject(Scene.Actor.CreateData params, int UID) {
		Scene.Actor newObject = new Scene.Actor();
		newObject.renderLayer = params.renderLayer;
		newObject.x = params.x;
		newObject.y = params.y;
		newObject.w = params.w;
		newObject.h = params.h;
		newObject.z = params.z;
		newObject.angle = params.angle;
		// Channels go from 0..1 to 0..255 by truncation, e.g. r = 0.5 gives (int)127.5 = 127.
		newObject.color = Color.argb((int) (params.a * 255), (int) (params.r * 255), (int) (params.g * 255), (int) (params.b * 255));

		// A box uses w and h scaled by physScale; a circle treats w as its diameter, so w = 2 and
		// physScale = 1 give radius 1.
		if (params.type == BOX)
			newObject.physIndex = mPhysics.createBox(params.x, params.y, params.w * params.physScale, params.h * params.physScale, params.mass, UID);
		else if (params.type == CIRCLE)
			newObject.physIndex = mPhysics.createCircle(params.x, params.y, params.w * 0.5f * params.physScale, params.mass, UID);
		else // no physics object
			newObject.physIndex = -1;

		newObject.mass = params.mass;
		newObject.isStatic = (newObject.mass == 0);
		// The angle is pushed to physics only when a body exists and the angle is nonzero.
		if (newObject.angle != 0 && newObject.physIndex != -1)
			mPhysics.setAngle(newObject.physIndex, newObject.angle);
		return newObject;
	}
	
	//----------------------------------------------------------------------
    public void setGravity(float x,float y){
          mPhysics.setGravity(x,y);
    }

	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	public boolean startFrame(DisplayList dl) {
		// this creates new frame data
		// lets reset scene state
		newFrame = dl.startPrimitivies();
		// On false no frame is ready, and nothing that writes into newFrame may be called.
		if (newFrame == null) return false;

		if (newFrame.mList == null) return false;
			
		newFrame.mNumPrimitives = 0;
		prims = newFrame.mList;
		newFrame.screenWCenter = vScreenWCenter;
		newFrame.screenHCenter = vScreenHCenter;

		// Filled later by update from mCamera; sorting starts at slot 1 so the camera stays first.
		cameraPrim = (DisplayList.Primitive)prims[newFrame.mNumPrimitives++]; // reserve space for camera prim
		return true;
	}

	public void addPrim(DisplayList.Primitive p) {
		// When the pool is full the primitive is dropped; otherwise p is cloned into the next
		// slot.
		if (newFrame.mNumPrimitives < prims.length) {
			DisplayList.Primitive prim = (DisplayList.Primitive) prims[newFrame.mNumPrimitives++];
			p.Clone(prim);
		}
	}

	public void doSprite(AnimationMgr.Anim anim, int frame, float x, float y, float z,
						 float w, float h, int layer, int color){

		if(newFrame.mNumPrimitives < prims.length){
            DisplayList.Primitive prim = (DisplayList.Primitive)prims[newFrame.mNumPrimitives++];
            prim.x = x;
            prim.y = y;
            prim.z = z;
            prim.w = w;
            prim.h = h;
            // The angle comes from the pending curSfxAngle, not from a parameter.
            prim.angle = curSfxAngle;

            // frame must be a valid index into anim.frames, which maps it to an entry of the
            // engine's fragment table.
            int fragIndex = anim.frames[frame]; // animation into fragments
            AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
            prim.tex = f.tex;
            prim.tex2 = f.tex2;
            prim.frame = fragIndex;
            prim.state = 0;
            prim.color = color;
            prim.renderLayer = layer;

			// Overlay coordinates are fractions of the camera size, e.g. x = 0.5 with camera w =
			// 800 gives 400.
			if(isOverlay){
			   prim.x *= mCamera.w;
			   prim.y *= mCamera.h;
			   prim.w *= mCamera.w;
			   prim.h *= mCamera.h;
			}
			// Both are reset so they apply to one sprite only; when the pool was full they stay
			// set.
			isOverlay = false;
			curSfxAngle = 0;
        }      

	}

	void doSfxSprites(float dt) {

		int len = sfxSprites.size();
		for (int i = 0; i < len; ++i) {
			Scene.SfxSprite s = sfxSprites.get(i);

			// A negative time marks an expired sprite; it is replaced by the last one and the slot
			// is revisited, so list order is not kept.
			if (s.curTime < 0) {
				// we reach the end
				--len;
				Scene.SfxSprite lastSprite = sfxSprites.get(len);

				// switch 
				sfxSprites.set(i, lastSprite);
				sfxSprites.remove(len);
				sfxSpritesPool.add(s);
				--i; // to do by this index again..
				continue;
			}

			float x = s.x;
			float y = s.y;
			float z = s.z;

			// Alpha fades linearly with time: curTime 0 gives 255 and 0.5 gives 127.
			int a = (int) (255.0f * (1.0f - s.curTime));

			// Growth ends when curTime * scaleSpeed reaches 1; size 10, scale 2, scaleSpeed 2 and
			// curTime 0.25 give scaleTime 0.5 and w = 15.
			float scaleTime = s.curTime * s.scaleSpeed;
			if (scaleTime > 1f) scaleTime = 1f;

			float w = s.size * (1f + (s.scale - 1f) * scaleTime);

			isOverlay = s.is2d;
			curSfxAngle = s.angle;
			int c = s.color;

			// Each channel is multiplied by a/255 so the whole color fades, and height keeps the
			// sprite's aspect.
			doSprite(s.anim, s.frame, x, y, z, w, w * s.aspect, s.layer, Color.argb(Color.alpha(c) * a / 255, Color.red(c) * a / 255, Color.green(c) * a / 255, Color.blue(c) * a / 255));

			// With the default step 1/30 a sprite starting at 0 is drawn about 30 times, then
			// marked -1 and removed on the next call.
			s.curTime += s.timeStep;
			if (s.curTime > 1f) s.curTime = -1;


		}
	}

	/** Methods to setup Sfx system, like particles, etc.
	  * Only doDissolveSprite*** methods will take changes made here
	  */

	public void doSetCurSpriteFrame(int frame){
		curSfxFrame = frame;
	}

	public void doSetCurSpriteAngle(float angle){
		curSfxAngle = angle;
	}

	public void doSetCurSpriteTime(float time){
		curSfxTime = time;
	}

	public void doSetCurSpriteTimeStep(float dtime){
	curSfxTimeStep = dtime;

	}

	public void doSetCurSpriteColor(int c){
		curSfxColor = c;
	}

	// takes a sprite from the pool (or creates one) and marks it active
	Scene.SfxSprite obtainSfxSprite(){
		// The last pooled sprite is taken so no elements shift; a new one is made only when the
		// pool is empty.
		int last = sfxSpritesPool.size()-1;
		if(last == -1){
			sfxSpritesPool.add(new Scene.SfxSprite());
			last = 0;
		}
		Scene.SfxSprite ss = sfxSpritesPool.get(last);
		sfxSprites.add(ss);
		sfxSpritesPool.remove(last);
		if(sfxSprites.size()>256) DebugLog.e("SFX","Too much sfx: " + sfxSprites.size());
		return ss;		
	}

	/**
	 * Takes all pending settings and resets them; w must be nonzero because aspect is h/w, and
	 * scale 1 means no growth.
	 */
	public Scene.SfxSprite doDissolveSprite(AnimationMgr.Anim anim,float x, float y,
											 float z, float w, float h, int layer) {

		Scene.SfxSprite ss = obtainSfxSprite();

		ss.anim = anim;
		ss.x = x;
		ss.y = y;
		ss.z = z;
		ss.curTime = curSfxTime;
		ss.timeStep = curSfxTimeStep;

		ss.size = w;
		ss.aspect = h/w;
		ss.scale = 1;
		ss.scaleSpeed = 1;
		ss.layer = layer;
		ss.is2d = false;
		ss.frame = curSfxFrame;
		ss.angle = curSfxAngle;
		ss.color = curSfxColor;

		curSfxFrame = 0;
		curSfxAngle = 0;
		curSfxTime = 0;
		curSfxTimeStep = 1f/30f;
		curSfxColor = 0xffffffff;

        return ss;
	}

	/**
	 * Screen-space variant: z is 0 and is2d makes doSprite scale the coordinates by camera size,
	 * while scale is the size multiplier reached when curTime * scaleSpeed hits 1.
	 */
	public Scene.SfxSprite doDissolveSprite2d(AnimationMgr.Anim anim, float x, float y,
											   float w, float h, int layer,
											   float scale, float scaleSpeed){

		Scene.SfxSprite ss = obtainSfxSprite();

		ss.anim = anim;
		ss.x = x;
		ss.y = y;
		ss.z = 0;
		ss.curTime = curSfxTime;
		ss.timeStep = curSfxTimeStep;

		ss.size = w;
		ss.aspect = h/w;
		ss.scale = scale;
		ss.scaleSpeed = scaleSpeed;
		ss.layer = layer;
		ss.is2d = true;
		ss.frame = curSfxFrame;
		ss.angle = curSfxAngle;
		ss.color = curSfxColor;

		curSfxFrame = 0;
		curSfxAngle = 0;
		curSfxTime = 0;
		curSfxTimeStep = 1f/30f;
		curSfxColor = 0xffffffff;

        return ss;
   	}
    
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	public int update(float deltaTime, Object[] objs, int[] indexes, int size) {
		// The camera primitive carries focusDist in its angle field.
		cameraPrim.x = mCamera.x;
		cameraPrim.y = mCamera.y;
		cameraPrim.z = mCamera.z;
		cameraPrim.angle = mCamera.focusDist;
		cameraPrim.w = mCamera.w;
		cameraPrim.h = mCamera.h;

		doSfxSprites(deltaTime);

		if (!hideScene) {
			for (int i = 0; i < size; ++i) {
				// Only the first size entries of indexes are used, each naming a slot in objs;
				// null slots are skipped.
				int objIndex = indexes[i];
				// get real object
				final GameObject gobj = (GameObject) objs[objIndex];

				if (gobj == null) continue;
				// When the list is full the remaining objects are dropped, as in addPrim.
				if (newFrame.mNumPrimitives >= prims.length) break;

				Scene.Actor obj = gobj.mSceneObj;

				// Fill primitive with up to date values
				DisplayList.Primitive prim = (DisplayList.Primitive) prims[newFrame.mNumPrimitives++];

				prim.x = obj.x;
				prim.y = obj.y;
				prim.w = obj.w;
				prim.h = obj.h;
				prim.angle = obj.angle;
				prim.z = obj.z;
				// obj.anim must be set and obj.frame must index its frames.
				int fragIndex = obj.anim.frames[obj.frame]; // animation into fragments
				AnimationMgr.Fragment f = mEngine.animMgr.mFragments[fragIndex];
				prim.tex = f.tex;
				prim.tex2 = f.tex2;
				prim.frame = fragIndex;
				prim.state = 0;
				prim.renderLayer = obj.renderLayer;
				prim.color = obj.color;

			}
		}

		// The HUD writes into the same frame after the scene objects; ENGOnHUD's result is what
		// update returns.
		mEngine.hud.context.frame = newFrame;
		mEngine.hud.context.prims = prims;
	    mEngine.hud.context.startFrame();
		int ms = mEngine.mListener.ENGOnHUD(mEngine.hud);					// renderer has hud primitivies..
		mEngine.hud.context.stopFrame();

		//-------------sort-----------------------
		float dz = 0;

		// Counts primitives in front of the camera; after sorting the frame is cut to the camera
		// plus this many.
		int numVisible = 0;
		for (int i = 1; i < newFrame.mNumPrimitives; ++i) {
			DisplayList.Primitive prim = (DisplayList.Primitive) prims[i];
			mUnsortedPrims[i] = prim;

			dz = prim.z - cameraPrim.z;
			int ii = i - 1;
			// Slot i stores its pair at (i-1)*2, key first, then slot number; slot 3 uses entries
			// 4 and 5.
			int idx = ii * 2;
			if (dz > 0.0f) {
				mSortPairs[idx] = prim.renderLayer;
				mSortPairs[idx + 1] = i;
				numVisible++;
			} else {
				mSortPairs[idx] = 10000;    // not in front of the camera: sorted last and cut off below
				mSortPairs[idx + 1] = i;
			}
		}		

		//--------------sorting-----------------------
		GLES20.sort2(mSortPairs, newFrame.mNumPrimitives - 1);

		// Slots are refilled from the slot numbers held in the sorted pairs.
		for (int i = 1; i < newFrame.mNumPrimitives; ++i) {
			// mUnsortedPrims holds the pre-sort order, because prims is overwritten in place.
			prims[i] = mUnsortedPrims[mSortPairs[(i - 1) * 2 + 1]];
		}

		//-------------------------------------
		newFrame.mNumPrimitives = numVisible + 1;

		newFrame.globalLightR = globalLightR;
		newFrame.globalLightG = globalLightG;
		newFrame.globalLightB = globalLightB;
		newFrame.globalLightA = globalLightA;


		mEngine.renderer.render(newFrame);

		return ms;
	}

	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	public void clear(boolean ownPhysics) {
		// Physics is cleared only without ownPhysics; both sprite lists are emptied, pooled
		// sprites included.
		if (!ownPhysics)
			mPhysics.clear();

		sfxSprites.clear();
		sfxSpritesPool.clear();
	}

	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
	//----------------------------------------------------------------------
}
