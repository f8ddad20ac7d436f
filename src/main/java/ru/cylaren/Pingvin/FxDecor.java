/*
 * Builds a column of random background decor once per level and draws only the visible part each
 * frame with a parallax offset. Seeding Random with levelNum gives the same layout every time that
 * level loads.
 */
package ru.cylaren.Pingvin;

import java.util.ArrayList;
import java.util.Random;

import ru.cylaren.GameEngine.Camera;
import ru.cylaren.GameEngine.HUD;

public class FxDecor {	
	static class Decor {
		public int x_f;
		public int y_f;
		public int w_f;
		public int h_f;
		public int id;
	}
	
	ArrayList<Decor> decors = new ArrayList<Decor>();
	int scale1 = 20;
	int scale2 = 30;
	Random mRandom;
	int startX_f;
	int startY_f;
	public FxDecor(int x_f, int y1_f, int y2_f, int levelNum) {		
		y1_f -= 100 * 1024;
		y2_f += 100 * 1024;
		mRandom = new Random(levelNum);
		startX_f = x_f;
		startY_f = y1_f;
		// y only grows by a positive stride, so decors are stored in ascending y order, which the
		// window search in update relies on.
		for (int y_f = y1_f; y_f < y2_f;) {
			Decor d = new Decor();
			d.x_f = x_f - startX_f + (mRandom.nextInt(2048) - 1024) * 80;
			int strideY_f = (1365 + mRandom.nextInt(682)) * 60 * 2;
			y_f += strideY_f;
			d.y_f = y_f - startY_f;
			d.h_f = (70 + mRandom.nextInt(30)) * strideY_f / 50;
			d.w_f = d.h_f * (90 + mRandom.nextInt(20)) / 100;
			// About half of the candidate slots get a decor.
			if (mRandom.nextInt(10) < 5) {
				d.id = mRandom.nextInt(100);
				decors.add(d);
			}
			
		}
	}

	
	public void update(HUD.Context ui, Level lev) {
		Camera cam = lev.mEngine.mScene.mCamera;
		int cam_x_f = (int)(cam.x * 2048);
		int cam_y_f = (int)(cam.y * 2048);
		int cam_h_f = (int)(cam.h * 2048);
		
		// Scaling by 20/30 makes decor cross the view at 2/3 the speed of world objects. The
		// stride terms add the camera position back when drawing.
		int sy_f = (cam_y_f - startY_f) * scale1 / scale2;
		int cy1_f = sy_f - cam_h_f / 2;
		int cy2_f = sy_f + cam_h_f / 2;

		int sx_f = (cam_x_f - startX_f) * scale1 / scale2;
		
		int ystride = -sy_f + cam_y_f;
		int xstride = -sx_f + cam_x_f;
		int i = 0;
		// Skips decors whose y + h/2 is not above cy1. The next loop stops at the first whose y -
		// h/2 exceeds cy2, and the range from imin up to imax is drawn.
		for (i = 0; i < decors.size(); i++) {
			Decor d = decors.get(i);
			if (d.y_f + d.h_f/2 > cy1_f) break;
		}
		int imin = i;
		for (; i < decors.size(); i++) {
			Decor d = decors.get(i);
			if (d.y_f - d.h_f/2 > cy2_f) break;
		}
		int imax = i;
		
		for (i = imin; i < imax; i++) {
			Decor d = decors.get(i);
			ui.setRenderLayer(2);
			ui.setFrame(d.id % lev.sfxDecor.frames.length);
			ui.doPicture3d( (d.x_f + xstride)*(1.0f/2048.0f),
							(d.y_f + ystride)*(1.0f/2048.0f), 
							0, 
							d.w_f*(1.0f/2048.0f), d.h_f*(1.0f/2048.0f), lev.sfxDecor);
		}
	}
}
