/*
 * Runs a starfish platform that surfaces and sinks in step with the penguin's jumps. `update`
 * places the shared `sSyncTime` and `Character.numJumps` on a cycle two jumps long with four
 * phases: up and solid, sinking, under water without collision, and rising with a sound. `OnLand`
 * accepts a bounce only while the star shows frame 0, then switches to the stepped animation.
 * `update` switches it back later in the cycle. With the StarBlocked item active, the star stays
 * on its last frame and `update` does nothing.
 */
package ru.cylaren.Pingvin;

import android.util.FloatMath;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class Star extends GameActor {

	static final int HIGH_FRAME = 0;
	static final int LOW_FRAME = 9;
	static final int LAST_FRAMES = 14;
	static final int LOW_FRAME2 = 5;
	static final int LAST_FRAMES2 = 11;
	private static CVar vStar_HighPart = CVar.create("Star_HighPart", 0.2f, "how much on water");
	private static CVar vStar_ChangePart = CVar.create("Star_ChangePart", 0.2f, "how much between");
	private static CVar vStar_PingvaDTime = CVar.create("Star_PingvaDTime", 0.2f, "delta time");
	private static CVar vStar_Depth = CVar.create("Star_Depth", 10.0f, "how deep in water");
	int curFrame = 0, type = 0;
	float highPart;
	
	float depth;
	int low_frame, last_frame;
	public static float sSyncTime = 0;
	GameObject me;
	int stepn = 0;
	SoundSystem.Sound stepped_snd;
	
	Star(Level lev, GameObject gobj, boolean isUp) {
		level = lev;		
		starAnim = level.star;
		starAnim2 = level.star_step;
		curAnim = starAnim;
		low_frame = LOW_FRAME;
		last_frame = LAST_FRAMES;
		highPart = vStar_HighPart.fval;
		depth = vStar_Depth.fval;
		level.mEngine.animMgr.setAnim(gobj.mSceneObj, curAnim );
		// Type 0 or 1 shifts the cycle by one jump, so up and down stars alternate.
		type = (isUp)?0: 1; 
		me=gobj;
		
		stepped_snd = level.mEngine.soundSys.load(R.raw.starfish_steped);
		up_snd = level.mEngine.soundSys.load(R.raw.starfish_up);
	}
	Level level;
	AnimationMgr.Anim starAnim, starAnim2, curAnim;
	@Override
	public void activate(GameObject gobj) {
		isSilent = true;
		gobj.mSceneObj.frame = 0;
		if (level.itemSystem.isEnable(ShopItems.StarBlocked) ) {
			gobj.mSceneObj.frame = starAnim.frames.length-1; 
		}
	}
	@Override
	public void deactivate(GameObject gobj) {
		
	}
	boolean isSilent = true;
	SoundSystem.Sound up_snd;
	
	@Override
	public void update(float dt, GameObject gobj) {
		if (level.itemSystem.isEnable(ShopItems.StarBlocked) ) { return; }
		// k is the sync time measured in jump lengths. Adding (type+numJumps)%2 picks which half
		// of the two-jump cycle applies; for example, type 0 after 3 jumps adds 1. The sum is then
		// scaled back to time and shifted by PingvaDTime.
		float k = sSyncTime/Character.totalTime;
		float cycleTime = k + (type+Character.numJumps)%2;
		cycleTime *= Character.totalTime;
		float t = cycleTime + vStar_PingvaDTime.fval;
		float err = vStar_ChangePart.fval;
		curFrame = 0;
		// With the defaults highPart=0.2 and err=0.2, highPart2 is 0.4. For a jump time T, the
		// phase ends are t1=0.4T, t2=0.8T, t3=1.6T and t4=2T. The rising phase always lasts
		// err·2T, the same as the sinking one.
		float highPart2 = 1 - highPart-2*err;
		float t1 = highPart*Character.totalTime*2;
		float t2 = t1 + err*Character.totalTime*2;
		float t3 = t2 + highPart2*Character.totalTime*2;
		float t4 = Character.totalTime*2;
		
		if ( t <= t1) {
			curFrame = 0;
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PLATFORM);
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, Level.CT_STAR);
			isSilent = true;
		} else if ( t <= t2){
			isSilent = true;
			// A stepped star returns to the normal animation at the next sinking phase, provided
			// the rising phase has counted at least one update since the step.
			if (curAnim==starAnim2&&stepn>0) { stepAnim(false);	return; }
			// tt falls from 1 to 0 across the phase. Frames move from HIGH_FRAME to low_frame, and
			// size shrinks from 2.45 to 2.45·0.85 times vMapScale.
			float tt = (t2-t)/(err*Character.totalTime*2);
			
			curFrame = (int)( HIGH_FRAME + (1-tt)*(low_frame - HIGH_FRAME)) ;
			gobj.mSceneObj.w = gobj.mSceneObj.h = 2.45f*(0.85f+0.15f*tt*tt)*Level.vMapScale.fval;
		} else if ( t <= t3){
			// While under water the star gets layer 2048 and type 0, so the penguin cannot land on
			// it.
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, 2048);
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);
			isSilent = true;
			curFrame = low_frame;
		} else if ( t <= t4){
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PLATFORM);
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, Level.CT_STAR);
			// `isSilent` lets the surfacing sound play only once per rising phase.
			if (isSilent) {
				isSilent = false;
				level.mEngine.soundSys.volume = 0.3f + 0.3f * level.mEngine.mRandom.nextFloat();
				level.mEngine.soundSys.rate = 0.8f + 0.3f * level.mEngine.mRandom.nextFloat();		
				level.mEngine.soundSys.play(up_snd);
			}
			// tt again falls from 1 to 0. Frames run from low_frame to last_frame, and size grows
			// back from 2.45·0.85 to 2.45 times vMapScale.
			float tt = (t4-t)/(err*Character.totalTime*2);
			curFrame = (int)( low_frame + (1-tt)*(last_frame -low_frame)) ;
			gobj.mSceneObj.w = gobj.mSceneObj.h = 2.45f*(1-(0.15f*tt*tt))*Level.vMapScale.fval;
			stepn++;
		}
		// The clamp is needed because last_frame can be larger than the current animation's last
		// index.
		if (curFrame>=curAnim.frames.length) curFrame = curAnim.frames.length-1;
		gobj.mSceneObj.anim = curAnim;
		gobj.mSceneObj.frame = curFrame;
	}
	void stepAnim(boolean val) {
		if (val) {
			curAnim = starAnim2;
			low_frame = LOW_FRAME2;
			last_frame = LAST_FRAMES2;
			// The stepped variant uses shorter frame ranges and a surfaced part of only 0.05. This
			// gives highPart2=0.55 and moves t1 to 0.1T.
			highPart = 0.05f;
			depth = 40;
			stepn = 0;
		} else {
			curAnim = starAnim;
			low_frame = LOW_FRAME;
			last_frame = LAST_FRAMES;
			highPart = vStar_HighPart.fval;
			depth = vStar_Depth.fval;
		}
	}
	
	@Override
	boolean OnLand(GameObject gobj) {
		
		float dx = gobj.mSceneObj.x-me.mSceneObj.x;
		float dy = gobj.mSceneObj.y-me.mSceneObj.y;
		float dist = FloatMath.sqrt(dx*dx + dy*dy);
		float h = me.mSceneObj.w * 0.5f;
		
		if (dist<h) {			
			// Landing on a star that is not on frame 0 fails and grants Stardead, unless
			// StarBlocked is active.
			if (curFrame!=0  && !level.itemSystem.isEnable(ShopItems.StarBlocked) ) {
				level.achSystem.addAch(Achievements.Stardead);
				return false;				
			}
			
			stepAnim(true);
			Character pingva = gobj.getComponent(Character.class);
						
			float speed = FloatMath.sqrt(pingva.velo_xy[0]* pingva.velo_xy[0] + pingva.velo_xy[1]* pingva.velo_xy[1]);
			
			// The shake grows with the penguin's speed, adding `vIce_CameraShake` per unit on top
			// of 0.2.
			level.mEngine.mScene.mCamera.shake(0.2f+Character.vIce_CameraShake.fval*speed);
			
			pingva.startJump(jumpFactor);
						
			level.achSystem.addAch(Achievements.Starway);
			level.achSystem.addEvent(Achievements.Ev_LandStar);
			
			level.mEngine.soundSys.volume = 0.9f + 0.4f * level.mEngine.mRandom.nextFloat();
			level.mEngine.soundSys.rate = 0.8f + 0.3f * level.mEngine.mRandom.nextFloat();		
			level.mEngine.soundSys.play(stepped_snd);
			
			return true;
		} 
		return false; 
	}
}
