/*
 * Simulates raindrops running down the screen with fixed-point integers; fields ending in _f are
 * scaled by 256. Drops come from a fixed pool of 256 used as a stack and are placed in one of ten
 * columns, or zones. Each zone keeps its drops ordered by decreasing y. Every update call moves,
 * merges, shrinks and draws the drops, and returns finished ones to the pool.
 */
package ru.cylaren.Pingvin;

import java.util.ArrayList;
import java.util.Random;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.HUD;

public class Rain {
	public static class Drop {
		public static int sid = 0;

		/**
		 * Ids come from a counter that the Rain constructor resets; id%3 sets the fall
		 * acceleration, and the id also selects the animation frame.
		 */
		public int id = sid++;
		public int y_f, vy, s_f;
		public int x;
	}

	final static int POOL_SIZE = 256;
	final static int NUM_ZONES = 10;

	final static int XMIN = 0, YMIN = 0, SMIN = 30, SMIN_f = 256*SMIN, YMIN_f = YMIN*256;
	final static int XMAX = 10, YMAX = 100, SMAX = 100, SMID = 85, SMAX_f = 256*SMAX, SMID_f = 256*SMID, YMAX_f = YMAX*256;

	final static int ABSORP_DIST = 2, ABSORP_DIST_f = 256*ABSORP_DIST;
	final static int DENSITY = 5, DENSITY_f = 256*DENSITY;

	static final float DY = 0.01f, DDX = 0.01f, DX = 0.1f, DY_if = 3.9215687e-05f;

	Random mRandom = new Random();

	Drop[] pool = new Drop[POOL_SIZE];
	/**
	 * pool[0..poolFreeIndex-1] have been handed out and hold null; the entries from poolFreeIndex
	 * up are free drops.
	 */
	int poolFreeIndex = 0;

	static class Zone {
		public ArrayList<Drop> drops = new ArrayList<Drop>();
	}
	Zone[] zones = new Zone[NUM_ZONES]; 
	
	Rain() {
		Drop.sid = 0;
		for(int i = 0; i < pool.length; i++)
			pool[i] = new Drop();
		for( int i = 0; i < zones.length; i++ )
			zones[i] = new Zone();
	}

	/**
	 * Returns null when the pool is empty or the new drop cannot fit. Its y is picked strictly
	 * above the lower neighbour, and placement fails if the gap is under DENSITY_f (1280) or the
	 * pick lands on the upper neighbour. In an empty zone the range is 0..25600 and the pick is
	 * 1..25600.
	 */
	public Drop addDrop() {
		if( poolFreeIndex >= pool.length )
			return null;
		Drop newD = pool[poolFreeIndex];
		pool[poolFreeIndex] = null;
		poolFreeIndex++;

		int nzone = mRandom.nextInt(NUM_ZONES);
		
		ArrayList<Drop> drops = zones[nzone].drops;
		int nums = drops.size();
		int pos = mRandom.nextInt(nums+1);
		drops.add(pos, newD);
		int ymin_f, ymax_f, dy_f;

		ymax_f = YMAX_f;
		if( pos > 0 ) {
			Drop upD = drops.get(pos-1);
			ymax_f = upD.y_f;
		}

		ymin_f = YMIN_f;		
		if( pos < (drops.size()-1) ) {
			Drop downD = drops.get(pos+1);
			ymin_f = downD.y_f;
		}
		
		dy_f = ymax_f - ymin_f;
		newD.y_f = dy_f>0?(ymin_f+mRandom.nextInt(dy_f)+1):ymin_f+1;
		if( newD.y_f >= ymax_f || dy_f < DENSITY_f ) {
			drops.remove(pos); // add failed
			poolFreeIndex--;
			pool[poolFreeIndex] = newD;
			newD = null;
		} else {
			// A placed drop starts still, with a column x of 0..9 and a size from SMIN_f up to
			// just below SMAX_f.
			newD.vy = 0;
			newD.x = XMIN + mRandom.nextInt(XMAX);
			newD.s_f = SMIN_f + mRandom.nextInt(SMAX_f-SMIN_f);
		}
		
		return newD;
	}

	public void update(HUD.Context ui, AnimationMgr.Anim anim) {
		for( int z = 0; z < NUM_ZONES; z ++ ) {

			ArrayList<Drop> drops = zones[z].drops;
			int nums = drops.size();

			// Walking from the last, lowest drop upward keeps the remaining indices valid while
			// drops are removed.
			for( int i = nums-1; i >= 0; i-- ) {
				Drop curD = drops.get(i), upD;
				// A large drop just above, less than ABSORP_DIST_f (512) higher, swallows this one
				// and gains an eighth of its size, capped at SMAX_f.
				if( i > 0 && (upD = drops.get(i-1)).s_f > SMID_f && upD.y_f - curD.y_f < ABSORP_DIST_f ) {//absorption
					upD.s_f += curD.s_f/8;
					if( upD.s_f > SMAX_f )
						upD.s_f = SMAX_f;
					drops.remove(i);
					poolFreeIndex--;
					pool[poolFreeIndex] = curD;					
				} else {
					// Small drops stay put and lose 120 per update until at most 255 is left;
					// large drops lose 25, speed up downward by 1..3, and are removed once below
					// 0.
					if( curD.s_f <= SMID_f ) {
						curD.s_f -= 120; // evaporate
						if( curD.s_f <= 255 ) {
							drops.remove(i);
							poolFreeIndex--;
							pool[poolFreeIndex] = curD;
							continue;						
						}
					} else {
						curD.s_f -= 25; // evaporate
						curD.vy -= (curD.id%3 + 1);
						curD.y_f = curD.y_f + curD.vy/2;
						if( curD.y_f < 0 ) {
							drops.remove(i);
							poolFreeIndex--;
							pool[poolFreeIndex] = curD;
							continue;
						}
						// A falling drop never passes the drop below it, which keeps the zone's
						// order intact.
						if( i < drops.size()-1 ) {
							Drop downD = drops.get(i+1);
							if( curD.y_f < downD.y_f )
								curD.y_f = downD.y_f;
						}
					}

					ui.setFrame(curD.id%anim.frames.length);
					// vy is never positive, so faster drops are drawn taller than 0.65 of their
					// width.
					final float w = curD.s_f * 2.1e-06f;
					final float h = w*0.65f - curD.vy * 7.5e-06f;
					ui.doPicture(
							z*DX + curD.x*DDX,
							curD.y_f*DY_if,
							w, h, anim);
				}
			}
		}

	}
	
	
}
