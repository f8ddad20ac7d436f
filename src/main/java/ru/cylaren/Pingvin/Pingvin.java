package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Pingvin extends Character {

    /**
     * Penguin variant of Character: it fills the jump, slide, run, death and win animations with
     * the "pingvin_" set and wins after 1.5 s. startJump(1.0f) is then followed by stop().
     */
    Pingvin(GameObject gobj, Level lev) {
        super(gobj, lev); 
        jumpAnim = level.mEngine.animMgr.getAnim("pingvin_jump");
        slideAnim = level.mEngine.animMgr.getAnim("pingvin_slide");
        lslideAnim = level.mEngine.animMgr.getAnim("pingvin_lslide");
        rslideAnim = level.mEngine.animMgr.getAnim("pingvin_rslide");
        runAnim = level.mEngine.animMgr.getAnim("pingvin_run");
        dieAnim1 = level.mEngine.animMgr.getAnim("pingvin_die");
        dieAnim2 = level.mEngine.animMgr.getAnim("pingvin_die_hole");
        winAnim = level.mEngine.animMgr.getAnim("pingvin_win");
        timeToWin = 1.5f;
        startJump(1.0f);
        stop();
    }
    
}
