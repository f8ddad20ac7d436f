package ru.cylaren.GameEngine;

/**
 * Data types for scene objects.
 * Each GameObject should have corresponding Actor,
 * which may be backed by an object in the physics engine.
 * SfxSprite describes short-lived effect sprites.
 */
public class Scene {

	public static final int CIRCLE = 0;
	public static final int BOX = 1;
	public static final int OVERLAY = 2;

	/**
	 *	Dissolve-like sprite.
	 */
	public static class SfxSprite{			// no connection to physics engine
		public float x,y,z;
    	/**
    	 * A negative curTime marks the sprite as finished, and doSfxSprites returns it to the pool
    	 * on its next pass.
    	 */
    	public float curTime = -1;
    	public float timeStep = 1f/30f;
    	/**
    	 * aspect is height divided by width, so the drawn height is the current width times
    	 * aspect.
    	 */
    	float size,aspect=1;
    	/**
    	 * scale is the width multiplier reached once curTime * scaleSpeed hits 1. With scale 1 the
    	 * size never changes.
    	 */
    	float scale = 1,scaleSpeed = 1;
		int layer;
		public int frame = 0;
		boolean is2d = false;
		float angle = 0;
		int color = 0xffffffff;
		public AnimationMgr.Anim anim;
        }    	
     

	/**
	 *	Defines actor object in rendering scene	(not sprite)
	 */
    public static class Actor{
        public int physIndex = -1;					// index in Physics
        public AnimationMgr.Anim anim;
        public int frame = 0;
        public float mass,x,y,z=0,w,h,angle;    
        boolean isSleep = false;
        
        /**
         * Set by createSceneObject when mass is exactly 0.
         */
        boolean isStatic = false;
        int renderLayer = 0;
        public int color = 0xffffffff;

        public static class CreateData{
        public int type;
        /**
         * physScale resizes only the physics body. The rendered w and h stay as given. For CIRCLE
         * the radius is w * 0.5 * physScale.
         */
        public float mass,x,y,z=0,w,h,angle = 0,physScale=1;
        public float r=1,g=1,b=1,a=1;
        public int renderLayer = 0;
        }
         
        

    } // end Actor class
     
    
}
