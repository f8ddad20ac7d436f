/*
 * Moves a hazard along a repeating arc that covers 80 units sideways and stings a penguin it
 * touches. The constructor picks the sprite set and the direction from the spawn x, keeps the
 * spawn point as the arc's origin and gives each instance a random time offset. Each update works
 * out the arc time, moves the body by setting a physics velocity, tilts and fades the sprite, and
 * draws its shadow. OnAir is the hit test; it is latched by startDeath until activate clears it.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;
import android.util.FloatMath;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class Sword extends AnimPlatform{
	float vx;
	Level level;
	GameObject me;
	float xo, yo;
	float deltaTime;
	SoundSystem.Sound flyfish_snd;
	
	private boolean startDeath=false;
	public static float sSyncTime = 0.0f;

Sword(Level lev, GameObject gobj)
{
	super(lev,gobj,gobj.mSceneObj.x>120?lev.sword:lev.sword_r,Character.totalTime,0);
	level=lev;
	startAnim();
	xo=gobj.mSceneObj.x;yo=gobj.mSceneObj.y;
	me=gobj;
	gobj.mSceneObj.frame=0;
    flyfish_snd = level.mEngine.soundSys.load(R.raw.flyfish);
    deltaTime = level.mEngine.mRandom.nextFloat()*0.1f;
}
	
	/**
	 * A hit needs a penguin above depth -25, within about 10.7 units (squared distance under 115),
	 * with a vertical impulse under 250 in size. startDeath is set even when the penguin ignores
	 * death, so the sword stays harmless until activate; only a real hit returns true.
	 */
	boolean OnAir(GameObject pingvin)
	{
		if (startDeath)return false;
		Character pingva = pingvin.getComponent(Character.class);
		if (pingva!=null&&pingvin.mSceneObj.z>-25)
		{
			float dx = pingvin.mSceneObj.x - me.mSceneObj.x;
			float dy = pingvin.mSceneObj.y - me.mSceneObj.y;
			if (dx * dx + dy * dy  < 115)
			{
				if (Math.abs(pingva.impulse_xy[1]) < 250)
				{
					startDeath=true;
					if(!pingva.checkIsIgnoreDeath())
					{
						pingva.level.achSystem.addAch(Achievements.Sting);
						pingva.level.achSystem.addEvent(Achievements.Ev_HitSword);
						pingva.OnSword(me);
					
					return true;
					}
				}
			}
		}
		return false;
	}

	public void activate(GameObject gobj) {
		startDeath=false;
	}
	
	public void deactivate(GameObject gobj) {
	level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex,0,0);
	}
	
	@Override
	public void update(float dt, GameObject gobj) {
		int frame=0;
		if(frame != gobj.mSceneObj.frame)
		{
			gobj.mSceneObj.frame = frame;
		}
		
		float prevTime = curTime;
		if (Character.mode == Character.DEAD_MODE)
		{		
			curTime+=dt;
		} else
		{
			// Outside DEAD_MODE, all swords share sSyncTime and differ only by their random 0..0.1
			// offset.
			curTime = sSyncTime+deltaTime;
			totalTime=Character.totalTime;
		}
		
		// Each period wrap replays the splash with random volume 0.3..0.6 and rate 0.7..1.0, once:
		// outside DEAD_MODE curTime is computed again each frame and stays past the period for a few
		// frames, so only the frame whose wrapped time is below the last one plays it.
		if (curTime>Character.totalTime)
		{
			curTime-=Character.totalTime;
			if (curTime<prevTime)
			{
				level.mEngine.soundSys.volume = 0.3f+level.mEngine.mRandom.nextFloat()*0.3f;
				level.mEngine.soundSys.rate = 0.7f+level.mEngine.mRandom.nextFloat()*0.3f;
				level.mEngine.soundSys.play(flyfish_snd);
			}
		}
		
		// Over one period of totalTime the arc covers 80 units in x, going left when spawned right
		// of the 120 midline.
		vx = 80.0f/totalTime;
		boolean fromR2L=false;
		if (xo>240.0f/2) fromR2L=true;
		if (fromR2L)vx=-vx;

		float vy = 60.0f/totalTime;
		
		// With ay = -120/T², y(t) = yo + 60t/T - 60t²/T², which returns to yo at t = T and peaks
		// 15 units up at t = T/2.
		float ay = -2.0f*60.0f/(totalTime*totalTime);
		
		float x = xo+curTime*vx;
		float y = yo+curTime*vy+curTime*ay*curTime/2.0f;
		
		float curVx = vx;
		float curVy = vy+curTime*ay;
		
		// The tilt is the velocity's angle from horizontal, mirrored for leftward flight.
		float angle = (float)Math.asin(curVy/FloatMath.sqrt(curVx*curVx+curVy*curVy));
		if (fromR2L)angle=-angle;
		gobj.mSceneObj.angle=angle;
		int col=255;
		// Alpha ramps in over the first 20% of the period and out over the last 20%; at curTime =
		// 0.1T, col is 127.
		float tc1 = 0.2f*totalTime;
		float tc2 = 0.8f*totalTime;
		if (curTime<tc1)
			col=(int)(255*curTime/tc1);
		else
		if (curTime>tc2)
			col=(int)(255*(totalTime-curTime)/(totalTime-tc2));
		gobj.mSceneObj.color = Color.argb(col, col, col, col);	
				
		// This velocity lands the body on the computed point in one step, so the physics system
		// moves it.
		float curvx = (x-gobj.mSceneObj.x)/dt;
		float curvy = (y-gobj.mSceneObj.y)/dt;
		
		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex,curvx,curvy);
		
		int color= Color.argb(col/3, 0, 0, 0);
		// The shadow is drawn on the baseline yo, at 90% size and a third of the sprite's alpha.
		level.mEngine.mScene.doSprite(anim, frame, gobj.mSceneObj.x+0.5f, yo, 0.0f, gobj.mSceneObj.w*0.9f, gobj.mSceneObj.h*0.9f,12,color);
	}

}
