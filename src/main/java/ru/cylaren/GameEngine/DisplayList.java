/*
 * Keeps two preallocated frames of 2048 primitives each and alternates between them.
 * startPrimitivies hands out the current frame to fill, and stopPrimitivies switches to the other
 * one, so one frame can be built while the previous one is still held by the renderer. onResume
 * must run first, because it creates the pool.
 */
package ru.cylaren.GameEngine;

public final class DisplayList
{
	private static final int mMaxFrames = 2;
	private int mCurPoolFrame 			= 0;
	private Frame[] mFramesPool;

	public Frame startPrimitivies()
	{
		return mFramesPool[mCurPoolFrame];
	}

	public void stopPrimitivies()
	{
		mCurPoolFrame = (mCurPoolFrame + 1) % mMaxFrames;
	}

	public Frame getFrame()
	{
		return null;
	}
	
	public void onResume()
	{
		mFramesPool = new DisplayList.Frame[mMaxFrames];
		for(int i = 0; i < mMaxFrames; ++i)
		{
			Frame f = new Frame();
			int num = f.mList.length;
			for (int j = 0; j < num; ++j)
				f.mList[j] = new DisplayList.Primitive();
			mFramesPool[i] = f;
		}
	}

	public static class Frame
	{
	    public Primitive[] mList 		= new Primitive[2048];
	    public int mNumPrimitives 		= 0;
		float screenWCenter 			= 0.5F;
		float screenHCenter 			= 0.5F;
		public int numLoadedTextures 	= 0;
		public int globalLightR 		= 255;
		public int globalLightG 		= 255;
		public int globalLightB 		= 255;
		public int globalLightA 		= 255;
	};

	public static class Primitive
    {
		public static final int IS_OVERLAY = 1;
		public int renderLayer;
		public int state;
		public float x,y,z,w,h,angle;
		public int color;
		public int frame = 0;
	    public Texture tex;
        public Texture tex2;

		public Primitive()
		{
			// A color of -1 has every bit set.
			frame = 0; color = -1;
			state = 0;
		}

		/**
		 * Copies this primitive's fields into rhs, not the reverse; textures are shared by
		 * reference.
		 */
		public void Clone( Primitive rhs)
		{
			rhs.x = x;rhs.y = y;rhs.z = z;
			rhs.w = w;rhs.h = h;rhs.angle = angle;
			rhs.frame = frame;rhs.renderLayer = renderLayer;
			rhs.state = state;
			rhs.tex		= tex;
            rhs.tex2	= tex2;
			rhs.color = color;
		}
    }

}
