/*
 * Moves a camera whose size comes from a width and an aspect ratio, with its distance derived from
 * vCamFov. Each update eases it toward a followed actor and adds a short, fading shake. Follow
 * speeds are global settings registered when the class loads.
 */
package ru.cylaren.GameEngine;

import android.util.FloatMath;

public class Camera
{
	public float vCamWidth = 70f;
	public float vCamFov = 5f;
	public static CVar vCamFollow_x = CVar.create("CamFollow_x", 2f, "follow speed x");
	private static CVar vCamFollow_y = CVar.create("CamFollow_y", 6f, "follow speed y");
	private static CVar vCamFollow_z = CVar.create("CamFollow_z", 3f, "follow speed z");
	public float x,y,z;
	public float w,h,focusDist;
	float mTargetX, mTargetZ;
	
	public float aspect = 1.0f;
	
	Camera()
	{
		init();
		x = w/2;
		y = h/2;
		z = -focusDist;
	}
	
	void calcAspect( float sx, float sy)
	{
		// aspect is height over width: an 800 by 480 surface gives 0.6, so h is 42.
		aspect = sy/sx;
		init();
	}
	
	private void init()
	{
		w = vCamWidth;
		h = vCamWidth*aspect;
		focusDist = vCamFov*w/2;
	}
	private Scene.Actor mTarget = null;
	public void setFollow( Scene.Actor target)
	{
		mTarget = target;
	}
	
	public void forceTarget(float x, float z)
	{
		mTargetX = x;
		mTargetZ = z;
		force = true;
	}

	
	boolean force = false;
	
	private float shakeA = 0.0f;
	private float shakeT = 0.0f;
	private final float shakeF = 50.0f;
	public void shake( float val)
	{
		shakeA = val * shakeF;
		shakeT = 0;
	}
	
	public void update( float dt)
	{
		init();
		// The shake runs for about 0.1 seconds after shake() and fades as 1/(t+1.5).
		if (shakeT < 0.1f)
		{
			float shakex = shakeA * FloatMath.cos( shakeT * shakeF) / (shakeT + 1.5f);
			float shakey = shakeA * FloatMath.cos( shakeT * shakeF + 0.3f) / (shakeT + 1.5f);
			float shakez = shakeA * FloatMath.cos( shakeT * shakeF - 1.7f) / (shakeT + 1.5f);
			x += shakex*dt;
			y += shakey*dt;
			z += shakez*dt;
			shakeT += dt;
		}
		if ( mTarget != null)
		{
			float tx = force?mTargetX:mTarget.x;
			float ty = mTarget.y;
			float tz = (force?mTargetZ:mTarget.z) - focusDist;
			// Each axis closes speed times dt of its gap: speed 2 at dt 0.016 closes 3.2%.
			x += vCamFollow_x.fval*(tx - x)*dt;
			y += vCamFollow_y.fval*(-y + ty)*dt;
			z += vCamFollow_z.fval*(-z + tz)*dt;
			// A forced target lasts one update and is used only while an actor is followed.
			force = false;
		}
	}
}
