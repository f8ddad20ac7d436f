/*
 * Panda variant of Character: it loads the panda animations by name, wins after 1.0 s and starts
 * with startJump then stop. On death it spawns rain drops, and sword hits set showParalax and push
 * it upward instead of killing it.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Panda extends Character {
    Panda(GameObject gobj, Level lev) {
        super(gobj, lev); 
        jumpAnim = level.mEngine.animMgr.getAnim("panda_jump");
        slideAnim = level.mEngine.animMgr.getAnim("panda_slide");
        lslideAnim = level.mEngine.animMgr.getAnim("panda_lslide");
        rslideAnim = level.mEngine.animMgr.getAnim("panda_rslide");
        runAnim = level.mEngine.animMgr.getAnim("panda_run");
        dieAnim1 = level.mEngine.animMgr.getAnim("panda_die");
        dieAnim2 = level.mEngine.animMgr.getAnim("panda_die_hole");
        winAnim = level.mEngine.animMgr.getAnim("panda_win");
        timeToWin = 1.0f;
        startJump(1.0f);
        stop();
    }

    @Override
    protected void  onDeath(){
        // nextInt(15) gives 0–14, so 20 to 34 drops.
        int numDrops = level.mEngine.mRandom.nextInt(15) + 20;
        for(int i = 0; i < numDrops; ++i)
        	level.game.gui.rain.addDrop();
    }
    
    @Override
    public boolean checkIsIgnoreDeathBySword()
    {
    	// Returning true makes the panda ignore sword deaths.
    	showParalax = 5;
    	return true;
    }
	
	@Override
    public void OnSword(GameObject gobj) {
		showParalax = 5;
		impulse_xy[1] = 70.0f;
    }
    
}
