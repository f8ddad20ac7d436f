/*
 * Runs the live-wallpaper scene: it fetches the animations and builds one level, then on each
 * update it places the camera, draws the sky and waves, updates the objects the camera overlaps,
 * and draws snow, rain and ink on top. The broad phase reports overlaps through pairAdded and
 * pairRemoved. Overlaps with the camera fill curObjs, and overlaps between two objects become
 * pooled GamePair records that doPairs walks on every update. Positions and sizes are fixed point
 * with 11 fractional bits, so 2048 is one unit. loadRes must run before update, because update
 * draws with the animations loadRes fetches.
 */
package ru.cylaren.Pingvin.wallpaper;

import android.graphics.Color;
import android.os.Environment;
import android.util.Xml;

import com.solsavex.penguinjump.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.cylaren.GameEngine.AnimationMgr.Anim;
import ru.cylaren.GameEngine.BroadPhase;
import ru.cylaren.GameEngine.Common;
import ru.cylaren.GameEngine.DebugLog;
import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.HUD;

public class GameMgr implements BroadPhase.PairCallback
{
    /**
     * Layer numbers passed to the UI's setRenderLayer; an object picks one through curLayer just
     * before it draws.
     */
    public static final int
        LAYER_FINAL_RT = 10000,
        LAYER_WATER_RT = 6,
        LAYER_WATER = 1,
        LAYER_WATER_SFX = 2,
        LAYER_WAVES = 3,
        LAYER_WAYER_SURFACE = 4,
        LAYER_WAYER_SURFACE2 = 5,
        LAYER_BIGPLATFORM = 7,
        LAYER_HOLE = 8,
        LAYER_PLATFORM = 9,
        LAYER_TURTLE = 10,
        LAYER_ANIMAL = 11,
        LAYER_BONUS = 12,
        LAYER_SWORD = 13,
        LAYER_PLAYER = 14,
        LAYER_GUI_BK = 15,
        LAYER_GUI_MID = 16,
        LAYER_GUI = 17;    
    Anim skycolor;
    Anim pingvin_jump;
    Anim ice;
    Anim sfx_ice,sfx_ice_depth;
    Anim ocean_fx_fish,ocean_fx_fish_r;    
    /**
     * The four wave frames that doWater cycles through.
     */
    Anim water[] = new Anim[4];
    Anim snow_fx;
    Anim rain_fx;    
    Anim decors;
    Anim RT; 
    Anim whale,whale_fx;    
    Anim octopus,octopus_fx;    
    PingvaService.MyEngine myEngine;
    GameEngine mEngine;
    public Camera camera;
    Pingva pingva;
    public boolean portret; 
    public Random mRandom = new Random();
    FxSnow fxSnow = new FxSnow();
    FxFishes fxFishes = new FxFishes();
    FxRainDrops fxDrops = new FxRainDrops();
    /**
     * Sets the wave speed: doWater shows frame water_time*ftime/90, so a value of 45 moves on one
     * frame every two updates.
     */
    public int ftime = 45;
    /**
     * Cleared on the first call, so loadRes does its work only once.
     */
    boolean needLoadRes = true;
    /**
     * Level start in whole units, set by the Start tag and used as the camera's base target.
     */
    int startX = 0;
    int startY = 0;
    /**
     * Objects whose proxies overlap the camera, kept by the pair callbacks; only these are updated
     * and drawn.
     */
    public ArrayList<GameObj>   curObjs = new ArrayList<GameObj>();
    ArrayList<GamePair>         curPairs = new ArrayList<GamePair>();
    /**
     * Stack of reusable GamePair records: slots below poolFreeIndex are handed out and set to
     * null, and slots from poolFreeIndex up hold returned or not-yet-created pairs. With 1024
     * slots, at most 1024 object pairs may be live at once.
     */
    GamePair pairsPool[] = new GamePair[1024];
    int poolFreeIndex = 0;
    public float inputAccelX = 0.0f;
    public float inputAccelY = 0.0f;
    public float inputAccelZ = 0.0f;    
    /**
     * Pending draw state read by the next doPic or doPic3d, which then resets it to opaque white,
     * frame 0 and layer 0.
     */
    int curColor = 0xFFFFFFFF;
    int curFrame = 0;
    int curLayer = 0;    
    int water_time = 0;
    int waterColor_time = 0;
    BroadPhase broadPhase;
    /**
     * Number of updates one sky crossfade lasts.
     */
    static final int WaterColorTime = 3500;
    HUD.Context ui;
    /**
     * Receives broad-phase query hits, so one touch reaches at most 16 objects.
     */
    Object queryRes[] = new Object[16];
    public GameMgr(PingvaService.MyEngine myEngine,GameEngine engine)
    {
        this.myEngine = myEngine;
        mEngine = engine;
        broadPhase = new BroadPhase(this);
        camera = new Camera(this);
        mEngine.mScene.mCamera.vCamWidth = 5.0f;
    }

    public void loadRes()
    {        
        if (!needLoadRes) return;        
        needLoadRes = false;
        skycolor = mEngine.animMgr.getAnim("skycolor");
        pingvin_jump = mEngine.animMgr.getAnim("pingvin_jump");
        ice = mEngine.animMgr.getAnim("ice");
        sfx_ice = mEngine.animMgr.getAnim("sfx_ice");
        sfx_ice_depth = mEngine.animMgr.getAnim("sfx_ice_depth");
        ocean_fx_fish = mEngine.animMgr.getAnim("ocean_fx_fish");
        ocean_fx_fish_r = mEngine.animMgr.getAnim("ocean_fx_fish_r");
        snow_fx = mEngine.animMgr.getAnim("snow");
        rain_fx = mEngine.animMgr.getAnim("rain");
        water[0] = mEngine.animMgr.getAnim(R.xml.wave1);
        water[1] = mEngine.animMgr.getAnim(R.xml.wave2);
        water[2] = mEngine.animMgr.getAnim(R.xml.wave3);
        water[3] = mEngine.animMgr.getAnim(R.xml.wave4);
        whale = mEngine.animMgr.getAnim("whale");
        whale_fx = mEngine.animMgr.getAnim("whale_spray");
        octopus = mEngine.animMgr.getAnim("octopus");
        octopus_fx = mEngine.animMgr.getAnim("ink");
        decors = mEngine.animMgr.getAnim("decors");
        RT = mEngine.animMgr.getAnim(R.xml.wave0);
        // Random scenery is placed first, then level 0. A parse failure is only logged, and any
        // objects created before it stay.
        makeDecors();
        try { loadLevel(0); } catch (Exception ex) { DebugLog.e("GameMgr", "loadLevel", ex); }
    }
    
    /**
     * Scatters random scenery: 20 PicObj pictures at whole-unit x from -8 to 41 and y from -2 to
     * 17, each 21 to 26 units wide, plus 15 small Ice floes, 4 octopuses and 1 whale. Each
     * constructor registers its own proxy, so nothing is stored here.
     */
    private void makeDecors()
    {
        
        for (int i = 0; i < 20; ++i)
        {
            int x = mEngine.mRandom.nextInt(50) - 8;
            int y = mEngine.mRandom.nextInt(20) - 2;
            PicObj po = new PicObj(this, x, y, 21 + 
                    mEngine.mRandom.nextInt(6));
            // nextInt(1) always returns 0, so every picture sits at depth 30 units.
            po.z_f = ((30 + mEngine.mRandom.nextInt(1)) << 11);
            po.frame = mEngine.mRandom.nextInt(decors.frames.length);
        }
        for (int i = 0; i < 15; ++i)
        {
            // These values are already fixed point and go to the raw Ice constructor: x from -1 to
            // 29 units, y from -1 to 19, and size from 1365 to 2729 (about 0.67 to 1.33 units).
            int x = mEngine.mRandom.nextInt(30 * 2048) - 2048;
            int y = mEngine.mRandom.nextInt(20 * 2048) - 2048;
            new Ice(this, x, y, mEngine.mRandom.nextInt(2048)*2/3+2048*2/3, true);
        }
        for (int i = 0; i < 4; ++i)
        {
            int x = mEngine.mRandom.nextInt(30);
            int y = mEngine.mRandom.nextInt(15);            
            new Octopus(this, x, y);
        }
        for (int i = 0; i < 1; ++i)
        {
            int x = mEngine.mRandom.nextInt(20);
            int y = mEngine.mRandom.nextInt(10);            
            new Whale(this, x, y);
        }
    }    
    /**
     * A missing or non-numeric value throws, which ends loadLevel.
     */
    int getAttributeIntValue(XmlPullParser parser, int i)
    {
        String sval = parser.getAttributeValue(i);
        return Integer.valueOf(sval.trim());
    }
    
    /**
     * Returns defValue on any failure, for example for "abc".
     */
    int getAttributeIntValue(XmlPullParser parser, int i, int defValue)
    {
        try
        {
            String sval = parser.getAttributeValue(i);
            defValue = Integer.valueOf(sval.trim());
        }
        catch(Exception ex)
        {
        }
        return defValue;
    }
    
    /**
     * Builds the objects of the levelNum-th level element, counting from 0 in document order. A
     * pingvin_levels_bonus.xml file on external storage takes precedence over the bundled
     * levels_bonus resource. Inside the chosen level, every start tag must carry x and y as its
     * first two integer attributes, and y is negated. Tags with no matching branch create nothing.
     * If the index is never reached, the parser runs to the end of the document and creates
     * nothing.
     */
    void loadLevel(int levelNum) throws XmlPullParserException, IOException
    {
        XmlPullParser parser;
        FileInputStream instream = null;
        try
        {
            try
            {
                File file = new File(Environment.getExternalStorageDirectory()+"/pingvin_levels_bonus.xml");
                instream = new FileInputStream(file);
                parser = Xml.newPullParser();
                parser.setInput(instream, null);
            }
            catch(IOException ex)
            {
                // Any IOException, including a missing file, switches to the bundled resource;
                // instream then stays null and finally closes nothing.
                parser = mEngine.mResources.getXml(R.xml.levels_bonus);
            }

            // Steps past the document start before the loop reads events.
            parser.next();
        
            boolean createMode = false;
            int eventType = parser.getEventType();
            int ln = 0;
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
              String name = null;
              switch (eventType)
              {
                case XmlPullParser.START_TAG:
                  name = parser.getName();
                    if (createMode)
                    {
                        // Both coordinates are read for every tag inside the level, even tags
                        // whose branch below is empty.
                        int x = getAttributeIntValue(parser, 0);
                        int y = -getAttributeIntValue(parser, 1);
                        if (name.equals("Ice"))
                        {
                            new Ice(this, x, y, 4);
                        }
                        else if (name.equals("IceMove"))
                        {
                            // IceMove and IceBroken build the same 4-unit Ice as the Ice tag.
                            new Ice(this, x, y, 4);
                        }
                        else if (name.equals("IceBroken"))
                        {
                            new Ice(this, x, y, 4);
                        }
                        else if (name.equals("Bonus"))
                        {
                        }
                        else if (name.equals("Platform"))
                        {
                        }
                        else if (name.equals("Hole"))
                        {
                        }
                        else if (name.equals("Star"))
                        {
                        }
                        else if (name.equals("Shark"))
                        {
                        }                
                        else if (name.equals("Sword"))
                        {
                        }                
                        else if (name.equals("Seal"))
                        {
                        }
                        else if (name.equals("Camera"))
                        {
                        }
                        else if (name.equals("Octo"))
                        {
                            new Octopus(this, x, y);                        
                        }                
                        else if (name.equals("Turtle") || name.equals("buoy"))
                        {
                        }
                        else if (name.equals("Whale"))
                        {
                            new Whale(this, x, y);
                        }                
                        else if (name.equals("springboard"))
                        {
                        }                
                        else if (name.equals("Hill"))
                        {
                        }                
                        else if (name.equals("Start"))
                        {                
                            // Stores the position used as the camera target and creates the
                            // penguin; a second Start would replace pingva.
                            startX = x;
                            startY = y;
                            pingva = new Pingva(this, x, y);
                        }                                
                        else if (name.equals("Finish"))
                        {                
                        }
                        else if (name.equals("Collect"))
                        {
                        }
                    }
                    else if (name.equals("level"))
                      {
                        // Only the level whose index equals levelNum turns createMode on; the
                        // levels before it are just counted.
                        if (ln == levelNum)
                            createMode = true;
                        ln++;
                    }
                  break;
                case XmlPullParser.END_TAG:
                  // Returning here skips every later level, and finally still closes the file.
                  if (createMode && parser.getName().equals("level"))
                        return;
                  break;
              }
              eventType = parser.next();
            }
        }
        finally
        {
            // The level file is closed however the parse ends.
            if (instream != null)
                instream.close();
        }
    }    
    /**
     * Called when two proxies start to overlap. The result is kept as the pair's user data and
     * comes back in pairRemoved: a GamePair when one object wanted the other, null otherwise.
     */
    public Object pairAdded(Object proxy1, Object proxy2)
    {
        Object res;        
        // Only the first proxy is compared with the camera; a camera overlap just makes the other
        // object visible.
        if (proxy1 == camera)
        {
            GameObj rhs = (GameObj)proxy2;
            curObjs.add(rhs);
            res = null;
        }
        else
        {
            res = doPairAdded((GameObj)proxy1,(GameObj)proxy2);
        }
        return res;
    }
    
    /**
     * Mirrors pairAdded: a camera pair removes the object from curObjs, and any other pair goes to
     * doPairRemoved.
     */
    public void pairRemoved(Object proxy1, Object proxy2, Object pairUserData)
    {
        if (proxy1 == camera)
        {
            GameObj rhs = (GameObj)proxy2;
            curObjs.remove(rhs);
        }
        else
        {
            doPairRemoved((GameObj)proxy1,(GameObj)proxy2,pairUserData);
        }
    }
    
    /**
     * Null user data means doPairAdded made no GamePair, so there is nothing to undo. Otherwise
     * both objects get goodbye, and the record goes back on top of the pool stack.
     */
    void doPairRemoved(GameObj lo1,GameObj lo2,Object pairUserData)
    {
        if (pairUserData != null)
        {
            lo1.goodbye(lo2);
            lo2.goodbye(lo1);
            GamePair pair = (GamePair)pairUserData;
            curPairs.remove(pair);
            poolFreeIndex--;
            pairsPool[poolFreeIndex] = pair;
        }
    }
    
    /**
     * Makes a pair record when either object wants the other. Because || stops at the first true
     * result, lo2.hello runs only when lo1.hello returns false. The record comes from the pool
     * slot at poolFreeIndex, is created the first time that slot is used, and its slot stays null
     * while the record is in use.
     */
    Object doPairAdded(GameObj lo1,GameObj lo2)
    {
        Object res;
        if (lo1.hello(lo2) || lo2.hello(lo1))
        {
            res = pairsPool[poolFreeIndex];
            if (res == null)
            {
                res = pairsPool[poolFreeIndex] = new GamePair();
            }
            pairsPool[poolFreeIndex] = null;
            poolFreeIndex++;
            GamePair pair = (GamePair)res;
            pair.obj1 = lo1;
            pair.obj2 = lo2;
            curPairs.add(pair);
        }
        else
        {
            res = null;
        }
        return res;
    }
    
    /**
     * obj2's doCollide runs only when obj1's returns false, so the first object can claim the
     * collision.
     */
    void doPairs()
    {
        int i;
        int num = curPairs.size();
        for (i = 0; i < num; ++i)
        {
            GamePair pair = curPairs.get(i);
            if (pair.obj1.doCollide(pair.obj2)) continue;
            pair.obj2.doCollide(pair.obj1);
        }
    }
    
    /**
     * Runs one frame in a fixed order: camera, touch input, sky and waves, fish, the optional
     * ocean texture, pair collisions, each visible object, the broad-phase commit, then snow, rain
     * and ink. It always returns 1.
     */
    public int update(HUD.Context ui,float tx,float ty,boolean portret)
    {
        this.ui = ui;
        this.portret = portret;
        // The view is 20 units wide, and 15 units high in portrait or 12 in landscape. tx and ty
        // shift the target by up to half a view. Common.INV_FLOAT_TO_FIXED_VAL (1/2048) turns fixed
        // point into float units.
        camera.w_f = 20*2048;
        camera.h_f = portret ? 30*1024 : 12*2048;
        camera.ky = 5;
        // Example: with startX 10, a width of 40960 and tx 1, the target is 20480 + 20480 = 40960,
        // ten units past the start.
        camera.tx_f = (startX << 11) + (int)(camera.w_f * tx / 2);
        camera.ty_f = (startY << 11) + (int)(camera.h_f * ty / 2);
        camera.tz_f = 0;
        camera.update(this);
        // The engine camera gets z equal to minus its focus distance and float x and y converted
        // from fixed point; y is lowered by vScreenHCenter times the view height.
        mEngine.mScene.mCamera.z = -mEngine.mScene.mCamera.focusDist;
        mEngine.mScene.mCamera.x = camera.x_f * Common.INV_FLOAT_TO_FIXED_VAL;
        mEngine.mScene.mCamera.y = (camera.y_f-
                (int) (mEngine.mScene.vScreenHCenter * camera.h_f)) * Common.INV_FLOAT_TO_FIXED_VAL;

        checkUserInput();
        doWater();
        fxFishes.update(this);
        // When the ocean render target exists, its texture is drawn across the view (centre 0.5,
        // 0.5, size 1) with the sea shader, and doWater skips its wave tiles.
        if (myEngine.OceanRT != 0)
        {
            ui.forceTex2 = myEngine.mEngine.renderer.getRenderTexture(myEngine.OceanRT);
            if (ui.forceTex2 != null)
            {
                ui.setRenderLayer(LAYER_WATER_RT);
                ui.setFrame(0);
                ui.curShader = myEngine.PostShadeSea;
                ui.doPicture(0.5f, 0.5f, 1, 1,RT);

            }
        }
        doPairs();
        // num is read before the loop, so an object added to curObjs during these updates waits
        // until the next frame.
        updateMode = true;
        int i;
        int num = curObjs.size();
        for (i = 0; i < num; ++i)
        {
            GameObj rhs = curObjs.get(i);
            rhs.update(this);
        }
        updateMode = false;
        // Called only after every visible object has updated this frame.
        broadPhase.commit();
        fxSnow.update(this);
        fxDrops.update(ui,rain_fx,LAYER_GUI,portret);
        doInk();
        return 1;
    }
    
    /**
     * Converts fixed point to float, so 1024 becomes 0.5, then resets the pending state for the
     * next draw.
     */
    public void doPic(int x_f,int y_f,int w_f,int h_f,Anim anim)
    {
        ui.setRenderLayer(curLayer);
        ui.setFrame(curFrame);
        ui.setColor(curColor);
        ui.doPicture(x_f*Common.INV_FLOAT_TO_FIXED_VAL,y_f*Common.INV_FLOAT_TO_FIXED_VAL,w_f*Common.INV_FLOAT_TO_FIXED_VAL,h_f*Common.INV_FLOAT_TO_FIXED_VAL,anim);
        curColor = 0xFFFFFFFF;
        curFrame = 0;
        curLayer = 0;
    }
    
    public void doPic3d(int x_f,int y_f,int z_f,int w_f,int h_f,Anim anim)
    {
        ui.setRenderLayer(curLayer);
        ui.setFrame(curFrame);
        ui.setColor(curColor);
        ui.doPicture3d(x_f*Common.INV_FLOAT_TO_FIXED_VAL,y_f*Common.INV_FLOAT_TO_FIXED_VAL,z_f*Common.INV_FLOAT_TO_FIXED_VAL,w_f*Common.INV_FLOAT_TO_FIXED_VAL,h_f*Common.INV_FLOAT_TO_FIXED_VAL,anim);
        curColor = 0xFFFFFFFF;
        curFrame = 0;
        curLayer = 0;
    }    
    
    /**
     * Draws the sky as a crossfade between two consecutive skycolor frames, then advances the
     * waves and, when there is no ocean render target, tiles them around the camera.
     */
    void doWater()
    {                
        int colFrame,colT;
        // The modulo sends the counter back to 0 when it reaches Integer.MAX_VALUE, so it never
        // goes negative.
        waterColor_time = (waterColor_time+1)%Integer.MAX_VALUE;
        int colStep = waterColor_time/WaterColorTime;
        colFrame = colStep % skycolor.frames.length;
        // colT falls from 255 to 0 across each 3500-update step. At phase 1750 it is 255 - 128 =
        // 127, so the current frame is drawn at grey 127 and the next at alpha and grey 128.
        colT = 255-(waterColor_time%WaterColorTime)*256/WaterColorTime;
        curColor = Color.argb(255,colT,colT,colT);
        curLayer = LAYER_WATER;
        curFrame = colFrame;
        int sw_f = 2048,sh_f = 2048;
        doPic(1024,1024,sw_f,sh_f,skycolor);
        colT = 255-colT;
        curColor = Color.argb(colT,colT,colT,colT);
        curLayer = LAYER_WATER;
        curFrame = (colFrame+1)%skycolor.frames.length;
        doPic(1024,1024,sw_f,sh_f,skycolor);
        water_time++;
        // With ftime at 45 the frame is water_time/2: frames 0, 1, 1, 2, 2, 3, 3 for water_time 1
        // to 7, and at 8 both reset to 0.
        int frame = water_time*ftime/90;
        
	if (frame >= water.length)
	{
            frame = 0;
            water_time = 0;
	}
        // Without the ocean render target the waves are drawn as tiles around the camera
        if (myEngine.OceanRT == 0)
        {
            // Tiles are 48 units in portrait and 32 in landscape, laid out in a 3 by 3 grid.
            int wt = portret ? 48 : 32;
            int wt_f = wt << 11;
            int wc_f = 3*wt_f;
            int hc_f = 3*wt_f;
            // Snaps the grid corner to a multiple of the tile size, then adds half a tile. Example
            // with wt_f 65536 and camera.x_f 100000: 100000 - 98304 = 1696, /32 = 53, cleared to
            // 0, so the centres are 32768, 98304 and 163840, which cover the camera.
            int x0_f = wt_f/2 + ((camera.x_f-wc_f/2)/(wt)>>11<<11)*(wt);
            int y0_f = hc_f/2 + ((camera.y_f-hc_f/2)/(wt)>>11<<11)*(wt);
            int xnum = wc_f/wt_f;
            int ynum = hc_f/wt_f;
            for (int y = 0;y < ynum;++y)
            {
                int py_f = y0_f+y*wt_f;
                for (int x = 0; x < xnum;++x)
                {
                    int px_f = x0_f+x*wt_f;
                    curFrame = 0;
                    curLayer = LAYER_WAVES;
                    doPic3d(px_f, py_f, 0, wt_f, wt_f,water[frame]);   
                }
            }
        }
    }

    int touchX_f,touchY_f;
    /**
     * On a first-touch press, maps the touch to world fixed point, taking touchX and touchY as
     * fractions of the view with 0.5 at its centre. It then calls onUserTouch on each object found
     * in a 2048 by 2048 query at that spot and ignores the results.
     */
    void checkUserInput()
    {
        if ((ui.wasPressed & 1) != 0)
        {
            touchX_f = camera.x_f+(int)((ui.touchX[0]-0.5f)*(mEngine.mScene.mCamera.w)*2048.0f);
            touchY_f = camera.y_f+(int)((ui.touchY[0]-0.5f)*(mEngine.mScene.mCamera.h)*2048.0f);
            DebugLog.d("checkUserInput", touchX_f+", "+touchY_f);
            int num = broadPhase.query(touchX_f,touchY_f,2048, 2048, queryRes);
            for (int i = 0; i < num;++i)
            {
                GameObj go = (GameObj)queryRes[i];
                go.onUserTouch(this);
            }            
        }
    }
    
    /**
     * Broad-phase user data for an object pair; doPairs calls the pair's doCollide.
     */
    class GamePair
    {
        public GameObj obj1;
        public GameObj obj2;
    }
     
    /**
     * Ring of three ink puffs, each counting down from 200 while it is drawn.
     */
    int curInk = 0;
    int mInks[] = new int[3];
    /**
     * When all three slots are busy, the oldest puff is restarted.
     */
    public void makeInk()
    {        
        mInks[curInk] = 200;
        curInk = (curInk+1)%mInks.length;
    }
    
    /**
     * Draws each active puff at the view centre. Its size grows by a sixth of a unit per update
     * and caps at 2048 after 6 updates. Its alpha and grey fall from 255 at count 200 to 1 at
     * count 1.
     */
    void doInk()
    {
        for (int i = 0;i < mInks.length;++i)
        {
            if (mInks[i] <= 0) continue;
            int t = 200-mInks[i];
            int sw_f = t*2048/6;
            int sh_f = sw_f;
            if (sw_f > 2048)
            {
                sh_f = sw_f = 2048;
            }
            curFrame = i%octopus_fx.frames.length;
            int c = mInks[i]*255/200;
            curColor = Color.argb(c,c,c,c);
            curLayer = LAYER_GUI;            
            doPic(1024,1024,sw_f,sh_f,octopus_fx);            
            mInks[i]--;
        }
    }
    
    
    
    /**
     * True only while update walks curObjs.
     */
    boolean updateMode;
    
}
