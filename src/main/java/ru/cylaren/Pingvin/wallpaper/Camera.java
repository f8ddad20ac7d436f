/*
 * Eases the camera toward its target fields tx_f, ty_f and tz_f on each update. It then moves its
 * broad-phase proxy, which keeps a fixed 49152-unit box, to the new position.
 */
package ru.cylaren.Pingvin.wallpaper;

public class Camera extends GameObj {
    public int kx = 10;
    public int ky = 10;
    public int kz = 10;
    public int tx_f;
    public int ty_f;
    public int tz_f;

    public Camera(GameMgr game) {
        h_f = 49152;
        w_f = 49152;
        proxy = game.broadPhase.createProxy(x_f, y_f, w_f, h_f, this);
    }
    @Override
    public void update(GameMgr game) {
        // Each axis closes k percent of the gap per call. With kx=10, x_f=0 and tx_f=1000, the new
        // x_f is 100.
        x_f = ((100-kx)*x_f + kx*tx_f) / 100;
        y_f = ((100-ky)*y_f + ky*ty_f) / 100;
        z_f = ((100-kz)*z_f + kz*tz_f) / 100;
        game.broadPhase.moveProxy(proxy, x_f, y_f, w_f, h_f);
    }
}
