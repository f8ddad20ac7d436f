/*
 * Octopus that stays still until it is touched or stood on, then plays its animation once while
 * bobbing, and starts one ink puff partway through.
 */
package ru.cylaren.Pingvin.wallpaper;

import ru.cylaren.GameEngine.Common;

public class Octopus extends GameObj
{
    public Octopus(GameMgr game,int x,int y)
    {
        x_f = x << 11;
        y_f = y << 11;
        h_f = 4*1024;
        w_f = 4*1024;
        proxy = game.broadPhase.createProxy(x_f,y_f,w_f,h_f,this);
        
    }
    
    /**
     * Starts well past the end of the animation, so it is idle at first.
     */
    int time = 100000;
    boolean inkShoot = false;
    
    public boolean onUserTouch(GameMgr game)
    {
        boolean res = false;
        int t_f = (time<<11)/9;
        if (t_f >= Common.pi_f)
        {
            time = 0;
            inkShoot = false;
            res = true;
        }
        return res;
    }
    
    @Override
    public void update(GameMgr game)
    {
        boolean pinDown = checkPingva();
        
        int oldY_f = y_f;
        if (pinDown)
        {   
            time = 0;
            inkShoot = false;
        }
        
        int ycur_f = y_f;
        int t_f = (time<<11)/9;
        int frame = 0;
        // Each frame lasts 4 updates. Past the last frame it shows frame 0, and on reaching frame
        // 4 inkShoot lets makeInk run only once per play.
        if (t_f < Common.pi_f)
        {
            frame = time/4;
            if (frame >= game.octopus.frames.length)
            {
                frame = 0;
            }
            else if (frame >= 4 && (!inkShoot))
            {
                inkShoot = true;
                game.makeInk();
            }
            ycur_f-=Common.sin(t_f)/7;
            time++;
        }
                                
        game.curLayer = GameMgr.LAYER_PLATFORM;
        game.curFrame = frame;
        game.doPic3d(x_f,ycur_f,0,w_f,h_f,game.octopus);

    }
}
