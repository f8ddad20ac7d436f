package ru.cylaren.Pingvin;

import ru.cylaren.GameEngine.GameObject;

public class Octopus extends AnimPlatform {
    Level level;

    Octopus(Level lev, GameObject gobj) {
        super(lev, gobj, lev.octopus, 0.5f, 0);
        // The last frame is left out of the animation. With OctopusBlocked enabled, that frame is shown as
        // a still image from the start.
        --numFrames;
        level = lev;
        if(level.itemSystem.isEnable(ShopItems.OctopusBlocked)) {
        	gobj.mSceneObj.frame = numFrames;
        }
    }

    private boolean firstTime = true;
    
    @Override
    boolean OnLand(GameObject gobj) {
        boolean land = false;
        // With OctopusBlocked enabled, firstTime stays true, so every landing bounces and the octopus
        // never vanishes. Without it, only the first landing counts.
        if (firstTime) {
            Character pingva = gobj.getComponent(Character.class);
            if(!level.itemSystem.isEnable(ShopItems.OctopusBlocked)) {    
	            firstTime = false;
	            pingva.OnOctopus();
	            startAnim();
	            level.mEngine.soundSys.volume = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
	            level.mEngine.soundSys.rate = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
	            level.mEngine.soundSys.play(level.octo_snd);
            }else{
            	level.mEngine.soundSys.volume = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
            	level.mEngine.soundSys.rate = 0.8f + level.mEngine.mRandom.nextFloat() * 0.3f;
            	level.mEngine.soundSys.play(level.ice_jump_snd);
            }
            level.achSystem.addAch(Achievements.Blind);
            level.achSystem.addEvent(Achievements.Ev_LandOcto);
            pingva.startJump(jumpFactor);
            land = true;
        }
        return land;
    }


    @Override
    public void update(float dt, GameObject gobj) {

        super.update(dt, gobj);
        // Once the one-shot animation ends, the octopus shrinks to zero size and moves to
        // collision layer 2048.
        if (!firstTime && curTime >= totalTime) {
            gobj.mSceneObj.w = 0;
            gobj.mSceneObj.h = 0;
            level.mEngine.mScene.mPhysics.setCollisionLayer(gobj.mSceneObj.physIndex, 2048);
        }
    }


}
