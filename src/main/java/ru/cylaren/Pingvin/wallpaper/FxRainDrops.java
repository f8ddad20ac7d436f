/*
 * Simulates drops on a surface in ten side-by-side columns (zones), drawing from a fixed pool of
 * 256 Drop objects. addDrop takes a pooled drop and inserts it at a random index in a zone's list,
 * which is kept ordered with y_f falling as the index rises. update walks each list from its end:
 * it merges, shrinks, slides and draws drops, and pushes removed ones back onto the pool. Only
 * drops larger than SMID_f slide and absorb neighbours; smaller ones just shrink away.
 */
package ru.cylaren.Pingvin.wallpaper;

import java.util.ArrayList;
import java.util.Random;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.HUD;

public class FxRainDrops {
    /**
     * Each _f constant is its plain twin times 256, for example 5×256 = 1280 and 85×256 = 21760.
     */
    static final int DENSITY = 5;

    static final int DENSITY_f = 1280;
    static final int ABSORP_DIST = 2;
    static final int ABSORP_DIST_f = 512;
    static final int POOL_SIZE = 256;

    Random mRandom = new Random();
    Drop[] pool = new Drop[POOL_SIZE];
    /**
     * Slots below poolFreeIndex are handed out and set to null. Slots from it upward hold free
     * drops, so a return decrements it and stores the drop there.
     */
    int poolFreeIndex = 0;

    static final int NUM_ZONES = 10;
    static final float DDX = 0.01f;
    static final float DX = 0.1f;
    static final float DY = 0.01f;
    /**
     * Scales y_f to the drawing range: YMAX_f 25600 maps to about 1.004.
     */
    static final float DY_if = 3.9215687e-05f;
    static final int XMAX = 10;
    static final int XMIN = 0;

    static final int YMAX = 100;
    static final int YMIN = 0;
    static final int YMAX_f = 25600;
    static final int YMIN_f = 0;

    static final int SMIN = 0;
    static final int SMIN_f = 0;
    static final int SMID = 85;
    static final int SMID_f = 21760;
    static final int SMAX = 100;
    static final int SMAX_f = 25600;

    Zone[] zones = new Zone[NUM_ZONES];

    FxRainDrops() {
        // Resetting the static counter gives this instance's 256 drops ids 0–255. The ids pick
        // each drop's animation frame and its acceleration.
        Drop.sid = 0;

        for (int i = 0; i< pool.length; i++) {
            pool[i] = new Drop();
        }
        for (int i = 0; i< zones.length; i++) {
            zones[i] = new Zone();
        }
    }

    public static class Drop {
        public static int sid = 0;
        public int id;
        public int x;
        public int y_f;
        public int vy;
        public int s_f;


        public Drop() {
            id = sid++;
        }
    }

    static class Zone {
        public ArrayList<Drop> drops = new ArrayList<Drop>();
    }

    /**
     * Returns null when the pool is empty, or when the chosen slot between neighbours is too
     * narrow.
     */
    public Drop addDrop() {
        if (poolFreeIndex >= pool.length)
            return null;

        Drop newD = pool[poolFreeIndex];
        pool[poolFreeIndex] = null;
        poolFreeIndex++;

        int nzone = mRandom.nextInt(zones.length);

        ArrayList<Drop> drops = zones[nzone].drops;
        // pos may equal size, which appends after the last drop.
        int pos = mRandom.nextInt(drops.size() + 1);

        drops.add(pos, newD);

        int ymax_f = YMAX_f;
        if (pos > 0) {
            Drop upD = drops.get(pos - 1);
            ymax_f = upD.y_f;
        }
        int ymin_f = YMIN_f;
        if (pos < drops.size() - 1) {
            Drop downD = drops.get(pos + 1);
            ymin_f = downD.y_f;
        }
        int dy_f = ymax_f - ymin_f;
        // The new y_f lies in (ymin_f, ymax_f]. With no neighbours that is 1–25600.
        newD.y_f = dy_f > 0 ? mRandom.nextInt(dy_f) + ymin_f + 1 : ymin_f + 1;

        // A drop landing on ymax_f, or a gap under 1280, is unlinked and pushed back onto the
        // pool, so no drop is ever placed in a gap narrower than DENSITY_f.
        if (newD.y_f >= ymax_f || dy_f < DENSITY_f) {
            drops.remove(pos);
            poolFreeIndex--;
            pool[poolFreeIndex] = newD;
            newD = null;
        } else {
            newD.vy = 0;
            newD.x = mRandom.nextInt(XMAX)+XMIN;
            newD.s_f = mRandom.nextInt(SMAX_f)+SMIN_f;
        }

        return newD;
    }

    public void update(HUD.Context ui, AnimationMgr.Anim anim, int layer, boolean portret) {
        for (int z = 0; z < zones.length; z++) {
            ArrayList<Drop> drops = zones[z].drops;

            Drop curD,upD, downD;
            // Walking from the end means a removal only shifts indices that were already visited.
            for (int i = drops.size() - 1; i >= 0; i--) {
                curD = drops.get(i);

                if (i > 0) {
                    upD = drops.get(i - 1);

                    // upD sits at higher y_f. If it is large and within 512 units, it swallows
                    // curD and gains an eighth of curD's size, capped at 25600.
                    if(upD.s_f > SMID_f && (upD.y_f - curD.y_f < ABSORP_DIST_f)) {
                        upD.s_f += curD.s_f / 8;
                        if(upD.s_f> SMAX_f) upD.s_f= SMAX_f;

                        drops.remove(i);
                        poolFreeIndex--;
                        pool[poolFreeIndex] = curD;
                        continue;
                    }
                }

                // Small drops lose 60 per update and are recycled once at or below 255.
                if (curD.s_f <= SMID_f) {
                    curD.s_f -= 60;
                    if(curD.s_f <= 255) {
                        drops.remove(i);
                        poolFreeIndex--;
                        pool[poolFreeIndex] = curD;
                        continue;
                    }
                } else {
                    curD.s_f -= 25;
                    // vy grows more negative by 1–3 per update depending on id, so y_f falls
                    // faster and faster.
                    curD.vy -= (curD.id % 3)+1;
                    curD.y_f += curD.vy/2;

                    if (curD.y_f < 0) {
                        drops.remove(i);
                        poolFreeIndex--;
                        pool[poolFreeIndex] = curD;
                        continue;
                    }

                    // downD was processed earlier in this pass. Clamping to it keeps the list
                    // sorted, so a drop never passes the one below it.
                    if (i < drops.size() - 1) {
                        downD = drops.get(i + 1);
                        if (curD.y_f < downD.y_f) {
                            curD.y_f = downD.y_f;
                        }
                    }
                }

                ui.setRenderLayer(layer);
                ui.setFrame(curD.id % anim.frames.length);


                float w = 2.1e-6f * curD.s_f;
                // vy is negative, so faster drops are drawn taller. Height doubles outside
                // portrait.
                float h = (0.65f*w - 7.5e-6f *curD.vy) * (portret?1:2);
                // Zones are 0.1 apart, and x adds up to 0.09 within a zone.
                float x = DX * z + DDX * curD.x;
                float y = DY_if * curD.y_f ;

                ui.doPicture(x, y, w, h, anim);
            }
        }
    }

}
