/*
 * Ice platform that bounces the character when landed on, built on AnimPlatform's landing
 * animation. Moving ice is pushed each frame by calcForces so it shuttles along the segment from
 * its start to its end, braking near each end. Still ice dips and rises over the animation.
 * Melting ice shrinks, and crash ice turns into broken ice after its first bounce. OnLand turns
 * moving ice still, plays sound, shakes the camera and starts the jump; it also sets sfxTime,
 * which drives the glow sprite drawn in update.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;
import android.util.FloatMath;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;

public class Ice extends AnimPlatform {

	int flags=0;
    boolean firstTime=true;
    float fx=1.0e9f, fy=0;
    float sfxTime=0;
    SoundSystem.Sound ice_brake_snd, ice_jump_snd, ice_jump_snd2;

    /**
     * Bit flags combined in flags; isBroken ice no longer bounces, and isCrash ice gains isBroken
     * after one bounce.
     */
    public static final int isMove=1, isBroken=2, isCrash=4, isMelt=8;
	private static CVar vIce_time=CVar.create("Ice_time", 0.45f, "ice land time");
	
	private float[] velo_xy = new float[2];
	
	float prevX = 0;
	Level level;
	GameObject me;
	float ypos;
	
	/*
	 * Speed the moving ice tries to reach along its path
	 */
    private static final float TARGET_SPEED = 20.0f;
    
	/*
	 * Stiffness of the braking force near the path ends
	 */
	private static final float SPRING_STIFFNESS = 1000000.f;
	/**
	 * Gain of the force pulling the ice back onto its path line.
	 */
	private static final float PERP_STIFFNESS = 100000.f;
	
	/**
	 * Gain that drives the speed along the path toward TARGET_SPEED.
	 */
	private static final float MAX_STIFFNESS = 10000000.f;

	/*
	 * Within this distance of a path end the direction is forced
	 */
	private static final float EDGE_MARGIN = 1.f;
	
	/*
	 * Within this distance of a path end the ice brakes to a stop
	 */
	private static final float BRAKE_DISTANCE = 10.f;
	
	
	final float startX;
	final float startY;
	final float endX;
	final float endY;

    Ice(Level lev, GameObject gobj, int flags, int movex, int movey) {
        super(lev, gobj, (flags&isBroken)!=0?lev.get_ice_broken():lev.get_ice(), vIce_time.fval, 1);
        level = lev;
        this.flags = flags;
        level.mEngine.mScene.mPhysics.setCollisionType(gobj.mSceneObj.physIndex, Level.CT_PLATFORM);
        me = gobj;
        setMove((flags&isMove)!=0);
        ypos = gobj.mSceneObj.y;
        ice_brake_snd = level.mEngine.soundSys.load(R.raw.ice_break);
        ice_jump_snd = level.mEngine.soundSys.load(R.raw.ice_jump_1);
        ice_jump_snd2 = level.mEngine.soundSys.load(R.raw.ice_jump_2);

        this.startX = me.mSceneObj.x;
	    this.startY = me.mSceneObj.y;
	    
	    // With no offset given, the ice moves 3 map units toward the middle: for scale 10 and
	    // startX 50 (below 120), movex is +3 and endX is 80.
	    if ( movex == 0 && movey == 0 ) {
	    	if ( startX < 12.0f * Level.vMapScale.fval ) {
	    		movex = +3;
	    	} else {
	    		movex = -3;
	    	}
	    }
	    
	    this.endX = startX + movex * Level.vMapScale.fval;
	    this.endY = startY + movey * Level.vMapScale.fval;
        
	    if ( (flags&isCrash) != 0 ) {
	    	gobj.mSceneObj.color = Color.argb(245, 200, 200, 255);
	    	gobj.mSceneObj.frame = 9;
	    } else if ( (flags&isMelt) != 0){
	    	gobj.mSceneObj.color = Color.argb(245, 255, 200, 200);
	    }
	    
    }

    /**
     * Moving ice gets limits (10000, 0) and still ice gets (0, 0); OnLand calls this with false on
     * every landing.
     */
    public void setMove(boolean val) {
        if (!val) {
            flags &= ~isMove;
            level.mEngine.mScene.mPhysics.setLimits(me.mSceneObj.physIndex, 0, 0);
        } else {
            flags |= isMove;
            level.mEngine.mScene.mPhysics.setLimits(me.mSceneObj.physIndex, 10000, 0);
        }
    }

    @Override
    public void deactivate(GameObject gobj) {
        level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, 0, 0);
        level.mEngine.mScene.mPhysics.setForce(gobj.mSceneObj.physIndex, 0, 0);
    }

    @Override
    public void update(float dt, GameObject gobj) {
        super.update(dt, gobj);
        
        /*
         * Melting ice shrinks a little every frame
         */
        if ( ((flags&isMelt) != 0) && me.mSceneObj.w > 10.f ) {
        	// Width and height both shrink by 0.15% per frame until the width reaches 10, e.g. 40
        	// becomes 39.94, and the physics size follows at half the width.
        	float scale_step = 0.9985f;
        	me.mSceneObj.w = me.mSceneObj.h = me.mSceneObj.w * scale_step;
        	
        	final float r = me.mSceneObj.w/2;
        	level.mEngine.mScene.mPhysics.setSize(me.mSceneObj.physIndex, r, r);
        }
        
        
        if ((flags&isMove)!=0) {
        	calcForces(gobj);
        	ypos = gobj.mSceneObj.y;
        	
        	// A dissolve trail sprite is left each time x has moved more than 3 units since the
        	// last one.
        	if (Math.abs(gobj.mSceneObj.x - prevX) > 3)
        	{
        		prevX = gobj.mSceneObj.x;
        		level.mEngine.mScene.doSetCurSpriteTime(0.5f);
        		level.mEngine.mScene.doDissolveSprite(level.sfxIce, gobj.mSceneObj.x, ypos - 0.02f * gobj.mSceneObj.h, gobj.mSceneObj.z, 
        			gobj.mSceneObj.w, gobj.mSceneObj.h * 1.1f, 5);
        	}
        } else {
            // depth works out to v·t·(1−t): zero at t=0 and t=1, lowest at t=0.5 with
            // −2.5·charIceDepth, so the ice sinks and comes back over the animation.
            float t = curTime / totalTime;
            float v = (-10f) * level.charIceDepth;
            float a = (-2) * v;
            float depth = v * t + 0.5f * a * t * t;

            level.mEngine.mScene.mPhysics.getVelo(gobj.mSceneObj.physIndex, velo_xy);
            // The vertical velocity is chosen so one step of dt carries the body to ypos+depth;
            // horizontal velocity is kept.
            float vy = (ypos + depth - gobj.mSceneObj.y) / dt;
            level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, velo_xy[0], vy);
        }
        gobj.mSceneObj.angle = 0;
        
        float size = 1.1f * gobj.mSceneObj.w;
        int color = Color.WHITE;
        // OnLand sets sfxTime so t starts at 1 (size 0.9·w, alpha 255); as it runs down, t falls
        // to 0, the glow grows toward 1.7·w and fades out.
        if ( sfxTime > 0.f ) {
        	float t = sfxTime / Character.totalTime * 1.7f;
        	size = (1.0f - t) * 1.7f  + 0.9f * t;
        	size *= gobj.mSceneObj.w;
        	sfxTime -= dt;
        	int a = (int)( 255.f * t );
        	color = Color.argb(a, a, a, a);
        }
        level.mEngine.mScene.doSprite(level.sfxIce, 
        		0, gobj.mSceneObj.x, ypos - 0.02f * gobj.mSceneObj.h, gobj.mSceneObj.z, 
        		size, size, 7, color);
        
        level.mEngine.mScene.doSprite(level.get_sfxIceDepth(), 
        		0, gobj.mSceneObj.x, ypos - 0.35f * gobj.mSceneObj.h, gobj.mSceneObj.z, 
        		gobj.mSceneObj.w * 0.9f, gobj.mSceneObj.h * 0.75f, 5,
        		Color.argb(255, 255, 255, 255));
    }
    
    void calcForces(GameObject gobj) {
        final float dx = endX - startX;
        final float dy = endY - startY;

        final float l = FloatMath.sqrt(dx * dx + dy * dy);

        final float x = gobj.mSceneObj.x;
        final float y = gobj.mSceneObj.y;
        
        level.mEngine.mScene.mPhysics.getVelo(gobj.mSceneObj.physIndex, velo_xy);
        final float vx = velo_xy[0];
        final float vy = velo_xy[1];
        
        // Velocity and offset from the start are projected on the unit path direction (dx, dy)/l,
        // so dot_x_n runs from 0 at start to l at end.
        final float dot_v_n = ( dx* vx + dy * vy ) / l;
        
        final float sx = x - startX;
        final float sy = y - startY;
        
    	final float dot_x_n = ( dx * sx + dy * sy ) / l;

        float f_along_n = 0.f;
        
        
       /*
        * Chose which edge we'll work relative
        */
        boolean edge = true;
        // edge true means heading back to the start and false heading to the end; within
        // EDGE_MARGIN of an end the direction flips, otherwise it follows the sign of the current
        // speed.
        if ( dot_x_n > l - EDGE_MARGIN ) {
        	edge = true;
        } else if ( dot_x_n < EDGE_MARGIN ) {
        	edge = false;
        } else if ( dot_v_n > 0.f ) {
        	edge = false;
        } else {
        	edge = true;
        }
        
        if ( !edge ) {
        	// Heading to the end, delta is at least EDGE_MARGIN, since otherwise edge would be
        	// true.
        	if (  dot_x_n > l - BRAKE_DISTANCE ) {
        		final float delta = ( l - dot_x_n);
        		// Constant deceleration that stops at the end: speed 5 with delta 4 gives a =
        		// −25/8 = −3.125.
        		final float a = -dot_v_n*dot_v_n/(2.f*delta);
    			f_along_n =  SPRING_STIFFNESS*a;
        	} else {
        		// Far from the end, force grows with the shortfall from TARGET_SPEED.
        		f_along_n = MAX_STIFFNESS*(TARGET_SPEED-dot_v_n);
        	}
        } else {
        	if ( dot_x_n < BRAKE_DISTANCE ) {
        		final float delta = -dot_x_n;
        		// delta is negative here, so a is positive and slows the backward speed: speed −5
        		// at dot_x_n 4 gives a = 3.125.
        		final float a = -dot_v_n*dot_v_n/(2.f*delta);
    			f_along_n =  SPRING_STIFFNESS*a;
        	} else {
        		f_along_n =  -MAX_STIFFNESS*(TARGET_SPEED+dot_v_n);
        	}
        }

        
        // Cross product equal to l times the signed distance off the path line; the force below
        // points against it.
        final float dot_x_perp = dy * sx - dx * sy;

    	final float rev = -1.f;
        final float f_jerk_perp =  rev * PERP_STIFFNESS * dot_x_perp;

        // The along-path force goes along (dx, dy)/l and the correcting force along (dy, −dx)/l.
        final float fx = ( f_along_n * dx +  f_jerk_perp * dy )/l;
        final float fy = ( f_along_n * dy -  f_jerk_perp * dx )/l;
        
        level.mEngine.mScene.mPhysics.setForce(gobj.mSceneObj.physIndex, fx, fy);
        
    }

    @Override
    boolean OnLand(GameObject gobj) {
        boolean land = false;
		float dx = gobj.mSceneObj.x - me.mSceneObj.x;
		float dy = gobj.mSceneObj.y - me.mSceneObj.y;
		float dist = FloatMath.sqrt(dx * dx + dy * dy);

		// A landing counts only within 0.56 of the ice width from its centre.
		if (dist < me.mSceneObj.w * 0.56f) {
            sfxTime = Character.totalTime / 1.7f;
			Character pingva = gobj.getComponent(Character.class);

            if ((flags & isMove) != 0) {
                level.achSystem.addAch(Achievements.Danger_Jump);
            }
            setMove(false);
            // The landing animation is skipped only when the ice is both crash and broken.
            if ((flags&isCrash)==0 || (flags&isBroken)==0) {
                startAnim();
            }

            if ( Character.mode != Character.STOP_MODE ) {
            	if ((flags & isBroken) == 0) {
		            // Volume and rate are each randomised in 0.8–1.1; the first bounce on this ice
		            // plays the second jump sound.
		            level.mEngine.soundSys.volume = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
		            level.mEngine.soundSys.rate = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
		            level.mEngine.soundSys.play(firstTime ? ice_jump_snd2 : ice_jump_snd);
		            firstTime = false;
		
		            // Crash ice becomes broken: its animation swaps, it stops acting as a platform
		            // and moves to collision layer 4096.
		            if ((flags & isCrash) != 0) {
		                flags |= isBroken;
		                anim = level.get_ice_broken();
		                startFrame = 1;
		                numFrames = anim.frames.length;
		                level.mEngine.animMgr.setAnim(me.mSceneObj, anim);
		                level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);
		                level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, 4096);
		                level.achSystem.addAch(Achievements.Feather);
		            }
		
		            // The camera shakes harder the faster the character lands.
		            float speed = FloatMath.sqrt(pingva.velo_xy[0] * pingva.velo_xy[0] + pingva.velo_xy[1] * pingva.velo_xy[1]);
		            level.mEngine.mScene.mCamera.shake(0.2f + Character.vIce_CameraShake.fval * speed * level.charShake);
		            
		            pingva.startJump(jumpFactor);
		            level.achSystem.addAch(Achievements.Jump);
		            level.achSystem.addEvent(Achievements.Ev_LandIce);
		            if ((flags & isMelt) != 0) {
		                level.achSystem.addAch(Achievements.Spring_Coming);
		            }
		            land = true;
                } else {
                	if ( (flags & isCrash) != 0 ) {
                		level.achSystem.addEvent(Achievements.Ev_LandIceCrash);
                	} else {
                		level.achSystem.addEvent(Achievements.Ev_LandIceCrack);
                	}
                    level.mEngine.soundSys.play(ice_brake_snd);
                    if ( level.game.gui.isInkNow() ) {
                        level.achSystem.addAch(Achievements.Blind_Misstake);
                    }
                }
            }
        }
        // True only when the character bounced; broken ice gives false.
        return land;
    }
}
