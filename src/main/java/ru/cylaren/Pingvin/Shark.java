/*
 * Runs a shark that snaps at the penguin as it passes over. The animation length comes from the
 * Shark_time CVar passed to `AnimPlatform`. The first `OnAir` call decides between a bite and a
 * dodge and starts the animation. After that, `update` grows and then shrinks the shark, and
 * removes its collision once the animation ends. With the SharkBlocked item active, the shark
 * shows a fixed frame and never collides.
 */
package ru.cylaren.Pingvin;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class Shark extends AnimPlatform {

	private static CVar vShark_time= CVar.create("Shark_time", 0.65f, "shark eat time");
	Shark(Level lev, GameObject gobj) {
		super(lev, gobj, lev.shark, vShark_time.fval, 0);
		level = lev;
		me = gobj;
		shark_jump_snd	= level.mEngine.soundSys.load(R.raw.shark_jump);
		shark_eaten_snd	= level.mEngine.soundSys.load(R.raw.shark_eaten);
		
		level.mEngine.mScene.mPhysics.setCollisionType(gobj.mSceneObj.physIndex, Level.CT_SHARK);
		// Drops one frame from the count held by the base class, and the blocked pose below uses
		// the new last index.
		numFrames--;
		
		if (level.itemSystem.isEnable(ShopItems.SharkBlocked)) {
			gobj.mSceneObj.frame = numFrames-1;
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, 2048);
		}
	}

	@Override
	public boolean OnAir(GameObject gobj) {
		if (level.itemSystem.isEnable(ShopItems.SharkBlocked)) return false;
		
		float dx = gobj.mSceneObj.x-me.mSceneObj.x;
		float dy = gobj.mSceneObj.y-me.mSceneObj.y;
		float d2 = dx*dx + dy*dy;
		
		boolean eaten = false;
		float t = curTime / totalTime;
		// A bite needs three things: the 30%–60% window of the animation, a distance under √300 ≈
		// 17.3, and a penguin z above -40. Anything else counts as a dodge.
		if( t>0.3f && t<0.6f && d2<300 &&  gobj.mSceneObj.z>-40) {
			if (!startDeath) {
				startDeath = true;				
				Character pingva = gobj.getComponent(Character.class);
				level.achSystem.addEvent(Achievements.Ev_DeadShark);
				level.achSystem.addAch(Achievements.Fastfood);
				if (level.game.gui.isInkNow()) level.achSystem.addAch(Achievements.Blind_Food);
				if (level.isWindNow()) level.achSystem.addAch(Achievements.Storm_Sharks);
				pingva.startDeath(false);
				gobj.mSceneObj.w = 0;
				gobj.mSceneObj.h = 0;
				// The eaten sound and the `true` result only come on the first `OnAir` call.
				// `startDeath` keeps the death handling from running twice.
				if (firstTime) {
					level.mEngine.soundSys.play(shark_eaten_snd);
					eaten = true;
				}
			} 
		} else {
			if (firstTime) {
				level.mEngine.soundSys.play(shark_jump_snd);
				level.achSystem.addAch(Achievements.Dodge);		
			}
		}
		if (firstTime) {
			firstTime = false;
			startAnim();
		}
		return eaten;
	}


	
	@Override
	public void update(float dt, GameObject gobj) {
		super.update(dt, gobj);		
		if (firstTime) return;
		if (curTime>=totalTime) {
			me.mSceneObj.w = 0;
			me.mSceneObj.h = 0;
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, 2048);
		} else {
			float t = curTime / totalTime;
			// t runs 0..1 and maps to 4..-4, so width grows during the first half and shrinks
			// during the second. It changes by 2.5·t per update call, not per second, and height
			// follows at 0.75 of width.
			t = -8*t+4;
			me.mSceneObj.w += t *2.5f;
			me.mSceneObj.h = 0.75f * me.mSceneObj.w;
		}
	}
	
	GameObject me;
	Level level;
	AnimationMgr.Anim sharkAnim;
	private boolean firstTime = true;
	private boolean startDeath = false;
	SoundSystem.Sound shark_jump_snd;
	SoundSystem.Sound shark_eaten_snd;
		
}
