/*
 * Provides a pad that teleports a penguin landing near its centre; types 0 and 1 show static
 * frames 3 and 4, and type 2 is a spinning vortex.
 */
package ru.cylaren.Pingvin;

import android.util.FloatMath;

import ru.cylaren.GameEngine.GameObject;

public class Teleport extends GameActor {
	Level level;
	GameObject me;
	public int id;
	public int type;
	int time = 0;
	Teleport(Level lev, GameObject gobj, int id_, int type_)
	{
		level = lev;
		id=id_;
		me = gobj;
		gobj.mSceneObj.anim = lev.teleportsAnims;
		if (type_ == 0)
		{
			gobj.mSceneObj.frame=3;
		}else
		if (type_ == 1)
		{
			gobj.mSceneObj.frame=4;
		}
		type=type_;
	}
	
	public void activate(GameObject gobj) {
		// A random start phase of 0..99 keeps vortices from spinning in step.
		time=level.mEngine.mRandom.nextInt(100);
	}

	boolean OnLand(GameObject pingvin)
	{
		float dx = pingvin.mSceneObj.x - me.mSceneObj.x;
		float dy = pingvin.mSceneObj.y - me.mSceneObj.y;
		float w = me.mSceneObj.w*0.45f;
		float dist = FloatMath.sqrt(dx * dx + dy * dy);
		// A landing counts within 45% of the pad width from its centre.
		if (dist < w)
		{
			Character pingva = pingvin.getComponent(Character.class);
			pingva.startTeleport(me,this,true);
			return true;
		}
		return false;
	}

	public boolean isVortex() {
		return type==2;
	}
	
	@Override
	public void update(float dt, GameObject gobj) {
		if (isVortex())
		{
			time++;
			// Turns by one unit every three frames, with the sign set by id parity (negative for
			// even ids); the two layers turn at a half and an eighth of that.
			float a = time/3.0f*((((id%2)*2-1)));
			gobj.mSceneObj.angle  = a;
			level.mEngine.mScene.doSetCurSpriteAngle(a/2.0f);
			level.mEngine.mScene.doSprite(level.teleportsAnims, 1, gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, gobj.mSceneObj.w, gobj.mSceneObj.h, 5, -1);
			level.mEngine.mScene.doSetCurSpriteAngle(a/8.0f);
			level.mEngine.mScene.doSprite(level.teleportsAnims, 2, gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, gobj.mSceneObj.w, gobj.mSceneObj.h, 5, -1);
		}
	}

}
