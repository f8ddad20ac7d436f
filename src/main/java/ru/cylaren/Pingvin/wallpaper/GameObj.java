/*
 * Base class for scene objects: a fixed-point position and size, a broad-phase proxy id, and the
 * touch, update, pairing and collision hooks that GameMgr calls. Pairing with a Pingva stores it
 * in pingva, and checkPingva then uses it.
 */
package ru.cylaren.Pingvin.wallpaper;

public class GameObj
{
    public int  x_f = 0;
    public int  y_f = 0;
    public int  z_f = 0;
    public int  w_f;
    public int  h_f;
    public int  proxy = -1;
    protected Pingva pingva = null;
    
    public boolean onUserTouch(GameMgr game)
    {
        return false;
    }
    
    public void update(GameMgr game)
    {
        
    }

    /**
     * Returns true and calls dontDie when the paired penguin is on the floor within half the
     * object's width. For w_f 4096, r_f is (4096*4096>>11)/4 = 2048, a one-unit radius.
     */
    protected boolean checkPingva()
    {        
        boolean pinDown = false;
        if (pingva != null)
        {
            if (pingva.isFloorNow)
            {
                int r_f = (w_f*w_f>>11)/4;
                {
                    int dx_f = pingva.x_f - x_f;
                    int dy_f = pingva.y_f - y_f;
                    int d_f = (dx_f*dx_f>>11)+(dy_f*dy_f>>11);
                    if (d_f < r_f)
                    {
                        pingva.dontDie();
                        pinDown = true;
                    }
                }
            }
        }
        return pinDown;
    }
    
    /**
     * Any Pingva, including a subclass, is stored, and true makes GameMgr keep a pair record.
     */
    public boolean hello(GameObj rhs)
    {
        if (Pingva.class.isAssignableFrom(rhs.getClass()))
        {
            pingva = (Pingva)rhs;
            return true;
        }
        return false;
    }
    
    public boolean goodbye(GameObj rhs)
    {
       if (Pingva.class.isAssignableFrom(rhs.getClass()))
       {
            pingva = null;
       }
        return false;
    }        

    public boolean doCollide(GameObj rhs)
    {
        return false;
    }
}
