/*
 * Runs a dolphin actor through three states in update: an idle loop, a one-shot rotation
 * countdown, then a swim mode that nothing in this class turns off again. OnLand starts the
 * rotation on the first hit within range and stores the landing object in pingva. Once swimming,
 * it accepts landings only inside a window of the swim phase. That phase is derived from
 * Character's jump timing, so size, overlay and landing window pulse in step with the jumps.
 */
package ru.cylaren.Pingvin;

import android.util.FloatMath;

import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.DebugLog;
import ru.cylaren.GameEngine.GameObject;

public class Dolphin extends GameActor {
	/**
	 * Static, so every dolphin shares it. update copies it from the Dolphin_ROT_TIME CVar each
	 * frame, so the countdown OnLand starts follows the CVar.
	 */
	private static int ROT_TIME = 35;
	private static CVar Dolphin_ROT_TIME = CVar.create("Dolphin_ROT_TIME", 35.0f, "");
	private static CVar Dolphin_RotW = CVar.create("Dolphin_RotW", 40.0f, "");
	private static CVar Dolphin_RotH = CVar.create("Dolphin_RotH", 40.0f, "");
	private static CVar Dolphin_SwimW1 = CVar.create("Dolphin_SwimW1", 20.0f, "");
	private static CVar Dolphin_SwimW2 = CVar.create("Dolphin_SwimW2", 5.0f, "");
	private static CVar Dolphin_SwimH = CVar.create("Dolphin_SwimH", 1.5f, "");
	private static CVar Dolphin_SwimVelo = CVar.create("Dolphin_SwimVelo", 30.0f, "");
	private static CVar Dolphin_SwimAnim = CVar.create("Dolphin_SwimAnim", 0.5f, "");
	GameObject pingva;
	int time = 0;
	int rotateTime = 0;
	boolean swimMode = false;
	float swimPhase = 0;
	int type = 0;
	Dolphin(Level lev, GameObject gobj) {
		level = lev;
		me = gobj;
	}
	Level level;
	GameObject me;
	@Override
	public void activate(GameObject gobj) {
		// A random start between 0 and 999 keeps the idle animations of several dolphins out of
		// step.
		time = level.mEngine.mRandom.nextInt(1000);
	}
	@Override
	public void deactivate(GameObject gobj) {
		// Velocity is cleared only when no penguin has landed yet or when the dolphin's y exceeds
		// the stored penguin's y.
		if (pingva == null || gobj.mSceneObj.y > pingva.mSceneObj.y) {
			level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, 0, 0);
			DebugLog.d("Dolphin", ""+gobj.mSceneObj.y);
		}
	}
	@Override
	public void update(float dt, GameObject gobj) {
		ROT_TIME = Dolphin_ROT_TIME.ival;
		if (swimMode) {
			// The phase spans two jump periods, and the parity of numJumps plus type picks the
			// half. For example, sSyncTime 0.5T with odd parity gives 1.5T / 2T = 0.75.
			float totalTime = Character.totalTime*2.0f;
			float curTime = Star.sSyncTime + ((Character.numJumps + type) % 2) * Character.totalTime;
			swimPhase = curTime / totalTime;
			float sin = FloatMath.sin(3.14f * swimPhase);
			// DolphineUp holds size at maximum; it forces cs to 1 below as well.
			if (level.itemSystem.isEnable(ShopItems.DolphineUp)) sin = 1;
			gobj.mSceneObj.w = Dolphin_SwimW1.fval + Dolphin_SwimW2.fval * sin;
			gobj.mSceneObj.h = gobj.mSceneObj.w * Dolphin_SwimH.fval;
			float cs = 0;
			float dd = 0.4f;
			// Overlay scale cs rises from 0 at phase 0.1 to about 1 at 0.5 and falls back to 0 at
			// 0.9. Outside that window it stays 0 and no overlay is drawn.
			if (swimPhase > 0.5f - dd && swimPhase < 0.5f + dd) {
				cs = FloatMath.sin(3.14f * (swimPhase - (0.5f - dd)) / dd / 2.0f);
			}
			if (level.itemSystem.isEnable(ShopItems.DolphineUp)) cs = 1;
			// Sideways sway of at most 5, going through four full cycles as the phase runs from 0
			// to 1.
			float vx = 5*FloatMath.sin(3.14f*swimPhase*8);
			level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, vx, Dolphin_SwimVelo.fval);
			// The frame follows height rather than time, and abs keeps the index non-negative for
			// negative y. For example, y 37 with factor 0.5 gives 18, then modulo the frame count.
			int frame = Math.abs((int) (gobj.mSceneObj.y * Dolphin_SwimAnim.fval)) % level.dolphin_swim.frames.length;
			gobj.mSceneObj.frame = frame;
			gobj.mSceneObj.anim = level.dolphin_swim;
			if (cs > 0) {
				level.mEngine.mScene.doSprite(level.dolphin_swim_c, frame, 
									gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, 
									gobj.mSceneObj.w * cs, gobj.mSceneObj.h * cs, 11, -1);
			}				
		} else if (rotateTime > 0) {
			// With ROT_TIME 35 the frame runs from 0 on the first tick to 34*len/35 on the last,
			// so it never reaches len.
			int frame = ((ROT_TIME - rotateTime) * level.dolphin_rot.frames.length) / ROT_TIME;
			gobj.mSceneObj.frame = frame;
			gobj.mSceneObj.anim = level.dolphin_rot;
			gobj.mSceneObj.w = Dolphin_RotW.fval;
			gobj.mSceneObj.h = Dolphin_RotH.fval;
			rotateTime--;
			if (rotateTime == 0) {
				swimMode = true;
			}
		}
		else {
			time++;
			int frame = (time / 4) % level.dolphin_idle.frames.length;
			gobj.mSceneObj.frame = frame;
			gobj.mSceneObj.anim = level.dolphin_idle;
		}		
	}

	@Override
	boolean OnLand(GameObject gobj) {
		pingva = gobj;
		float dx = gobj.mSceneObj.x - me.mSceneObj.x;
		float dy = gobj.mSceneObj.y - me.mSceneObj.y;
		float dist = FloatMath.sqrt(dx*dx+dy*dy);		
		float w = me.mSceneObj.w*0.45f;
		// The hit radius is 45% of the dolphin's width.
		if (dist < w) {
			if (!swimMode) {
				level.mEngine.soundSys.volume= 0.8f + 0.3f*level.mEngine.mRandom.nextFloat();				
				level.mEngine.soundSys.rate= 0.8f + 0.3f*level.mEngine.mRandom.nextFloat();
				level.mEngine.soundSys.play((level.mEngine.mRandom.nextInt(100) < 50) ? level.delphine_snd1 : level.delphine_snd2);
				level.achSystem.addAch(Achievements.Aquapark);
				int numDrops = 5+level.mEngine.mRandom.nextInt(15);
				for (int i=0; i<numDrops; ++i) {
					level.game.gui.rain.addDrop();
				}
				level.mEngine.mScene.mCamera.shake(1.0f+level.mEngine.mRandom.nextFloat()*0.5f);
				rotateTime = ROT_TIME;
				// Stores the jump parity at this hit; the swim phase is offset by it.
				type = Character.numJumps % 2;
				Character pin = gobj.getComponent(Character.class);
				pin.startJump(1);
				return true;
			} else {
				level.mEngine.mScene.mCamera.shake(0.5f+level.mEngine.mRandom.nextFloat()*0.25f);
				// In swim mode a landing counts only near the middle of the phase (0.4..0.6) or
				// with DolphineUp.
				if (level.itemSystem.isEnable(ShopItems.DolphineUp) || 
					(swimPhase > 0.4f && swimPhase < 0.6f)) {
					level.achSystem.addAch(Achievements.Aquapark);
					Character pin = gobj.getComponent(Character.class);
					pin.startJump(1.00f);					
					return true;
				} else {
					// проиграли
					return false;
				}
			}
		}
		return false;
	}
}
