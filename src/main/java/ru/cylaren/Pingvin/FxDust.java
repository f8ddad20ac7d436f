/*
 * Animates ten wind-blown dust particles in fixed point with 11 fractional bits, so 2048 is 1.0.
 * Particles spawn upwind of the camera while lev.curWind is non-zero, fly along the wind
 * direction, and die once far enough downwind. With no wind, dead particles stay hidden.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.Camera;
import ru.cylaren.GameEngine.HUD;

public class FxDust		 {
	static class Particle {
		public int x_f;
		public int y_f;
		boolean isDead = true;		
	}
	
	Particle parts[];	
	public int dirx_f = 2048;
	public int diry_f = 0;
	
	public FxDust() {
		parts = new Particle[10];
		for (int i=0; i<parts.length; ++i) {
			parts[i] = new Particle();
		}
	}

	public void update(HUD.Context ui, Level lev) {
		boolean emit = (lev.curWind != 0);
		if (lev.curWind < 0) {
			dirx_f = -2048;
		} else if (lev.curWind > 0) {
			dirx_f = 2048;
		}
		
		Camera cam = lev.mEngine.mScene.mCamera;
		int cam_w_f = ((int)(cam.w* 2048)) * 40 / 20;
		int cam_h_f = (int)(cam.h * 2048);
		int cam_x_f = (int)(cam.x * 2048);
		int cam_y_f = (int)(cam.y * 2048) + cam_h_f/2;
		
		// The spawn box centre sits one doubled camera width upwind; the box is half that width
		// wide and one camera height tall. Random.nextInt needs both extents to be positive.
		int px1_f = cam_x_f - ((dirx_f * cam_w_f) >> 11);
		int py1_f = cam_y_f - ((diry_f * cam_w_f) >> 11);		
		int minx_f = px1_f - cam_w_f/4;
		int maxx_f = px1_f + cam_w_f/4;
		int miny_f = py1_f - cam_h_f/2;
		int maxy_f = py1_f + cam_h_f/2;		
		for (int i=0; i<parts.length; ++i) {
			Particle p = parts[i];
			int rx_f = p.x_f - px1_f;
			int ry_f = p.y_f - py1_f;
			int dot_f = (dirx_f * rx_f + diry_f * ry_f) >> 11;

			if (dot_f > cam_w_f*2) { p.isDead = true; }
			if (p.isDead) {
				if (emit) {
					p.isDead = false;
					p.x_f = lev.mEngine.mRandom.nextInt(maxx_f - minx_f) + minx_f;
					p.y_f = lev.mEngine.mRandom.nextInt(maxy_f - miny_f) + miny_f;
				} else continue;
			}
			
			// Speed falls with index: particle 0 moves 10240 (5.0) per update, particle 9 about
			// 3657.
			p.x_f += (dirx_f * 25) / (i+5);
			p.y_f += (diry_f * 25) / (i+5);
			
			int w_f = ((5+(i%3))<<11) * 25;
			int h_f = (w_f * 2) / 3;			
			ui.setRenderLayer(16);
			ui.setFrame(i % lev.sfxDust.frames.length);
			
			ui.doPicture3d(p.x_f*(1.0f/2048.0f), p.y_f*(1.0f/2048.0f), 0,
			               w_f*(1.0f/2048.0f), h_f*(1.0f/2048.0f), lev.sfxDust);
		}		
	}
}
