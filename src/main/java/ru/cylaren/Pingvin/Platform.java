/*
 * A platform component: OnLand checks whether a landing object lies within the platform's vertical
 * half-height band and, if so, starts that object's Character sliding on this platform.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Platform extends GameActor {
	Character pingva = null;
	public float endY;
	GameObject me;

	Platform(GameObject go, float end)  {
		endY = end;
		me = go;
	}

	boolean OnLand(GameObject gobj) {
		boolean slided = false;
		boolean hit;
		
		hit = gobj.mSceneObj.y > me.mSceneObj.y - me.mSceneObj.h/2;
		hit &= gobj.mSceneObj.y < me.mSceneObj.y + me.mSceneObj.h/2;
		if( hit ) {
			pingva = gobj.getComponent(Character.class);

			assert pingva != null;
			pingva.startSlide(this);
			slided = true;
		}
		return slided;
	}
}
