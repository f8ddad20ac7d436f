/*
 * Implements a fish pickup and a collectible item, both of which disappear on first contact.
 * Pickups add to sNumFishes, and collectibles set the bit for their frame in the Collections CVar.
 * Contact through OnCollision always reaches eatMe, while OnAir and OnLand do so only within their
 * distance checks. eatMe acts once.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class FishBonus extends AnimationComponent {
	static public CVar vCollections = CVar.create("Collections", 0.0f, "");
	static public int sNumFishes = 0;
	static public int sTotalFishes = 0;
	
	boolean isDead = false;
	boolean isUp;
	boolean isCollect = false;
	SoundSystem.Sound bonus_snd;	
	GameObject me;
	public FishBonus(GameObject gobj, AnimationMgr.Anim anim, float speed, boolean isUp, Level level) {
		super(gobj, anim, speed, 0, level);
		me = gobj;
		bonus_snd = level.mEngine.soundSys.load(R.raw.money);
		// A random animation start keeps nearby fish from animating in unison.
		super.time = level.mEngine.mRandom.nextFloat();
		this.isUp = isUp;
		if (!isUp) {
			gobj.mSceneObj.w *= 0.75;
			gobj.mSceneObj.h *= 0.75;
		}
 	}
	
	public FishBonus(GameObject gobj, AnimationMgr.Anim anim, int frame, Level level) {
		super(gobj, anim, 1, 0, level);
		me = gobj;
		bonus_snd = level.mEngine.soundSys.load(R.raw.money);
		isUp = true;
		// Collectible variant: isUp is set true so OnAir can pick it up, and frame chooses its bit
		// in vCollections.
		isCollect = true;
		me.mSceneObj.frame = frame;		
 	}
	
	float pointsTime = 0;
	@Override
	boolean OnAir(GameObject gobj) {
		if (isUp) {
			float dx = (gobj.mSceneObj.x - me.mSceneObj.x);
			float dy = (gobj.mSceneObj.y - me.mSceneObj.y);
			float d2 = dx*dx + dy*dy;
			// A hit needs a distance under about 0.77 of the width, since 0.6 is compared against
			// the squared distance.
			if (d2 < me.mSceneObj.w*me.mSceneObj.w * 0.6f) {
				eatMe(gobj);
				return true;
			}
		}
		return false;
	}
	
	@Override
	boolean OnLand(GameObject gobj) {
		float dx = (gobj.mSceneObj.x - me.mSceneObj.x);
		float dy = (gobj.mSceneObj.y - me.mSceneObj.y);
		float d2 = dx*dx + dy*dy;
		// Landing within distance 10 collects the fish, yet the method returns false either way.
		if (d2 < 100) eatMe(gobj);
		return false;
	}
	
	@Override
	void OnCollision(GameObject gobj) {
		eatMe(gobj);
	}
	
	void eatMe(GameObject gobj) {
		if (!isDead) {
			isDead = true;
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, 2048);
			level.mEngine.soundSys.play(bonus_snd);
			if (isCollect) {
				me.mSceneObj.w = 0;
				me.mSceneObj.h = 0;
				// Frame 3, for example, ORs in bit value 8, and bits already set are kept.
				vCollections.set(vCollections.ival | (1 << me.mSceneObj.frame));

			} else {
				me.mSceneObj.w *= 0;
				me.mSceneObj.h *= 0;				
				sNumFishes++;
			}
		}

	}
	
	public void update(float dt, GameObject gobj) {
		if (isCollect) {
			int color = Color.argb(100, 0, 0, 0);
			// Collectibles draw a semi-transparent black copy at 80% size, offset by 0.5 and -4.5.
			// It vanishes once eatMe zeroes the size.
			level.mEngine.mScene.doSprite(me.mSceneObj.anim, me.mSceneObj.frame,
										gobj.mSceneObj.x+0.5f, gobj.mSceneObj.y-4.5f, 0, 
										me.mSceneObj.w*0.8f, me.mSceneObj.h*0.8f, 12, color);			
		} else {
			if (isUp) {
				super.update(dt, gobj);
			}

			// After pickup, "100" is shown until pointsTime reaches 1.
			if (isDead && pointsTime < 1) {
				if (!isUp) {
					super.update(dt, gobj);					
				}
				pointsTime += dt;
				drawPoints(gobj, "100", pointsTime);
			}
		}
	}
}
