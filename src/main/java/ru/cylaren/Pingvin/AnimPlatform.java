/*
 * Plays an animation once over a given time, running from startFrame to the last frame, each time
 * startAnim is called.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.GameObject;

public class AnimPlatform extends GameActor {
	
	AnimationMgr.Anim anim;
	int startFrame=0;
	int numFrames;
	float totalTime;
	protected float curTime=0.0f;
	
	
	
	AnimPlatform(Level lev,GameObject gobj,AnimationMgr.Anim anim,float time,int startFrame)
	{
		this.anim=anim;
		lev.mEngine.animMgr.setAnim(gobj.mSceneObj, this.anim);
		//don't start animation now
		totalTime=time;
		// curTime starts equal to totalTime, so update leaves the frame alone until startAnim
		// resets it.
		curTime=time;		
		this.startFrame=startFrame;
		numFrames=this.anim.frames.length;
	}
	
	protected void startAnim()
	{
		curTime=0.0f;
	}
	@Override
	public void update(float dt, GameObject gobj)
	{			
		if(curTime<totalTime)
		{
			float f=curTime/totalTime;			
			// Example: with 10 frames and startFrame 2, halfway through gives frame 2+8*0.5 = 6;
			// once totalTime has passed, the last frame set stays shown.
			int curFrame=(int)((numFrames-startFrame)*f)+startFrame;
			gobj.mSceneObj.frame=curFrame;
			curTime+=dt;		
		}
	}
	
	
}
