/*
 * Runs a seal on a level that either crawls or sleeps. The constructor picks the matching
 * animation. Each update rewrites the seal's physics velocity: a crawling seal gets a vertical
 * speed of 30, and every seal's horizontal speed is pushed by `impulse_x`, which decays each
 * frame. `OnLand` checks whether a penguin came down close enough to the seal's centre to bounce
 * off it.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.GameObject;

public class Seal extends GameActor {
	public Seal(Level lev, GameObject gobj, boolean isCrawl_) {
		level = lev;
		isCrawl = isCrawl_;
		me = gobj;
		level.mEngine.animMgr.setAnim(gobj.mSceneObj, (isCrawl)?lev.seal_crawl: lev.seal_sleep);
		anim = (isCrawl)?lev.seal_crawl: lev.seal_sleep;
		
		jumpFactor = 0.65f;		
	}		
	void OnCollision(GameObject gobj) {		
	}	
	
	public void cry() {
		level.mEngine.soundSys.volume = 0.7f + 0.4f * level.mEngine.mRandom.nextFloat();
		level.mEngine.soundSys.rate = 0.7f + 0.6f * level.mEngine.mRandom.nextFloat();		
		level.mEngine.soundSys.play(level.cry_snd);		
	}
	
	GameObject me;	
	public void deactivate(GameObject gobj) {	
		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex,0, 0);
	}	
	public void update(float dt, GameObject gobj) {
		if (isCrawl) {
			// The frame is taken from position rather than time, so the animation advances only as
			// the seal moves. `abs` keeps the index non-negative for negative coordinates, and the
			// modulus leaves out the last two frames. For example, x+y=100 gives 30 % (length-2).
			gobj.mSceneObj.frame = Math.abs((int)((gobj.mSceneObj.y+gobj.mSceneObj.x)*0.3f) % (this.anim.frames.length-2));
			// With a chance of 0.009 per update, about once in 111 updates, a crawling seal cries
			// more quietly than `cry`, at volume 0.3–0.6.
			if (level.mEngine.mRandom.nextFloat()<0.009f) { 
				level.mEngine.soundSys.volume = 0.3f + 0.3f * level.mEngine.mRandom.nextFloat();
				level.mEngine.soundSys.rate = 0.7f + 0.6f * level.mEngine.mRandom.nextFloat();		
				level.mEngine.soundSys.play(level.cry_snd);
			}
		}
		level.mEngine.mScene.mPhysics.getVelo(gobj.mSceneObj.physIndex, velo);
		float fy = (isCrawl)?30:0;
		// Raising 0.00001 to the power dt shrinks the impulse to a hundred-thousandth per second
		// whatever the frame rate. At dt=0.5 the factor is about 0.00316.
		float damp_x = (float) Math.pow(0.00001, dt);
		impulse_x *= damp_x;
		velo[0] += impulse_x;
		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, velo[0], fy);
	}
	Level level;
	boolean OnLand(GameObject gobj) {		
		float dx = gobj.mSceneObj.x - me.mSceneObj.x;
		float dy = gobj.mSceneObj.y - me.mSceneObj.y;
		float d2 = dx*dx + dy*dy;
		// A landing counts when the squared distance is below 0.4·w², that is, within about 0.63
		// of the seal's width.
		if (d2<me.mSceneObj.w*me.mSceneObj.w*0.4f) {
			Character pingva = gobj.getComponent(Character.class);
			pingva.level.achSystem.addEvent(Achievements.Ev_LandSeale);
			pingva.prevSeal = null;
			pingva.OnCollision(me);
			return true;
		}
		return false;
	}
	
	public float impulse_x = 0;
	public boolean isCrawl;
	AnimationMgr.Anim anim;
	private static float velo[] = new float[2];
}
