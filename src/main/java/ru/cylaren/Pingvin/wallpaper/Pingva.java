/*
 * Makes a jumping sprite that bounces in a repeating cycle, drawn with a shadow. Each update runs
 * one step of the jump, then moves its broad-phase proxy to the new position. Touching it switches
 * tilt steering, which moves it using the accelerometer values stored on GameMgr. The public
 * statics totalTime, syncTime and jumpPeriod expose the jump timing to other code.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.graphics.Color;
import android.util.FloatMath;

public class Pingva extends GameObj {

	public Pingva(GameMgr game, int x, int y) {
		super();
		// Coordinates and sizes are fixed point with 11 fractional bits, so x<<11 is x*2048 and a
		// size of 2 becomes 4096.
		x_f = x<<11;
		y_f = y<<11;
		h_f = 2<<11;
		w_f = 2<<11;
		proxy = game.broadPhase.createProxy(x_f, y_f, w_f, h_f, this);

	}

	@Override
	public boolean onUserTouch(GameMgr game) {
		// tiltT goes back to 0 so the next tilt reading becomes the new rest reference.
		jumpControl = !jumpControl;
		game.mEngine.sensorMgr.priority = 2;
		game.mEngine.sensorMgr.enable(jumpControl);
		tiltT = 0.0f;
		
		return true;
	}

	@Override
	public void update(GameMgr game) {

		if (mode == JUMP_MODE) {
			updateJump(game);
			game.broadPhase.moveProxy(proxy, x_f, y_f, w_f, h_f);
		}
	}

	void updateJump(GameMgr game) {

		// Cycle length in steps comes from ftime, for example 1350/45 = 30. ftime must not be zero
		// here.
		totalTime = 1350/game.ftime;
		
		if(jumpControl) {
			float az = (float) Math.atan2(game.inputAccelY, game.inputAccelZ);
			// The weight on the old tiltY grows by 0.05 per step and caps at 1 after 20 steps.
			// After that the reference stays fixed and pp measures tilt away from it.
			tiltY = (tiltY*tiltT + az*(1.0f-tiltT));
			tiltT += 0.05f;
			if(tiltT>1.0f) {
				tiltT = 1.0f;
			}
			float pp = az - tiltY;

			float s = 9.8f * FloatMath.sin(pp);
			int g_f = (int) (s * 2048.0f);
			int g2_f = (int) (game.inputAccelX * 2048.0f);
			
			// Both axes are divided by 12 and clamped to ±341, so one step moves at most 341/2048
			// of a unit.
			int vx_f =  - g2_f / 12;
			int vy_f = g_f / 12;

			if (vx_f > max_vx_f)
				vx_f = max_vx_f;
			if (vx_f < - max_vx_f)
				vx_f = - max_vx_f;
									
			if(vy_f>max_vy_f)	vy_f = max_vy_f;
			if(vy_f<-max_vy_f)	vy_f = -max_vy_f;

			x_f += vx_f;
			y_f += vy_f;

		}
	
		int start_veloz_f = 2048;
		// With this deceleration the height is 2048t - 2048t²/T, which is zero at t=0 and t=T and
		// peaks at T/2.
		int az_f = - 2*2048 / totalTime; 
		curTime++;
		
		if(isFloorNow) {
	
		}


		isFloorNow = false;
		// Reaching the end of the cycle counts as a landing for this one step. It clears dontDie
		// and flips jumpPeriod between 0 and 1.
		if (curTime >= totalTime) {
			isFloorNow = true;
			dontDie = false;
			jumpPeriod = 1-jumpPeriod;
		}
		curTime = curTime % totalTime;
		syncTime = curTime ;
		int posz_f = curTime*start_veloz_f + (curTime*az_f*curTime)/2;
		// For T=30, az_f truncates to -136, and both posz_f at t=15 and pos_max_f come to 15420.
		// ww_f then reaches 2*w_f at the peak.
		int pos_max_f = totalTime * start_veloz_f /2 + totalTime * az_f * totalTime /8; 
		final int sizeK = 2;
		// sprite grows from w_f on the floor to w_f*sizeK at the top of the jump
		int ww_f = (posz_f * (w_f*sizeK) + w_f*(pos_max_f-posz_f)) / pos_max_f;
		
		int len = game.pingvin_jump.frames.length;
		// curTime stays below totalTime after the modulo, so frame stays below len.
		int frame = curTime*len / totalTime;
		game.curFrame = frame;
		game.curLayer = GameMgr.LAYER_PLAYER;
		game.doPic3d(x_f, y_f, 0, ww_f, ww_f, game.pingvin_jump);
		
		game.curFrame = frame;
		game.curLayer = 11;
		// Shadow alpha runs from 175 on the floor (d=2048) down to 0 at the peak.
		int d = (2048 - posz_f*2048 / pos_max_f);
		d *= 175;
		d = d>>11;
		
		game.curColor = Color.argb(d, 10, 10, 10);
		game.doPic3d(x_f + ww_f/20, y_f - ww_f/20, 0, ww_f, ww_f, game.pingvin_jump);



	}

	public void dontDie() {
		dontDie = true;

	}

	static final int STOP_MODE = 0;
	static final int JUMP_MODE = 1;
	static final int SLIDE_MODE = 2;
	static final int DEAD_MODE = 3;
	static final int WIN_MODE = 4;
	
	int mode = JUMP_MODE;
	public static  int totalTime = 30;
	public static int syncTime = 0;
	
	public static int jumpPeriod = 0;
	
	public boolean jumpControl = false;
	
	int curTime = 0;
	public boolean isFloorNow = false;
	boolean dontDie;

	float tiltY = 0;
	float tiltT = 0;

	final int max_vx_f = 341;
	final int max_vy_f = 341;

}
