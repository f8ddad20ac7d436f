/*
 * Makes a turtle the penguin can ride across water. OnLand boards a penguin that lands near the
 * turtle's centre, hands the camera to the turtle and starts a half-second boarding animation.
 * While it is ridden, update steers the turtle from device tilt and wind, keeps the penguin on its
 * back and dismounts it through OnCollision once the penguin is airborne. OnCollision also runs on
 * contact, throwing any rider off and pushing the turtle away from the other object. pingva holds
 * the rider and is non-null while someone rides.
 */
package ru.cylaren.Pingvin;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class Turtle extends GameActor{
	Character pingva = null;
	boolean isRace = false;
	static final float velo_ymax = 70 * 14.0f / 100;
	static final float velo_ymin = -velo_ymax;

	public static CVar vTurtleMoveK = CVar.create("TurtleMoveK", 0.5f, "[0,1]");
	float achX, achY;
	private float[] velo_xy = new float[2];
	public Level level;
	GameObject me;
	AnimationMgr.Anim swimAnim;
	AnimationMgr.Anim boardAnim;
	float force_x = 0, force_y = 0;
	float boardTime = 10.0f;
    SoundSystem.Sound turtle_on_snd;
    SoundSystem.Sound turtle_off_snd;
	float prevY = 0.0f;
	
	Turtle(GameObject gobj, Level lev, boolean race) {
		me = gobj;
		level = lev;
		swimAnim = lev.turtle_swim;
		boardAnim = lev.turtle_board;
		
		level.mEngine.mScene.mPhysics.setCollisionType(gobj.mSceneObj.physIndex,Level.CT_TURTLE);
		level.mEngine.animMgr.setAnim(me.mSceneObj,boardAnim);
		me.mSceneObj.frame=0;
	    turtle_on_snd = level.mEngine.soundSys.load(R.raw.turtle_on);
	    turtle_off_snd = level.mEngine.soundSys.load(R.raw.turtle_off);
	    isRace = race;
	}
		
	public void deactivate(GameObject gobj) {
	level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex,0,0);
	}
	
	boolean OnLand(GameObject pingvin)
	{
		pingva = pingvin.getComponent(Character.class);
		float dx = pingvin.mSceneObj.x - me.mSceneObj.x;
		float dy = pingvin.mSceneObj.y - me.mSceneObj.y;
		// Boarding works only within about 0.45 of the width (squared distance up to 0.2w²); a
		// miss also clears the rider reference just set.
		if (dx * dx + dy * dy > me.mSceneObj.w*me.mSceneObj.w*0.2f
			) {pingva=null;
			return false;
		}
		level.achSystem.addEvent(Achievements.Ev_LandTurtle);
	    level.mEngine.soundSys.play(turtle_on_snd);
		pingva.onTurtle();
		achX = pingvin.mSceneObj.x;
		achY = pingvin.mSceneObj.y;
		velo_xy[0]=level.mEngine.mRandom.nextFloat()*10-5;
		velo_xy[1]=level.mEngine.mRandom.nextFloat()*10-5;
		
		level.mEngine.mScene.mCamera.setFollow(me.mSceneObj);
		

		// Restarts the boarding animation, which runs while boardTime < 1.
		boardTime=0;
		return true;
	}
	
	void OnCollision(GameObject other)
	{
		if (pingva!=null)
		{
			level.mEngine.mScene.mCamera.setFollow(pingva.me.mSceneObj);
			pingva.startJump(1.0f);
		    level.mEngine.soundSys.play(turtle_off_snd);
		    level.mEngine.animMgr.setAnim(me.mSceneObj,boardAnim);
			me.mSceneObj.frame=0;
		}
		
		pingva = null;		
		Ice ice = other.getComponent(Ice.class);
		if (ice != null) ice.setMove(false);
		
		float dx = me.mSceneObj.x-other.mSceneObj.x;
		float dy = me.mSceneObj.y-other.mSceneObj.y;
		// The push-off is twice the offset from the other object plus noise, so closer contacts
		// push less.
		velo_xy[0] = dx*2+(level.mEngine.mRandom.nextFloat()*10-5);
		velo_xy[1] = dy*2+(level.mEngine.mRandom.nextFloat()*10-5);

	}

	@Override
	public void update(float dt, GameObject gobj) {
		if (pingva!=null)
		{
			float dx = achX-pingva.me.mSceneObj.x;
			float dy = achY-pingva.me.mSceneObj.y;
			// Awards Rider after each 50 units the rider travels.
			if (dx * dx + dy * dy > 2500)
			{
				achX = pingva.me.mSceneObj.x;
				achY = pingva.me.mSceneObj.y;
				pingva.level.achSystem.addAch(Achievements.Rider);
			}
			pingva.setFollowPos(gobj.mSceneObj.x, gobj.mSceneObj.y);
			if (pingva.checkAir(pingva.me))
			{
				OnCollision(pingva.me);
			}
		}
		if (boardTime<1.0f)
		{
			level.mEngine.animMgr.setAnim(me.mSceneObj,boardAnim);
			int frame = (int)(boardTime*boardAnim.frames.length);
			me.mSceneObj.frame=frame;
			boardTime+=2*dt;
		}else 
		{
			
		      float y = level.game.getTiltY();
		      
		      float coef = 1.0f;
		      float x = -level.game.getTiltX();
		      y=-y;
		      // With coef 1 the blend keeps only the newest tilt, so there is no smoothing.
		      force_x = x*coef + (1-coef)*force_x;
		      force_y = y*coef + (1-coef)*force_y;
		      

		      float kx = Character.vPingvinMove_kx.fval*vTurtleMoveK.fval;
		      float ky = Character.vPingvinMove_ky.fval*vTurtleMoveK.fval;
			if (pingva!=null)
			{
				if (isRace)
				{
					// Race mode ignores vertical tilt and speeds up forward by 30 per second until
					// it reaches 100.
					if (velo_xy[1]< 100.0f)
						velo_xy[1]+=60*0.5f*dt;
				} else
				{
					velo_xy[1] = force_y * ky;
				}
				velo_xy[0] = force_x * kx;

				velo_xy[0] += level.curWind*35;
								
			level.mEngine.animMgr.setAnim(me.mSceneObj,swimAnim);
			// The swim frame follows vertical position, moving on one frame every 2 units
			// travelled.
			gobj.mSceneObj.frame=Math.abs((int)(gobj.mSceneObj.y*0.5f)) % swimAnim.frames.length;
			} else
			{
			      // When unridden, velocity falls to 20% per second; wind is added each frame
			      // before damping.
			      float damp = (float)Math.pow(0.2, dt);
				velo_xy[0] += level.curWind*2;
				velo_xy[0]*=damp;
				velo_xy[1]*=damp;
				
			}
			
		// A splash spawns each time the turtle has moved more than 3 units vertically since the
		// last one.
		if (Math.abs(gobj.mSceneObj.y-prevY)>3.0f)
		{	
		      level.mEngine.mScene.doSetCurSpriteAngle(level.mEngine.mRandom.nextFloat()*3.14f*2.0f);
		      level.mEngine.mScene.doSetCurSpriteTime(0.6f);	      
		      level.mEngine.mScene.doDissolveSprite(level.water_sfx, gobj.mSceneObj.x, gobj.mSceneObj.y-10, gobj.mSceneObj.z, 23, 23, 5);
		      prevY=gobj.mSceneObj.y;
		}
		}
		
		float minx = Level.sMinxCamera;
		float maxx = Level.sMaxxCamera;
		// Past the camera edge, velocity closes half the overshoot in one step: 10 units past maxx
		// at dt 0.02 gives -250.
		if (gobj.mSceneObj.x<minx) velo_xy[0]=(minx-me.mSceneObj.x)/2/dt;
		if (gobj.mSceneObj.x>maxx) velo_xy[0]=(maxx-me.mSceneObj.x)/2/dt;
			
		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex,velo_xy[0],velo_xy[1]);
	}

}
