/*
 * Animates a sea wave by cycling its scene object through four wave animations, moving one step
 * every 0.1 s of accumulated update time.
 */
package ru.cylaren.Pingvin;

import com.solsavex.penguinjump.R;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.GameObject;

public class SeaWaveComponent extends GameActor {
	AnimationMgr.Anim[] anims = new AnimationMgr.Anim[4];
	
	Level level;
	public SeaWaveComponent(Level lev, GameObject obj){
		level = lev;
		curFrame = level.mEngine.mRandom.nextInt(4);
		anims[0] = level.mEngine.animMgr.getAnim(R.xml.wave1);
		anims[1] = level.mEngine.animMgr.getAnim(R.xml.wave2);
		anims[2] = level.mEngine.animMgr.getAnim(R.xml.wave3);
		anims[3] = level.mEngine.animMgr.getAnim(R.xml.wave4);
		level.mEngine.animMgr.setAnim(obj.mSceneObj, anims[curFrame]);
		
	}

	float curTime = 0;
	/**
	 * Field initialisers run before the constructor body, so the random starting frame chosen
	 * there is kept.
	 */
	int curFrame = 0;

	@Override
	public void update(float dt, GameObject obj) {
			curTime+=dt;
			if( curTime > 0.1f ) {
				// Subtracting keeps the leftover time; even a long dt advances only one frame.
				curTime-=0.1f;
				curFrame = (curFrame+1)%4;
				level.mEngine.animMgr.setAnim(obj.mSceneObj, anims[curFrame]);				
			}
		}

}
