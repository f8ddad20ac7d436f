/*
 * Animates ten fish that swim horizontally through a band around the camera and wrap to the
 * opposite edge at a fresh random height. Positions and colours are seeded on the first update,
 * not in the constructor, because the band is computed from the camera each call. Each update then
 * moves, wraps and draws every fish through game.doPic3d.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.graphics.Color;

public class FxFishes {
    public FxFishes() {
        for (int i=0; i<fishes.length; i++) {
            fishes[i] = new Fish();
        }
    }


    Fish[] fishes = new Fish[10];
    boolean firstTime = true;

    public void update(GameMgr game) {
        // The band spans a third of the camera width on each side, and from a tenth of its height
        // below to two thirds above. With w_f=49152 that is ±16384.
        int minx_f = game.camera.x_f - game.camera.w_f/3;
        int maxx_f = game.camera.x_f + game.camera.w_f/3;
        int miny_f = game.camera.y_f - game.camera.h_f/10;
        int maxy_f = game.camera.y_f + 2*game.camera.h_f/3;

        if (firstTime) {
            firstTime = false;
            for (int i = 0; i< fishes.length; i++) {
                Fish f = fishes[i];
                f.x_f = game.mRandom.nextInt(maxx_f - minx_f) + minx_f;
                f.y_f = game.mRandom.nextInt(maxy_f - miny_f) + miny_f;

                // Alpha ranges over 100–199.
                f.c = Color.argb(game.mRandom.nextInt(100) + 100,
                        game.mRandom.nextInt(200) + 100,
                        game.mRandom.nextInt(200) + 100,
                        game.mRandom.nextInt(200) + 100);
            }
        }

        // In portrait mas is 6, otherwise 3, so landscape fish are drawn twice as large.
        int mas = 6/(game.portret?1:2);
        for (int i = 0; i< fishes.length; i++) {
            Fish f = fishes[i];
            // Even-indexed fish get -1 and move toward minx_f; odd-indexed fish get +1 and move
            // toward maxx_f. Speeds run from 10 for fish 0 to 55 for fish 9.
            int fromLeft = (i % 2) * 2 - 1;
            int speed = (i+2) * 5;
            boolean canCreate= true;

            f.x_f += speed*fromLeft;

            if (f.x_f > maxx_f && canCreate) {
                f.x_f = minx_f;
                f.y_f = game.mRandom.nextInt(maxy_f - miny_f) + miny_f;
            }
            if (f.x_f < minx_f && canCreate) {
                f.x_f = maxx_f;
                f.y_f = game.mRandom.nextInt(maxy_f - miny_f) + miny_f;
            }

            // Addition binds before the shift, so this is ((i+5)<<11)/mas. Fish 0 in portrait gets
            // 10240/6 = 1706. The unscaled value is also passed as depth.
            int w_f = (i+5 << 11) / mas;
            int h_f = w_f/2;

            game.curColor = f.c;
            game.curLayer = 2;
            // The animation frame advances once per 300 units of horizontal travel.
            game.curFrame = Math.abs(f.x_f / 300)%game.ocean_fx_fish.frames.length;

            game.doPic3d(f.x_f, f.y_f, (i+5 << 11), w_f, h_f, fromLeft>0?game.ocean_fx_fish_r:game.ocean_fx_fish);
        }

    }
    class Fish {
        public int x_f;
        public int y_f;
        public int c;
    }
}
