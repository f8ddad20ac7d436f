/*
 * Draws sixteen snowflakes that approach the camera in depth. z_f counts down from 2048 by a
 * per-flake speed. When z_f is below that speed, the flake respawns at a random spot in a box
 * around the camera with z_f reset to 2048. Each flake wobbles diagonally by a sine of its depth
 * and fades as it nears.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.graphics.Color;

public class FxSnow {

    public FxSnow() {
        for (int i=0; i<particles.length; i++) {
            particles[i] = new Particle();
        }
    }


    Particle[] particles = new Particle[16];
    boolean firstTime = true;
    /**
     * Pi with 11 fractional bits: 6433/2048 ≈ 3.141.
     */
    int pi_f = 6433;

    // fixed-point sine approximation
    int sin(int x_f) {
        // Computes 4x/π − 4x|x|/π² with 2048 standing for 1. With x=3216 (π/2) this gives 4095 −
        // 2047 = 2048.
        return (x_f << 11)*4/pi_f -
                (x_f*4 * Math.abs(x_f) / pi_f << 11)/pi_f;
    }

    class Particle {
        public int x_f;
        public int y_f;
        public int z_f;
    }

    public void update(GameMgr game) {
        int minx_f = game.camera.x_f - game.camera.w_f/6;
        int maxx_f = game.camera.x_f + game.camera.w_f/6;
        int miny_f = game.camera.y_f - game.camera.h_f/8;
        int maxy_f = game.camera.y_f + game.camera.h_f/2;
        int maxz_f = 2048;

        if (firstTime) {
            firstTime = false;
            for (int i=0; i<particles.length; i++) {
                Particle p = particles[i];
                p.x_f = game.mRandom.nextInt(maxx_f - minx_f) + minx_f;
                p.y_f = game.mRandom.nextInt(maxy_f - miny_f) + miny_f;
                p.z_f = game.mRandom.nextInt(maxz_f);
            }
        }

        int mas = 12/(game.portret?1:2);
        for (int i=0; i<particles.length; i++) {
            Particle p = particles[i];
            // Speeds run from 7 (i%5=0) to 13 (i%5=4).
            int speed = ((i%5+5) * 3)/2;
            if (p.z_f < speed) {
                boolean canCreate = true;

                if (canCreate) {
                    p.x_f = game.mRandom.nextInt(maxx_f - minx_f) + minx_f;
                    p.y_f = game.mRandom.nextInt(maxy_f - miny_f) + miny_f;

                    p.z_f = maxz_f;
                } else
                    continue;

            } else {
                p.z_f -= speed;
            }


            // mas is 12 in portrait, so the smallest flake gets 2048/12 = 170.
            int w_f = (i%5+1 << 11) / mas;
            int h_f= w_f;

            // Maps z_f 0–2048 to angles −10240 to 10240. For z_f=2048 the wrap below turns 10240
            // into −2626.
            int a_f = (((p.z_f << 11)/maxz_f) - 1024)*10;
            // The parabola matches sine only within ±pi, so the angle is brought into that range.
            if (a_f > pi_f) a_f -= 2*pi_f; else if (a_f < -pi_f) a_f += 2*pi_f;

            int sin_f = sin(a_f);

            // d and d2 give each run of four consecutive flakes a different diagonal direction.
            // The offset reaches at most ±409.
            int d = (i%2)*2 - 1;
            int d2 = ((i/2)%2)*2 - 1;

            int x_f = p.x_f + (d*sin_f)/5;
            int y_f = p.y_f + (d2*sin_f)/5;

            // c is 0–250 and feeds alpha and all three channels, so near flakes are faint.
            int c = p.z_f*250/maxz_f;
            game.curColor = Color.argb(c, c, c, c);
            game.curLayer = 15;
            game.curFrame = i%game.snow_fx.frames.length;

            game.doPic3d(x_f, y_f, p.z_f*-2, w_f, h_f, game.snow_fx);
        }

    }
}
