/*
 * Wraps a native 2D physics world from the physics3 library. Bodies are created as circles or
 * boxes and addressed by the returned ints. They are driven by forces, impulses and velocity
 * settings, advanced with step, and read back through the state and cast methods. The world exists
 * only if the constructor created it, as createWorld is private.
 */
package ru.cylaren.GameEngine;

public class PhysControler {

	public static final boolean OFF = false;
	static{
		System.loadLibrary("physics3");
	}

	public native void destroyActor(int id);
	
	public native void getStates(int[] input, int size, float[] output);
	
	/**
	 * Unless off is true, creates the world with bounds from 0,0 to 500,500 and gravity 9.8 along
	 * y. OFF is false, so passing it creates the world.
	 */
	public PhysControler(boolean off)
	{
		if (!off)
			createWorld(0,0,500,500, 0, 9.8f);
	}
	public native void setSize(int index, float hw, float hh);
	public native void getVelo(int id, float[] velo);
	public native void setVelo(int id, float vx, float vy);
	public native void clear();
	public native void setForce(int id, float fx, float fy);
	public native int createCircle(float x, float y, float r, float m, int uid);
	public native int createBox(float x, float y, float w, float h, float m, int uid);
	public native void setCollisionType(int index, int type);
	public native void setCollisionLayer(int index, int layers);
	public native void setCollisionGroup(int index, int group);
	public native void getBodiesState(int first, float[] output);
	public native void getBodyState(int first, float[] output);
	public native void setLimits(int index, float speedLimit, float angularLimit);
	public native void setAngle(int actor, float a);
	public native int getNumBodies();
	public native void step(float dt, int iterations, int positionIterations);
	public native Object[] getStats();
	public native int getCollisionPairs(int[] output1, int size);
	public native void addCollisionPair(int type1, int type2);
	public native int actorCast(int i0);
	public native int aabbCast(float[] box, int layers, int group, int[] output, int size);
	public native void setGravity(float gx, float gy);
	public native void addForceMoment(int id,float px, float py, float m, float angle);
	public native void addLinearImpulse(int id, float vx, float vy);
	public native int pointFirstCast(float x, float y, int layer, int group);
	public native void addImpulse(int id,float impx, float impy, float px, float py);
	
	private native void createWorld(float l, float t, float r,float b, float gx, float gy);
}
