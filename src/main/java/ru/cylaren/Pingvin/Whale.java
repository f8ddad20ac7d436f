/*
 * Animates a bobbing whale that bounces a landing penguin and starts a rain shower. OnLand resets
 * time and frame_sfx, which update then turns into a short dip below the baseline posy and a spray
 * sprite that plays once.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;
import android.util.FloatMath;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.Common;
import ru.cylaren.GameEngine.GameObject;

public class Whale extends GameActor {
	GameObject me;
	PingvinActivity game;
	float animTime = 0.0f;
	int frame_sfx=-1;
	float posy;
	
	AnimationMgr.Anim spray;
	AnimationMgr.Anim anim;
	
	Whale(GameObject gobj, PingvinActivity activity) {
		spray = activity.level.whale_spray;
		anim = activity.level.whale;
		me = gobj;
		game=activity;
		posy=gobj.mSceneObj.y;
	    
	}
	int time = Common.pi_f;
	boolean OnLand(GameObject pingvin)
	{
		float dx = pingvin.mSceneObj.x - me.mSceneObj.x;
		float dy = pingvin.mSceneObj.y - me.mSceneObj.y;
		float w = me.mSceneObj.w * 0.5f;
		float dist = FloatMath.sqrt(dx * dx + dy * dy);
		if (dist < w)
		{
			time=0;
			frame_sfx=0;
			Character pingva = pingvin.getComponent(Character.class);
			float speed = FloatMath.sqrt(pingva.velo_xy[0]*pingva.velo_xy[0]+pingva.velo_xy[1] * pingva.velo_xy[1]);
			game.mEngine.mScene.mCamera.shake(0.2f + Character.vIce_CameraShake.fval * speed);
			pingva.startJump(jumpFactor);
			game.mEngine.soundSys.volume = game.mEngine.mRandom.nextFloat() * 0.3f + 0.8f;
			game.mEngine.soundSys.rate = game.mEngine.mRandom.nextFloat() * 0.3f + 0.8f;
			game.mEngine.soundSys.play(game.level.whale_snd);
			pingva.level.achSystem.addAch(Achievements.Rain);
			pingva.level.achSystem.addEvent(Achievements.Ev_LandWhale);
			// Adds 100 to 149 drops to the rain overlay.
			int numDrops = 100+game.mEngine.mRandom.nextInt(50);
			for (int i = 0; i < numDrops; i++)
				game.gui.rain.addDrop();
			return true;
		}
		return false;
	}
	
	@Override
	public void update(float dt, GameObject gobj) {
		// Cycles the body animation once every 1.33 seconds, wrapped to [0,1); the clamp guards
		// against rounding at the end.
		animTime+=0.75f*dt;
		animTime-= (int)animTime;
		AnimationMgr.Anim curAnim = anim;
		int frameAnim = (int)(animTime*curAnim.frames.length);
		if (frameAnim>=curAnim.frames.length) frameAnim=curAnim.frames.length-1;

		game.mEngine.animMgr.setAnim(gobj.mSceneObj,curAnim);
		gobj.mSceneObj.frame+=frameAnim;			

		// y is reset to posy on each update, so the dip never builds up.
		gobj.mSceneObj.y=posy;
		// time advances one step per frame, scaled by 2048/10, and the dip lasts while t_f stays
		// below Common.pi_f.
		int t_f = ((time)<<11)/10;
		if (t_f<Common.pi_f)
		{
			float dip = Common.sin(t_f)/200;
			gobj.mSceneObj.y = gobj.mSceneObj.y - dip;
			time++;
		}
	if (frame_sfx>=0)
	{
		frame_sfx++;
		// Each spray frame holds for three updates; after the last one, the effect ends and
		// nothing is drawn.
		int frame = frame_sfx/3;
		if (frame>=spray.frames.length){frame_sfx=-1; return ;}
		
		float s_f = gobj.mSceneObj.w * 6 / 10;
		frame = frame%spray.frames.length;
		game.mEngine.mScene.doSprite(spray, frame, gobj.mSceneObj.x - gobj.mSceneObj.w * 2.0f / 13, posy - gobj.mSceneObj.h / 24.0f, gobj.mSceneObj.z, s_f, s_f, 12, Color.WHITE);
	}
	}

}
