/*
 * Floating scene object that rocks around its angle. In iceberg form, a character passing through
 * its shape in the air is pushed sideways, and the hit is scored once per iceberg.
 */
package ru.cylaren.Pingvin;

import android.util.FloatMath;

import ru.cylaren.GameEngine.GameObject;

public class Buoy extends GameActor {

	float time=0.0f;
	GameObject me;
	Level level;
	boolean isIceberg;
	
	public Buoy(Level lev,GameObject go,boolean isIceberg)
	{
		me=go;
		level=lev;
		this.isIceberg=isIceberg;
		// prevBuoy is static and shared by all buoys, so building any buoy clears it and the next
		// iceberg hit is scored again.
		prevBuoy=null;
	}
	@Override
	boolean OnLand(GameObject eo)
	{
		return false;
	}
	@Override
	public void update(float timeDelta, GameObject gobj) 
	{
		if(isIceberg)
		{
      time+=timeDelta;
      gobj.mSceneObj.angle=0.03f*FloatMath.sin(0.5f*time);
		}
		else
		{
      time+=timeDelta;
      gobj.mSceneObj.angle=0.2f*FloatMath.sin(2.0f*time);
		}
	}
  static Buoy prevBuoy;
  @Override
  public boolean OnAir(GameObject eo)
  {
  	if(isIceberg)
  	{
  		float miny=me.mSceneObj.y-me.mSceneObj.h*0.3f;
  		float maxy=me.mSceneObj.y+me.mSceneObj.h*0.9f;
  		// t is 0 at maxy and 1 at miny. Only the band from 0.35 to 1 pushes, and the push width d
  		// grows with t.
  		float t=(maxy-eo.mSceneObj.y)/(maxy-miny);
  		if((t<0.35f)||(t>1.0f)) return false;
  	    	  			  				
  		float d=me.mSceneObj.w*t*0.8f;
  		float x=eo.mSceneObj.x-me.mSceneObj.x;
  		  		  		
  		float vx;
  		if((x>=0)&&(x<d))
  		{
  			// Pushes outward by the distance to the edge. With w 100 and t 0.5, d is 40, so x 10
  			// gives 30, and the new x velocity becomes 5*30 plus half the current one, 150 + vx/2.
  			vx=+d-x;
  		}
  		else
  		if((x<0)&&(x>-d))
  		{
        vx=-d-x;
  		}
  		else return false;
  		
    	//bound
  		Character pingva=eo.getComponent(Character.class);
  		level.mEngine.mScene.mPhysics.getVelo(eo.mSceneObj.physIndex,pingva.velo_xy);
  		vx=5.0f*vx+pingva.velo_xy[0]/2.0f;
  		level.mEngine.mScene.mPhysics.setVelo(eo.mSceneObj.physIndex,vx,pingva.velo_xy[1]);
  		// Only the first contact with an iceberg other than the last one scored adds Hard_Rock and
  		// logs 'b', so a character that stays inside over several frames counts once.
  		if(prevBuoy!=this)
  		{
  			prevBuoy=this;
  			level.achSystem.addAch(Achievements.Hard_Rock);
  			level.achSystem.addEvent(Achievements.Ev_HitIceberg);
  		}
  		return false;
  	}
  	return false;
  }
}
