/*
 * Static scenery: a square proxy drawn on every update on the water-surface layer, using its
 * chosen decors frame and depth.
 */
package ru.cylaren.Pingvin.wallpaper;

public class PicObj extends GameObj
{
    public PicObj(GameMgr game,int x,int y,int w)
    {
        x_f = x << 11;
        y_f = y << 11;
        w_f = h_f = (w << 11);
        proxy = game.broadPhase.createProxy(x_f,y_f,w_f,h_f,this);
    }
    
    public int frame = 0;
    
    @Override
    public void update(GameMgr game)
    {
        game.curFrame = frame;
        game.curLayer = GameMgr.LAYER_WAYER_SURFACE;
        game.doPic3d(x_f, y_f, z_f, w_f, w_f,game.decors);
    }
}
