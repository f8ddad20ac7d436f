/*
 * Draws a looping whale animation. A half-sine bob starts when checkPingva reports a landing or
 * when a touch comes after the previous bob has ended. Each start also plays a splash effect and
 * adds drops.
 */
package ru.cylaren.Pingvin.wallpaper;

import ru.cylaren.GameEngine.Common;

public class Whale extends GameObj {

	int frame_f = 0;


	public Whale(GameMgr game, int x, int y) {
		super();
		x_f = x<<11;
		y_f = y<<11;
		h_f = 10<<11;
		w_f = 10<<11;	
		proxy = game.broadPhase.createProxy(x_f, y_f, w_f, h_f, this);

	}
	
	@Override
	public boolean onUserTouch(GameMgr game) {
		// time*2048/10 measures progress against pi_f. A touch restarts the bob and splash only
		// once that progress reaches pi_f, and only then returns true.
		int t_f = (time<<11)/10;
		if(t_f>=Common.pi_f) {
			time = 0;					
			frame_sfx = 0;
			return true;
		}
		return false;
	}

	int frame_sfx = -1;
	int time = 0;
	@Override
	public void update(GameMgr game) {
		
		boolean pinDown = checkPingva();
		if(pinDown) {
			frame_sfx = 0;
			time = 0;
		}
				

		int ycur_f = y_f;
		
		int t_f = (time<<11)/10;
		if(t_f<Common.pi_f) {
			ycur_f -= Common.sin(t_f)/2;
			time++;
			if(t_f>Common.pi_f)
				time = 0;
		}
		

	    frame_f+= 600;
	    // Advances 600/2048 of a frame per update and wraps at the frame count.
	    frame_f %= (game.whale.frames.length<<11);
	    game.curFrame = frame_f>>11;
	    game.curLayer = 8;
	    game.doPic3d(x_f, ycur_f, 0, w_f, h_f, game.whale);

	    
	    if(frame_sfx>=0) {
	    	frame_sfx++;
	    	// Each effect frame lasts three updates, and each of those updates adds 15 drops.
	    	// After the last frame, frame_sfx returns to -1.
	    	int f = frame_sfx/3;
	    	if (f<game.whale_fx.frames.length) {
	    		int num = 15;
	    		for(int i=0;i<num;i++) {
	    			game.fxDrops.addDrop();
	    		}
	    		int s_f =(w_f*6)/10;
	    		game.curFrame = f % game.whale_fx.frames.length;
	    		game.curLayer = 13;
	    		game.doPic3d(x_f-(w_f*2/13), y_f+h_f/24, 0, s_f, s_f, game.whale_fx);
	    	}
	    	else
	    		frame_sfx = -1;
	    }

	}


}
