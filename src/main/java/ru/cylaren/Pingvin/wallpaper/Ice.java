/*
 * Ice floe that bobs down once when the penguin stands on it or it is touched, and draws a depth
 * shadow, a fading ripple and the floe on every update.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.graphics.Color;

public class Ice extends GameObj
{
    public Ice(GameMgr game,int x,int y,int size)
    {
        x_f = x << 11;
        y_f = y << 11;
        w_f = h_f = (size << 11);
        proxy = game.broadPhase.createProxy(x_f,y_f,w_f,h_f,this);
    }
    
    /**
     * Takes values already in fixed point; the boolean only selects this overload.
     */
    public Ice(GameMgr game,int x,int y,int size,boolean b)
    {
        x_f = x;
        y_f = y;
        h_f = size;
        w_f = size;
        proxy = game.broadPhase.createProxy(x_f,y_f,w_f,h_f,this);
    }
    
    static final int pi_f = 6433;
    // Parabolic sine approximation in 11-bit fixed point
    int sin(int x_f)
    {
        // At x_f 3216, half of pi_f, the terms are 4095 and 2047, giving 2048, which is 1.0.
        return ((x_f<<11)*4/pi_f) - (((x_f*4*Math.abs(x_f))/pi_f<<11)/pi_f);
    }
    
    /**
     * The bob runs while (time<<11)/9 < pi_f, which is time 0 to 28, then time stays at 29.
     * Starting at 0 makes every floe bob once.
     */
    int time = 0;
    int ca = 0;
    
    /**
     * A touch restarts the bob only after the last one has finished.
     */
    @Override
    public boolean onUserTouch(GameMgr game)
    {
        boolean res = false;
        int t_f = (time<<11)/9;
        if (t_f >= pi_f)
        {
            time = 0;
            res = true;
        }
        return res;
    }
    
    @Override
    public void update(GameMgr game)
    {
        boolean pinDown = checkPingva();
        if (pinDown)
        {   
            time = 0;
        }
        
        int ycur_f = y_f;
        int cw_f = w_f,ta = 255;
        
        // During the bob the floe dips by up to sin/7 (about 292), and the ripple widens by 60 per
        // update while its target alpha drops by 12.
        int t_f = (time<<11)/9;
        if (t_f < pi_f)
        {
            ycur_f-=sin(t_f)/7;
            cw_f = w_f+time*60;
            ta = 255-time*12;
            time++;
            if (t_f > pi_f)
            {
                time = 0;
            }
        }
        // Eases the ripple alpha 5% per update toward ta.
        ca = (ca*95+ta*5)/100;
                                
        
        game.curLayer = GameMgr.LAYER_WAYER_SURFACE;
        game.doPic3d(x_f,ycur_f-h_f*3/9,0,w_f*9/10,h_f*5/7,game.sfx_ice_depth);
        game.curLayer = GameMgr.LAYER_WAYER_SURFACE;
        game.curColor = Color.argb(ca,ca,ca,ca);
        game.doPic3d(x_f,ycur_f-h_f/30,0,cw_f*50/47,cw_f*50/49,game.sfx_ice);
        game.curFrame = 0;
        game.curLayer = GameMgr.LAYER_PLATFORM;
        game.doPic3d(x_f,ycur_f,0,w_f,w_f,game.ice);

    }
    
}
