/*
 * Drives a scene object's frame from an animation at a given speed, either looping or stopping on
 * the last frame, and draws floating score text that grows and fades.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.GameObject;

public class AnimationComponent extends GameActor {

	private int numRunFrames=0;
	protected float speed=1.0f;
	protected float time=0.0f;
	boolean isLoop=true;
	int startFrame;
	Level level;
	
	public AnimationComponent(GameObject gobj,AnimationMgr.Anim anim,float speed,int startFrame,Level lev)
	{
		level=lev;
		this.startFrame=startFrame;	
		setAnim(gobj,anim,speed,true);
	}
	void setAnim(GameObject gobj,AnimationMgr.Anim anim,float speed,boolean loop)
	{
		// Frames before startFrame are skipped, so one cycle runs through frames.length-startFrame
		// frames.
		numRunFrames=anim.frames.length-startFrame;
		this.speed=speed;
		time=0.0f;
		isLoop=loop;		
		level.mEngine.animMgr.setAnim(gobj.mSceneObj, anim);		
	}
		
	@Override
	public void update(float timeDelta, GameObject gobj) 
  {	    
  	// time counts animation cycles: speed 2 over 0.3 s gives 0.6, and looping keeps only the
  	// fractional part.
  	time+=speed*timeDelta;
  	if(isLoop)
  	{
      time -= (int) time; 	
  	}
  	
		int frame = (int)(time*numRunFrames)+startFrame;
		
		// Without looping, a time past 1 is held on the last frame.
		if(frame>=numRunFrames+startFrame)
			frame=numRunFrames+startFrame-1;
		
		
		gobj.mSceneObj.frame = frame;		
  }	
	/**
	 * t runs from 0 to 1. Over that range alpha falls from 255, glyph size grows from 8 to 23, and
	 * spacing is 0.4 of the size. The text is centred on the object and rises by 20.
	 */
	public void drawPoints(GameObject gobj,String text,float t)
	{
		int a=(int)(255.0f*(1.0f-t));
		if(a<0) a=0;
		int color=Color.argb(a, a,a,a);
		float w=(8.0f+15.0f*t);
	  float dw=w*0.4f;
	  float x=gobj.mSceneObj.x-dw*text.length()/2.0f;
		for(int i=0;i!=text.length();i++)
		{
			int frame=level.game.gui.fontsMapping[3].get(text.charAt(i));
			
			level.mEngine.mScene.doSprite(level.game.gui.fonts[3],
																	 frame, //frame
																	 x, //x
																	 gobj.mSceneObj.y+20.0f*t, //y
																	 gobj.mSceneObj.z, //z
																	 w,//w
																	 w,//h
																	 19,
																	 color);			
			x+=dw;
		}
	}
}
