/*
 * Draws the finish marker with a goal circle behind it. After hide is called, it fades the marker
 * out and shows the bonus points.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.GameObject;

public class Finish extends AnimationComponent {
	/**
	 * Points to the most recently constructed Finish.
	 */
	public static Finish sMe = null;
	int bonus = 0;
	float opacity = 255;	
	boolean isHide = false;
	public Finish(GameObject gobj, AnimationMgr.Anim anim, float speed, Level level) {
		super(gobj, anim, speed, 1, level);
		sMe = this;
		goal_circle = level.fish_ui;
	}
	AnimationMgr.Anim goal_circle;
	public void hide(int pbonus) {
		isHide = true;
		bonus = pbonus;
	};
	
	public void update(float dt, GameObject gobj) {
		super.update(dt, gobj);
		
		float w = gobj.mSceneObj.w;
		// The circle is shifted left by a third of the width and lower in y by w/1.7, and drawn at
		// 1.5w by 1.2w.
		float x = gobj.mSceneObj.x - w/3;
		float y = gobj.mSceneObj.y - w/1.7f;

		float z = gobj.mSceneObj.z;
		level.mEngine.mScene.doSprite(goal_circle, 6,
									x, y, z, 
									1.5f*w, 1.2f*w, 12, Color.argb(255, 255, 255, 255));
		level.mEngine.mScene.doSprite(gobj.mSceneObj.anim, 0,
				gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, 
				gobj.mSceneObj.w, gobj.mSceneObj.h, 12, gobj.mSceneObj.color);		
		if (isHide && opacity > 0) {
			// Opacity drops 200 per unit of dt: after 0.5 it is 155 and t is 0.5. Fading stops
			// once opacity passes 0.
			opacity -= 200 * dt;
			
			float t = (255-opacity) / 200;
			if (t < 0) t = 0;
			
			int a = (int)opacity;
			if (a < 0) a = 0;
			gobj.mSceneObj.color = Color.argb(a, a, a, a);
			drawPoints(gobj, ""+bonus, t);				
		}
	}
	
	
}
