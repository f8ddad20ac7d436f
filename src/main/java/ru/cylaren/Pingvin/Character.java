/*
 * Runs the player penguin as a small state machine: the static mode selects which branch of update
 * handles each frame (jump, slide, dead, win or teleport), and the start methods (startJump,
 * startSlide, startDeath, startTeleport, checkLevelDone, stop) switch modes and collision
 * settings. Each frame update reads the physics velocity into velo_xy, the active branch rebuilds
 * it from tilt input, impulses and wind, and writes it back with setVelo. OnCollision picks a
 * reaction by the component found on the other object, and anything unrecognised is lethal. Static
 * fields (mode, isDead, sMe, numJumps, totalTime) and the Star and Sword sync clocks written here
 * are shared beyond one instance.
 */
package ru.cylaren.Pingvin;

import android.graphics.Color;
import android.util.FloatMath;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.SoundSystem;


/**
 * The constructor overwrites sMe, isDead and numJumps, so creating a Character also resets that
 * shared static state.
 */
public class Character extends GameActor {
	/**
	 * Joins the mode values 0 to 4 below; update only compares mode against these constants.
	 */
	private static final int TELEPORT_MODE = 5;
	public Level level;
	SoundSystem.Sound[] joy_snd = new SoundSystem.Sound[2];
	SoundSystem.Sound die_snd;
	SoundSystem.Sound run_snd;
	SoundSystem.Sound run_fast_snd;
	SoundSystem.Sound slide_snd;
	Platform startPlatform;

	/**
	 * Last seal hit, so knockback and achievements apply once per seal until a different seal is
	 * touched.
	 */
	public Seal prevSeal = null;
	GameObject prevGobj = null;
	/**
	 * Frame countdown after an oil hit; -1 means idle. From 30 it takes 31 updates to fall below
	 * zero, and until then oil hits add no ink.
	 */
	int inkTime = -1;

	/**
	 * Exit object the penguin flies toward while in TELEPORT_MODE.
	 */
	GameObject curTeleport = null;
	/**
	 * Chooses what happens on arrival at the exit: a jump when true, a slide when false.
	 */
	boolean curTeleportOnLand = false;
	/**
	 * Unit direction from the entry teleport to the exit, used to aim 20 units past the exit.
	 */
	float curTeleportRx,curTeleportRy;
	
	float prevY = 0;
	/**
	 * Frames left of the translucent trail drawn in update; checkIsIgnoreDeath sets it to 5.
	 */
	int showParalax = 0;
	GameObject me;

	static final float velo_ymax = 9.8f;
	static final float velo_ymin = -9.8f;

	static final int STOP_MODE = 0;
	private static final int JUMP_MODE = 1;
	private static final int SLIDE_MODE = 2;
	static final int DEAD_MODE = 3;
	private static final int WIN_MODE = 4;

	/**
	 * Tuning values: update multiplies tilt by kx and ky and clamps the result to maxv. For
	 * example, tilt x of -1 gives input 1, then 150, clamped to 130.
	 */
	private static CVar vPingvinMove_maxv_x = CVar.create("PingvinMove_maxv_x",130.f, "max x velocity");
	public static CVar vPingvinMove_maxv_y = CVar.create("PingvinMove_maxv_y", 130.f,"max y velocity");
	public static CVar vPingvinMove_ky = CVar.create("PingvinMove_ky", -200.0f, "y acceleration");
	public static CVar vPingvinMove_kx = CVar.create("PingvinMove_kx", 150.0f, "x acceleration");
	public static CVar vTilt = CVar.create("Tilt", -0.7f, "[-pi,pi]");
	private static CVar vPingvinJump_v = CVar.create("PingvinJump_v", -80.f, "pingva jump velo");
	public static CVar vPingvinJump_t = CVar.create("PingvinJump_t", 1.4f, "pingva jump time");
	public static CVar vPingvinLowPassFilter = CVar.create("PingvinLowPassFilter_v", 0.9f, "lpf");
	public static CVar vPingvinFloorK = CVar.create("PingvinFloorK", 5.f, "lpf");
	/**
	 * Base horizontal knockback from a seal, before halving and division by charMass.
	 */
	public static float collisionForce = 190.0f;
	public static boolean isDead = false;


	/**
	 * Shared velocity buffer: filled from physics at the start of update, overwritten by the move
	 * code, then written back.
	 */
	public float[] velo_xy = new float[2];
	/**
	 * Extra velocity added on top of the tilt velocity; updateImpulse decays it each frame.
	 */
	float[] impulse_xy = { 0, 0};
	float force_x = 0,force_y = 0,prev_force_x=0;
	private static final int maxNumCast = 4;
	/**
	 * Receives at most maxNumCast hit indexes from each aabbCast.
	 */
	private int[] outIndexes = new int[maxNumCast];
	SoundSystem.Sound curLoop = null;
	/**
	 * Play id of the running loop, or -1 when no loop is playing.
	 */
	int curLoopId = -1;
	AnimationMgr.Anim prevAnim = null;
	float prev_input_y = 0;
	/**
	 * Height parabola for the current jump: z = start_velo_z*t + a_z*t²/2.
	 */
	public float start_velo_z = 0, a_z = 0;
	static int mode;
	/**
	 * Jump phase clock in JUMP_MODE; a countdown from 1 to 0 in DEAD_MODE and WIN_MODE.
	 */
	private float curTime = 0;
	protected float timeToWin=1.5f;
	public static Character sMe;

	static int numJumps =0;
	/**
	 * Length of the current jump, also the wrap period of the free-running Star and Sword clocks.
	 */
	static float totalTime;
	/**
	 * True during jumps, so the Star clock follows curTime; stop clears it and both clocks then
	 * run on dt.
	 */
	boolean timeIsSynced = true;
	/**
	 * Seconds of respawn effect left; while above zero update pins the penguin to targetDeathX/Y.
	 */
	float respawnTime = 0;
	float[] aabb = new float[4];

	public static CVar vIce_CameraShake = CVar.create("Ice_CameraShake", 0.05f, "shake camera factor");
	private static CVar vCheatMode = CVar.create("CheatMode", 0f, "chead mode (0,1)");

	Character(GameObject gobj,Level lev) {
		level = lev;
		isDead=false;
		me = gobj;
		sMe = this;
		die_snd = level.mEngine.soundSys.load(R.raw.die);
		run_snd = level.mEngine.soundSys.load(R.raw.run);
		run_fast_snd = level.mEngine.soundSys.load(R.raw.run_fast);
		slide_snd = level.mEngine.soundSys.load(R.raw.slide);
		joy_snd[0] = level.mEngine.soundSys.load(R.raw.good);
		joy_snd[1] = level.mEngine.soundSys.load(R.raw.good_2);
		curTime = 0;
		// Both sync clocks start at 0, in step with curTime.
		Star.sSyncTime = Sword.sSyncTime = curTime;
		numJumps = 0;
	}

	@Override
	public void deactivate(GameObject gobj) {
		// Only zeroes the velocity; mode and timers are left as they are.
		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, 0, 0);
	}

	@Override
	void OnCollision(GameObject gobj) {
		Seal seal = gobj.getComponent(Seal.class);
		if(seal!=null)
		{
			// уменьшаем импульс
			level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex,velo_xy[0], velo_xy[1]);
			if(seal != prevSeal)
			{
				prevSeal = seal;
				// Pushes away from the seal: a seal to the left (negative dx) gives +190, one to
				// the right gives -190.
				float forcex = gobj.mSceneObj.x - me.mSceneObj.x < 0 ? collisionForce : -collisionForce;
				// If a horizontal impulse above 20 is already active, the push is halved, 95
				// instead of 190, before dividing by mass.
				impulse_xy[0] = Math.abs(impulse_xy[0]) > 20 ? forcex / 2 : forcex;
				impulse_xy[0]/=level.charMass;
				if(!seal.isCrawl)
				{
					gobj.mSceneObj.frame = 2;
					level.achSystem.addAch(Achievements.Fat_Thing);
				}
				else
				{
					// A crawling seal is shoved the other way: with forcex 190 it gets -9.5 times
					// charMass.
					seal.impulse_x = - 0.05f*forcex*level.charMass;
					level.achSystem.addAch(Achievements.Push);
				}
				seal.cry();
			}
		}else
		{
			FishBonus item = gobj.getComponent(FishBonus.class);
			if(item != null)
			{
				level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, velo_xy[0], velo_xy[1]);
			}else
				{
				Hill hill = gobj.getComponent(Hill.class);
				if(hill != null)
				{
					if(hill.type == Hill.isOil)
					{
						// уменьшаем импульс
						level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, velo_xy[0], velo_xy[1]);
						// Ink triggers only when the previous ink countdown has expired.
						if(inkTime <0)
						{
							level.achSystem.addAch(Achievements.Dirty);
							inkTime = 30;
							OnOctopus();
						}
					} else {
						// Randomises volume and rate to between 0.8 and 1.1 for variety.
						level.mEngine.soundSys.volume = level.mEngine.mRandom.nextFloat() * .3f + .8f;
						level.mEngine.soundSys.rate = level.mEngine.mRandom.nextFloat() * .3f + .8f;
						level.mEngine.soundSys.play(slide_snd);
						level.achSystem.addAch(Achievements.Sky);
						level.achSystem.addEvent(Achievements.Ev_JumpHill);
						// Factor 1.4 for big hills, else 1.1; any factor above 1 takes startJump's
						// boosted branch. The second argument keeps vy from dropping below 80% of
						// its current value.
						startJump( hill.type == Hill.isBig ? 1.4f : 1.1f, velo_xy[1]*0.8f);
					}
				}else
					{
					Teleport tele = gobj.getComponent(Teleport.class);
					if(tele!=null)
					{
						// With no matching exit the teleport acts as a springboard.
						if(!startTeleport(gobj, tele, false))
						{
							level.achSystem.addAch(Achievements.Freestyle);
							startJump(1.f,velo_xy[1]);
						}
					}else
					{
						// уменьшаем импульс
						level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, velo_xy[0], velo_xy[1]);
						// prevGobj makes each obstacle deadly only once in a row, and
						// checkIsIgnoreDeath can spend a spare life instead.
						if(prevGobj!=gobj)
						{
							prevGobj=gobj;
							if(mode!=DEAD_MODE)
							{
								if(!checkIsIgnoreDeath())
								{
									level.achSystem.addAch(Achievements.Hole);
									onDeath();
									// Death pulls the penguin toward a point 3 units below the
									// obstacle's y.
									startDeath(false, gobj.mSceneObj.x, gobj.mSceneObj.y + 3);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Hook for subclasses; runs before death starts.
	 */
	protected void onDeath() {}

	/**
	 * Finds the first entry in teleportExits with the same id other than gobj itself, and returns
	 * false if there is none, leaving the mode unchanged.
	 */
	public boolean startTeleport(GameObject gobj, Teleport tele, boolean onLand)
	{
		boolean result = false;
		// ищем точку вылета из телепорта
		GameObject exit=null;
		curTeleportOnLand=onLand;
		for(int i=0;i<level.teleportExits.size();i++)
		{
			GameObject t = level.teleportExits.get(i);
			Teleport t2 = t.getComponent(Teleport.class);
			if(tele.id==t2.id && gobj!=t)
			{
				// нашли
				exit=t;
				break;
			}
		}
		if(exit!=null)
		{
			if(tele.isVortex())
				level.achSystem.addAch(Achievements.Vortex);
			else
				level.achSystem.addAch(Achievements.Den);

			float vx = exit.mSceneObj.x - gobj.mSceneObj.x;
			float vy = exit.mSceneObj.y - gobj.mSceneObj.y;
			// Normalises the entry-to-exit vector: entry (0,0) to exit (30,40) gives r=50 and
			// direction (0.6, 0.8).
			float r = FloatMath.sqrt(vx * vx + vy * vy);
			curTeleportRx = vx / r;
			curTeleportRy = vy / r;

			// Zero size hides the penguin in flight; update restores it on arrival.
			me.mSceneObj.h = 0;
			me.mSceneObj.w = 0;
			mode = TELEPORT_MODE;
			curTeleport=exit;
			level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PINGVA_JUMP);
			level.mEngine.mScene.mPhysics.setCollisionGroup(me.mSceneObj.physIndex, 1);
			level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);
			level.mEngine.soundSys.volume = level.mEngine.mRandom.nextFloat() * .3f + .8f;
			level.mEngine.soundSys.rate = level.mEngine.mRandom.nextFloat() * .3f + .8f;
			level.mEngine.soundSys.play(level.teleport_snd);
			result= true;
		}
		return result;
	}

	@Override
	public void update(float dt,GameObject gobj) {
		if(inkTime >= 0)inkTime--;
		curDT=dt;
		level.mEngine.mScene.mPhysics.getVelo(gobj.mSceneObj.physIndex, velo_xy);
	    if(mode ==JUMP_MODE )
		{

			updateJump(dt,gobj);
		}else if(mode == SLIDE_MODE)
		{
			updateSlide(dt,gobj);
			// Leaves a splash each time the penguin has slid more than 3 units in y since the last
			// one.
			if(Math.abs(gobj.mSceneObj.y - prevY) > 3f)
			{
				level.mEngine.mScene.doSetCurSpriteAngle(level.mEngine.mRandom.nextFloat() * 6.28f);
				level.mEngine.mScene.doSetCurSpriteColor(Color.argb(95,55,64,76));
				level.mEngine.mScene.doDissolveSprite(level.water_sfx, gobj.mSceneObj.x, gobj.mSceneObj.y - 3, gobj.mSceneObj.z, 19, 19, 9);
				prevY = gobj.mSceneObj.y;
			}
		}else if(mode == DEAD_MODE)
		{			
			// умираем
			if(curTime<0)
			{
				isDead=true;
			}
			else
			{
				// The countdown runs from 1 at 1.5 per second, about 0.67 s. With 8 frames and
				// curTime 0.5 the frame is 4; the last index is clamped.
				curTime -= 1.5f *dt;
				float t = 1-curTime;
				int curFrame = (int)(dieAnim.frames.length * t);
				if(curFrame>=dieAnim.frames.length)curFrame=dieAnim.frames.length-1;
				gobj.mSceneObj.frame=curFrame;
				// Resets size from jump scaling; a width of 0, still hidden after a teleport,
				// stays hidden.
				if(gobj.mSceneObj.w!=0){gobj.mSceneObj.w=gobj.mSceneObj.h=Level.vMapScale.fval*level.charSize;}

				if(dieAnim==dieAnim1)
				{
					float wsize = gobj.mSceneObj.w * 2;
					level.mEngine.mScene.doSprite(level.water_dead_sfx, curFrame, gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, wsize, wsize, 5, -1);
				}

				// Velocity that covers half the remaining distance to the death point in one dt,
				// so the body eases in.
				float vx = 0.5f*(targetDeathX - me.mSceneObj.x)/dt;
				float vy = 0.5f*(targetDeathY - me.mSceneObj.y)/dt;
				level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, vx, vy);
			}										
		}else if(mode == WIN_MODE)
		{			
			// победа
			if(!(curTime<0))
			{
				// Same frame mapping as death, at timeToWin per second.
				curTime -= timeToWin*dt;
				float t = 1-curTime;
				int curFrame = (int)(winAnim.frames.length * t);
				if(curFrame>=winAnim.frames.length)curFrame=winAnim.frames.length-1;
				gobj.mSceneObj.frame=curFrame;
			}										
		}else if(mode==TELEPORT_MODE)
		{
			// вылетаем из телепорта

			float tx = curTeleport.mSceneObj.x;
			float ty = curTeleport.mSceneObj.y;
			// Aims 20 units past the exit along the travel direction; arrival is within 10 units.
			tx+=20*curTeleportRx;
			ty+=20*curTeleportRy;

			float vx = tx - me.mSceneObj.x;
			float vy =  ty - me.mSceneObj.y;
			float r = FloatMath.sqrt(vx * vx + vy * vy);
			if(r < 10)
			{
				me.mSceneObj.w = me.mSceneObj.h = level.charSize*Level.vMapScale.fval;
				if(curTeleportOnLand)
					startJump( 1);
				else
					startSlide(null);
			}
			else
			{
				// Rescales the direction to a speed of 100.
				vx*=100/r;
				vy*=100/r;
				level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, vx, vy);
			}
		}
		
		// респаун
		if(respawnTime>0)
		{
			// Летим в точку
			float vx = (targetDeathX - me.mSceneObj.x)/dt;
			float vy = (targetDeathY - me.mSceneObj.y)/dt;
			level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, vx, vy);
			
			float t = respawnTime;
			respawnTime-=dt;
			float size = 35;
			// Two teleport sprites spin at 5 and 13 radians per second of remaining time.
			level.mEngine.mScene.doSetCurSpriteAngle(t*5);
			level.mEngine.mScene.doSprite(level.teleportsAnims, 1, gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, size,
					size * 1.5f, 5, -1);
			level.mEngine.mScene.doSetCurSpriteAngle(t*13);
			level.mEngine.mScene.doSprite(level.teleportsAnims, 2, gobj.mSceneObj.x, gobj.mSceneObj.y, gobj.mSceneObj.z, size*1.5f,
					size * 1.5f, 5, -1);
		}
		
		// счетчик времени в прыжках
		if(timeIsSynced)
		{
			// curTime wraps by subtracting totalTime in updateMoveZ, so a drop from, say, 1.38 to
			// 0.02 means a completed jump.
			if(Star.sSyncTime > curTime)
			{
				numJumps++;
			}
			Star.sSyncTime = curTime;
		}
		else
		{
			// Unsynced, the clock runs on dt and wraps at totalTime, counting a jump on each wrap.
			Star.sSyncTime += dt;
			if(Star.sSyncTime > totalTime)
			{
				numJumps++;
				Star.sSyncTime -= totalTime;
			}			
		}

		// счетчик для меча
		if(timeIsSynced && !level.itemSystem.isEnable(ShopItems.SlowSword))
		{
			Sword.sSyncTime = curTime;
		}
		else
		{
			Sword.sSyncTime += level.itemSystem.isEnable(ShopItems.SlowSword) ? dt/2 : dt;
			if(Sword.sSyncTime > totalTime)
			{
				Sword.sSyncTime -= totalTime;
			}			
		}
		
		// прозрачность
		if(showParalax>0)
		{
			showParalax--;
			level.mEngine.mScene.doSetCurSpriteTimeStep(0.1f);
			level.mEngine.mScene.doSetCurSpriteColor(Color.argb(100, 250, 250, 250));
			level.mEngine.mScene.doSetCurSpriteFrame(gobj.mSceneObj.frame);
			level.mEngine.mScene.doDissolveSprite(gobj.mSceneObj.anim,gobj.mSceneObj.x,gobj.mSceneObj.y,gobj.mSceneObj.z,gobj.mSceneObj.w,gobj.mSceneObj.h,16);
		}
	}

	/**
	 * Resets motion and loop sound and unsyncs the clocks; respawn, startDeath and checkLevelDone
	 * call it before setting their own mode.
	 */
	public void stop()
	{
		playLoop(null);
		timeIsSynced = false;
		force_y=0;
		force_x=0;prev_force_x=0;
		impulse_xy[1]=impulse_xy[0]=0;
		level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, 0, 0);
		mode = STOP_MODE;
	}
	
	/**
	 * Sets a velocity that covers half the gap in one curDT, the dt of the last update.
	 */
	public void setFollowPos(float x,float y)
	{
		float curvx = (x - me.mSceneObj.x) / curDT / 2;
		float curvy = (y - me.mSceneObj.y) / curDT / 2;
		level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, curvx, curvy);
	}

	public void updateJump(float dt,GameObject gobj) {
		updateMoveXY(dt, gobj);
		updateMoveZ(dt, gobj);
	}

	public void updateSlide(float dt,GameObject gobj) {
		updateMoveX(dt, gobj);
	}

	float curDT=0;
	
	/**
	 * Snaps the change rate of force_x (per second, over 50) to 0 or ±0.25 toward the force,
	 * giving an impulse of ±112.5. With dt=1/30 the damping factor 1e-6^dt is about 0.631.
	 */
	void updateXAccel(float dt)
	{
		float dforce_x = (force_x - prev_force_x) / dt / 50;
		prev_force_x = force_x;
		if(force_x>0)
		{
			if(dforce_x<.25f)dforce_x=0;
			else dforce_x=.25f;
		}
		else if(force_x<0)
		{
			if(dforce_x>-.25f)dforce_x=0;
			else dforce_x=-.25f;
		}

		impulse_xy[0] = 450.f * dforce_x;
		float damp_x =(float) Math.pow(1e-6, dt);
		impulse_xy[0] *= damp_x;
	}
	
	public void updateMoveXY(float dt,GameObject gobj) {
		
		
		// Tilt is negated. With ky=-200, a tilt y of 0.5 gives input -0.5 and vy=100, inside the
		// 130 clamp.
		float input_y = -level.game.getTiltY();
		float input_x = -level.game.getTiltX();

		prev_input_y = input_y;

		force_x = input_x;
		force_y = input_y;

		velo_xy[0] = vPingvinMove_kx.fval * force_x;
		velo_xy[1] = vPingvinMove_ky.fval * force_y;
		
		if (velo_xy[0] > vPingvinMove_maxv_x.fval) velo_xy[0] = vPingvinMove_maxv_x.fval;
		if (velo_xy[0] < -vPingvinMove_maxv_x.fval) velo_xy[0] = -vPingvinMove_maxv_x.fval;
		if (velo_xy[1] > vPingvinMove_maxv_y.fval) velo_xy[1] = vPingvinMove_maxv_y.fval;
		if (velo_xy[1] < -vPingvinMove_maxv_y.fval) velo_xy[1] = -vPingvinMove_maxv_y.fval;
		// limiter_vy is a floor on vy; the default -100000 has no effect until a hill jump sets
		// it.
		if (velo_xy[1] < limiter_vy) velo_xy[1] = limiter_vy;
		
		updateImpulse(dt);

		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, velo_xy[0], velo_xy[1]);
	}

	/**
	 * Does nothing for the sound already looping; otherwise stops the old loop by id and, for a
	 * non-null sound, starts the new one looping.
	 */
	void playLoop(SoundSystem.Sound snd)
	{
		if(curLoop!=snd)
		{
			if(curLoopId!=-1)
				level.mEngine.soundSys.stop(curLoopId);
			curLoop=snd;
			curLoopId=-1;
			if(snd!=null)
			{
				level.mEngine.soundSys.isLoop=true;
				curLoopId=level.mEngine.soundSys.play(snd);
			}
		}
	}

	/**
	 * Wind is added before damping. Per second x keeps 5% and y keeps 30%; at dt=1/30 the factors
	 * are about 0.905 and 0.961.
	 */
	void updateImpulse(float dt)
	{
		float damp_y =(float) Math.pow(3e-1, dt);
		float damp_x =(float) Math.pow(5e-2, dt);

		impulse_xy[0]+=level.curWind*5;
		impulse_xy[0] *= damp_x;
		impulse_xy[1] *= damp_y;

		velo_xy[0] += impulse_xy[0];
		velo_xy[1] += impulse_xy[1];
	}
	
	/**
	 * Leaving the x range 90 to 170 ends the slide: a jump if a spare life is used, else a water
	 * death. Passing the platform's endY turns into a jump that keeps vy.
	 */
	public void updateMoveX(float dt,GameObject gobj) {
		if(gobj.mSceneObj.x<90 || gobj.mSceneObj.x>170)
		{
			if(checkIsIgnoreDeath())
			{
				startJump(1.f);
			}else
			{
				startDeath(true);
			}
			return;
		}
		if(gobj.mSceneObj.y > startPlatform.endY)
		{
			startJump(1.f, velo_xy[1]);
			return;
		}

		float input_y = -level.game.getTiltY();
		float input_x = -level.game.getTiltX();
		prev_input_y = input_y;

		// Quantises tilt to steps of 0.2, truncated toward zero: 0.37 gives (int)1.85=1, so 0.2.
		input_x = (int)((input_x)*5)/5.f;
		force_x = input_x;
		
		velo_xy[0] = vPingvinMove_kx.fval * force_x;
		if (velo_xy[0] > vPingvinMove_maxv_x.fval) velo_xy[0] = vPingvinMove_maxv_x.fval;
		if (velo_xy[0] < -vPingvinMove_maxv_x.fval) velo_xy[0] = -vPingvinMove_maxv_x.fval;

		float dist = Level.finishTargetY - gobj.mSceneObj.y;
		
		if(Math.abs(dist) < 60)
		{
			// Constant deceleration that stops exactly at the finish: v=100 with 50 units to go
			// gives a=-100.
			float a = -velo_xy[1]*velo_xy[1] / (2*dist);
			velo_xy[1] +=a*dt;
		}
		else if(velo_xy[1] < 100)
		{
			// Otherwise accelerates at 40 per second toward 100 and bleeds off any excess above
			// 100 in proportion to it.
			velo_xy[1] +=40*dt;
		}
		else if(velo_xy[1] > 100)
			velo_xy[1]-=(velo_xy[1]-100)*dt;

		updateImpulse(dt);

		level.mEngine.mScene.mPhysics.setVelo(gobj.mSceneObj.physIndex, velo_xy[0], velo_xy[1]);

		AnimationMgr.Anim curAnim;
		int animFrame;
		
		if(velo_xy[1] > 100)
		{
			playLoop(null);
			// With default values the clamp keeps the tilt part of dx below 0.87, so side-slide
			// frames come only from impulse or wind.
			float dx = velo_xy[0]/vPingvinMove_kx.fval;
			if(dx>1.5f)
			{
				curAnim=rslideAnim;
				animFrame = (int)(1.4f*(dx-1));
			}
			else if(dx<-1.5f)
			{
				curAnim=lslideAnim;
				animFrame = (int)(1.4f*(-dx-1));
			}else{
				curAnim=slideAnim;
				// Advances one slide frame per 10 units of y travel.
				animFrame = Math.abs((int)(gobj.mSceneObj.y*0.1f)%slideAnim.frames.length);
			}
		}
		else 
		{	
			// Below 100 the run animation shows, with the fast loop from 50 upward.
			playLoop(velo_xy[1]<50 ? run_snd : run_fast_snd);
			curAnim=runAnim;
			animFrame = Math.abs((int)(gobj.mSceneObj.y*0.25f)%runAnim.frames.length);
		}

		// Plays the slide sound on the step from run to slide and from slide to a side slide.
		if(    ((curAnim==rslideAnim || curAnim==lslideAnim) && prevAnim==slideAnim)
			|| (curAnim == slideAnim && prevAnim == runAnim))
		{
			level.mEngine.soundSys.volume = level.mEngine.mRandom.nextFloat() * .3f + .8f;
			level.mEngine.soundSys.rate = level.mEngine.mRandom.nextFloat() * .3f + .8f;
			level.mEngine.soundSys.play(slide_snd);
		}

		// setAnim is called on every slide frame; the clamp keeps side-slide frames in range.
		if(animFrame>=curAnim.frames.length)
			animFrame=curAnim.frames.length-1;
			level.mEngine.animMgr.setAnim(me.mSceneObj, curAnim);
		gobj.mSceneObj.frame=animFrame;
		prevAnim=curAnim;

		final int color = Color.argb(100, 0, 0, 0);
		// Shadow copy offset by half a unit, drawn at z 0.
		level.mEngine.mScene.doSprite(curAnim, animFrame, gobj.mSceneObj.x + .5f, gobj.mSceneObj.y - .5f, 0, 25, 25, 12, color);

		// The slide finishes within 15 units of the finish line in y.
		if(checkLevelDone(15))
			return;

	}

	/**
	 * Point that death and respawn pull the penguin toward.
	 */
	float targetDeathX=0,targetDeathY=0;
	/**
	 * Spare lives that checkIsIgnoreDeath spends when the Life item is enabled; starts at 1.
	 */
	int numDeaths = 1;
	AnimationMgr.Anim jumpAnim;
	AnimationMgr.Anim runAnim;
	AnimationMgr.Anim slideAnim;
	AnimationMgr.Anim lslideAnim;
	AnimationMgr.Anim rslideAnim;
	AnimationMgr.Anim winAnim;
	AnimationMgr.Anim dieAnim;
	AnimationMgr.Anim dieAnim2;
	AnimationMgr.Anim dieAnim1;

	public void updateMoveZ(float dt,GameObject gobj) {		// высота
		// With a_z = -2*v0/T, z returns to 0 at T and peaks at T/2 at v0*T/4. Defaults: v0=-80,
		// T=1.4, so z=-28 at t=0.7.
		float pos_z = start_velo_z*curTime + a_z * curTime*curTime / 2; 
		gobj.mSceneObj.z = pos_z;								// летим вверх

		float t = curTime / totalTime;
		float pos_max = (start_velo_z * totalTime) / 4;

		// Interpolates size from charSize at z=0 to charMaxSize at the peak z=pos_max.
		gobj.mSceneObj.w = gobj.mSceneObj.h =Level.vMapScale.fval*(level.charMaxSize*pos_z + level.charSize * (pos_max - pos_z))/pos_max;	// увеличиваемся в размере

		float f;
		// f rises from 0 to 1 and back over the jump, so the shadow alpha is full at take-off and
		// landing and zero at the top.
		if(t > 0.5f)f = 1-2*(t-0.5f);else f = 2*t;
		
		
		int curFrame=0;
		if(a_z!=0)
		{
			curFrame=(int)(jumpAnim.frames.length*t);
			gobj.mSceneObj.frame=curFrame;
		}

		// Passing totalTime wraps the clock and runs the landing check; otherwise only the in-air
		// checks run.
		curTime += dt;
		if (curTime > totalTime)
		{
			curTime -= totalTime;
			checkFloor(gobj);
		}
		else
		{
			checkAir(gobj);

			helpToFloor(gobj);
		}
		// тень
		float alpha = 1-f;
		final int color = Color.argb((int)(130f*alpha), 0, 0, 0);

		float dsize = 1;
		level.mEngine.mScene.doSprite(jumpAnim, curFrame % jumpAnim.frames.length, gobj.mSceneObj.x + dsize, gobj.mSceneObj.y - dsize, 0, gobj.mSceneObj.w, gobj.mSceneObj.h, 12,color);
	}

	/**
	 * Lower bound on vy during jumps; -100000 means no limit.
	 */
	float limiter_vy=-100000;

	/**
	 * Respawn stays in STOP_MODE with the 3 s effect until startJump clears respawnTime; the retry
	 * sound plays higher, at rate 1.7 to 2.0.
	 */
	void respawn()
	{
		isDead=false;
		respawnTime=3;
		stop();
		targetDeathX=me.mSceneObj.x;
		targetDeathY=me.mSceneObj.y;

		level.mEngine.soundSys.volume = level.mEngine.mRandom.nextFloat() * .3f + .8f;
		level.mEngine.soundSys.rate = level.mEngine.mRandom.nextFloat() * .3f + 1.7f;
		level.mEngine.soundSys.play(level.retry_snd);
	}

	/**
	 * Queries a charSize-wide box on the air cast layer and ORs each hit actor's OnAir result.
	 */
	boolean checkAir(GameObject gobj)
	{
		float size = Level.vMapScale.fval * level.charSize * .5f;
		aabb[0] = gobj.mSceneObj.x - size;
		aabb[1] = gobj.mSceneObj.y - size;
		aabb[2] = gobj.mSceneObj.x + size;
		aabb[3] = gobj.mSceneObj.y + size;
		// коллизия с объектами, только платформы

		int count = level.mEngine.mScene.mPhysics.aabbCast(aabb, 
				Level.CL_PINGVA_AIR_CAST, 0, 
						outIndexes, maxNumCast);

		boolean res = false;
		for (int i = 0; i < count; i++) {
			int actorIndex = outIndexes[i];
			GameObject actor = level.mEngine.getActorByIndex(actorIndex);
			if(actor!=null)
			{
				GameActor ga =actor.getComponent(GameActor.class);
				if(ga!=null)
					res |= ga.OnAir(gobj);
			}
		}
		return res;
	}

	/**
	 * Any actor whose OnLand returns true makes the landing safe; no hits, or no accepting actor,
	 * means a water death.
	 */
	private void checkFloor(GameObject gobj) {
		// приземление
		float size = Level.vMapScale.fval * level.charSize * .5f;
		aabb[0] = gobj.mSceneObj.x - size;
		aabb[1] = gobj.mSceneObj.y - size;
		aabb[2] = gobj.mSceneObj.x + size;
		aabb[3] = gobj.mSceneObj.y + size;
		// коллизия с объектами, только платформы

		int count = level.mEngine.mScene.mPhysics.aabbCast(aabb, 
				Level.CL_PINGVA_LAND_CAST, 0, 
				outIndexes, maxNumCast);
		
		if(count != 0)
		{
			level.achSystem.addEvent(Achievements.Ev_StartLand);
			boolean res = false;
			float jumpFactor = 10000;
			for (int i = 0; i < count; i++) {
				int actorIndex = outIndexes[i];
				GameObject actor = level.mEngine.getActorByIndex(actorIndex);
				if(actor!=null)
				{
					GameActor ga =actor.getComponent(GameActor.class);
					if(ga!=null)
					{
						if(ga.OnLand(gobj))
						{
							if (ga.jumpFactor < jumpFactor)
								jumpFactor = ga.jumpFactor;
							res = true;
						}
					}
				}
			}	
			// Ev_StartLand and Ev_EndLand bracket the OnLand calls.
			level.achSystem.addEvent(Achievements.Ev_EndLand);
			if(!res)
			{
				// в воду!
				startDeath(true);
			}

			// The finish is only checked when the landing did not kill.
			if(mode != DEAD_MODE)
			{
				// проверяем уровень
				checkLevelDone(20);
			}
			
			
		}else
			{
			startDeath(true);
		}
	}
	
	/**
	 * Runs only when CheatMode is nonzero and in the last 20% of a jump. It steers toward the
	 * centre of overlapping Ice whenever the penguin is off by more than 30% of its width.
	 */
	private void helpToFloor(GameObject gobj)
	{
		if(vCheatMode.ival==0)return;
		if(curTime<0.8f*totalTime)return;
		
		float size = Level.vMapScale.fval * level.charSize * .5f;
		aabb[0] = gobj.mSceneObj.x - size;
		aabb[1] = gobj.mSceneObj.y - size;
		aabb[2] = gobj.mSceneObj.x + size;
		aabb[3] = gobj.mSceneObj.y + size;
		// коллизия с объектами, только платформы

		int count = level.mEngine.mScene.mPhysics.aabbCast(aabb,
				Level.CL_PINGVA_LAND_CAST, 0,
				outIndexes, maxNumCast);

		if(count != 0)
		{
			for (int i = 0; i < count; i++) {
				int actorIndex = outIndexes[i];
				GameObject actor = level.mEngine.getActorByIndex(actorIndex);
				if(actor!=null)
				{
					Ice ice =actor.getComponent(Ice.class);
					if(ice!=null)
					{
						float dx = actor.mSceneObj.x - me.mSceneObj.x;
						float dy = actor.mSceneObj.y - me.mSceneObj.y;
						float dist = FloatMath.sqrt(dx*dx+dy*dy);
						float w = actor.mSceneObj.w*.3f;
						if(dist>w)
						{
							float tx = actor.mSceneObj.x;
							float ty =  actor.mSceneObj.y;

							level.mEngine.mScene.mPhysics.getVelo(me.mSceneObj.physIndex, velo_xy);

							float kfx=0.05f,dt=1/30f;
							// 0.05 divided by 1/30 gives 1.5, so a 10-unit offset adds 15 to the
							// current velocity.
							float vx = kfx*(tx - me.mSceneObj.x) / dt + velo_xy[0];
							float vy = kfx*(ty - me.mSceneObj.y) / dt + velo_xy[1];
							level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex, vx, vy);
						}
					}
				}			
			}		
		}
	}

	/**
	 * Only the y distance decides the win; the x offset is just reported to levelDone.
	 */
	boolean checkLevelDone(float dist)
	{
		float distToFinishY = Level.finishTargetY - me.mSceneObj.y;
		float distToFinishX = Level.finishTargetX - me.mSceneObj.x;
		if(Math.abs(distToFinishY) < dist)
		{
			// уровень кончился
			level.mEngine.soundSys.play(joy_snd[level.mEngine.mRandom.nextInt(2)]);
			stop();
			mode = WIN_MODE;
			curTime=1;
			level.mEngine.animMgr.setAnim(me.mSceneObj, winAnim);
			level.game.levelDone(distToFinishX, distToFinishY);
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the target after the base call, because that call sets it to the current position.
	 */
	void startDeath(boolean inWater,float tx,float ty)
	{
		startDeath(inWater);		
		targetDeathX=tx;
		targetDeathY=ty;		
	}

	/**
	 * Spending a life also starts the 5-frame trail.
	 */
	public boolean checkIsIgnoreDeath()
	{
		boolean result = false;
		if (level.itemSystem.isEnable(ShopItems.Life) && numDeaths > 0)
		{
			showParalax = 5;
			numDeaths--;
			result = true;
		}
		return result;
	}

	public boolean checkIsIgnoreDeathBySword()
	{
		return checkIsIgnoreDeath();
	}

	/**
	 * Checks for a spare life first; if one is spent, no mode, sound or stat changes.
	 */
	void startDeath(boolean inWater)
	{
		if(checkIsIgnoreDeath())
		{
			return;
		}
		if(inWater)
		{
			level.achSystem.addAch(Achievements.Diving);
			if (level.game.gui.isInkNow())
			{
				level.achSystem.addAch(Achievements.Blind_Diver);
			}
			if (level.isWindNow())
			{
				level.achSystem.addAch(Achievements.Deadly_Storm);
			}

			level.achSystem.addEvent(Achievements.Ev_DeadDive);
		}
		targetDeathX=me.mSceneObj.x;
		targetDeathY=me.mSceneObj.y;
		// умираем
		level.mEngine.soundSys.play(die_snd);
		stop();
		mode = DEAD_MODE;
		curTime=1;
		// Water deaths use dieAnim1, which update also overlays with the water sprite.
		dieAnim = inWater ? dieAnim1 : dieAnim2;
		level.mEngine.animMgr.setAnim(me.mSceneObj, dieAnim);
		Engine.doStatEvent("GameEvent", "death", level.levelName);
		level.updateStat(0,true);
		level.achSystem.stopEvents();
	}


	/**
	 * A null platform keeps the previous startPlatform, whose endY still ends the slide.
	 */
	public void startSlide(Platform platform) {
		if(platform!=null)
			startPlatform=platform;
		force_y=0;
		force_x=0;prev_force_x=0;
		impulse_xy[1]=impulse_xy[0]=0;

		mode=SLIDE_MODE;
		level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PINGVA_SLIDE);
		level.mEngine.mScene.mPhysics.setCollisionGroup(me.mSceneObj.physIndex, 0);
		level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, Level.CT_PINGVIN);

		level.mEngine.mScene.mPhysics.getVelo(me.mSceneObj.physIndex, velo_xy); // берем текущую скорость
		// Keeps 90% of the current vertical speed on entering the slide.
		level.mEngine.mScene.mPhysics.setVelo(me.mSceneObj.physIndex,velo_xy[0],velo_xy[1]*0.9f); // тормозим
	}

	/**
	 * The limit is set after the base call, because startJump(factor) resets it.
	 */
	public void startJump(float factor,float limitY)
	{
		startJump(factor);
		limiter_vy=limitY;
	}

	/**
	 * A factor above 1 adds a y impulse of 250 and scales v0 by 23: factor 1.4 gives v0=-2576,
	 * T=1.96 and a_z of about 2628.6.
	 */
	public void startJump(float factor) {
		playLoop(null);
		limiter_vy=-100000;
		respawnTime=0;
		mode=JUMP_MODE;
		timeIsSynced=true;
		level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PINGVA_JUMP);
		level.mEngine.mScene.mPhysics.setCollisionGroup(me.mSceneObj.physIndex, 1);
		level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, 0);

		float k=1;
		if(factor>1)
		{
			impulse_xy[0]=0;
			impulse_xy[1]=250;
			k=23;
		}
		start_velo_z = vPingvinJump_v.fval * factor*k;
		totalTime = vPingvinJump_t.fval * factor;		
		a_z = -2 * start_velo_z / totalTime;
		
		level.mEngine.animMgr.setAnim(me.mSceneObj, jumpAnim);

	}

	/**
	 * Stops and switches to slide collision settings, but mode stays STOP_MODE.
	 */
	public void onTurtle() {
		stop();
		level.mEngine.mScene.mPhysics.setCollisionLayer(me.mSceneObj.physIndex, Level.CL_PINGVA_SLIDE);
		level.mEngine.mScene.mPhysics.setCollisionGroup(me.mSceneObj.physIndex, 0);
		level.mEngine.mScene.mPhysics.setCollisionType(me.mSceneObj.physIndex, Level.CT_PINGVIN);
	}

	/**
	 * The impulse decays through updateImpulse during jump and slide updates.
	 */
	public void OnSword(GameObject gobj) {
		impulse_xy[1]=-350;
	}

	public void OnOctopus() {
		level.game.gui.makeInk(1);
	}
}
