/*
 * A Character variant that swaps in robot animations; its death scatters raindrops over the GUI,
 * and an octopus hit triggers ink.
 */
package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Robot extends Character {

	Robot(GameObject gobj, Level lev) {
		super(gobj, lev);
		jumpAnim = level.mEngine.animMgr.getAnim("robot_jump");
		slideAnim = level.mEngine.animMgr.getAnim("robot_slide");
		lslideAnim = level.mEngine.animMgr.getAnim("robot_lslide");
		rslideAnim = level.mEngine.animMgr.getAnim("robot_rslide");
		runAnim = level.mEngine.animMgr.getAnim("robot_run");
		dieAnim1 = level.mEngine.animMgr.getAnim("robot_die");
		dieAnim2 = level.mEngine.animMgr.getAnim("robot_die_hole");
		winAnim = level.mEngine.animMgr.getAnim("robot_win");
		timeToWin = 1.0f;

		startJump(1.0f);
		stop();
	}

	@Override
	protected void onDeath() {
		// Asks for 10..19 drops, but addDrop may return null, so fewer can appear.
		int numDrops = level.mEngine.mRandom.nextInt(10)+10;
		
		for( int i = 0; i < numDrops; i++ ) {
			level.game.gui.rain.addDrop();
		}
	}

	public void OnOctopus() {
		showParalax = 4;
		level.game.gui.makeInk(8);
	}
}
