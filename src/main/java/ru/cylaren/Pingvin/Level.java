/*
 * Turns level descriptions stored in XML resources into engine objects, steers the camera and wind
 * each frame from zones read out of those levels, and keeps pack and level progress in CVars. The
 * constructor registers collision-type pairs, and loadRes caches the animations and sounds that
 * the create methods use, so it has to run before any level loads. loadLevel picks the XML file,
 * and doParse finds the requested level and calls one create method per child tag. Each create
 * method fills the shared sData, builds a scene actor, sets its collision layer or type and
 * attaches a component. createSea runs last because it reads values that earlier tags set.
 * updateCamera then uses the sorted zone list both to frame the camera and to set curWind through
 * doWind.
 */
package ru.cylaren.Pingvin;

import android.content.res.XmlResourceParser;

import com.solsavex.penguinjump.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.GameEngine;
import ru.cylaren.GameEngine.GameObject;
import ru.cylaren.GameEngine.Scene;
import ru.cylaren.GameEngine.SceneNDK;
import ru.cylaren.GameEngine.SoundSystem;

public class Level
{
	PingvinActivity game;
	/**
	 * Scratch descriptor reused by every create method; fields a method does not assign keep the
	 * value from the previous create call.
	 */
	Scene.Actor.CreateData sData = new Scene.Actor.CreateData();
	GameEngine mEngine;
	/**
	 * Filled from attribute 0 of the matched level tag in doParse.
	 */
	String levelName = "";
	/**
	 * One listener instance serves every collision pair registered in the constructor.
	 */
	OurCollisionListener collisionListener = new OurCollisionListener();
	
	public static final int LAYER_START = -1000;
	public static final int LAYER_PREV = -100;
	public static final int LAYER_WATER = 1;
	public static final int LAYER_WATER_DEPTH = 2;	
	public static final int LAYER_WATER_SFX = 3;
	public static final int LAYER_WAVES = 4;
	public static final int LAYER_WAYER_SURFACE = 5;
	public static final int LAYER_WATER_RT = 6;
	public static final int LAYER_WAYER_SURFACE2 = 7;
	public static final int LAYER_BIGPLATFORM = 8;
	public static final int LAYER_HOLE = 9;
	public static final int LAYER_PLATFORM = 10;
	public static final int LAYER_TURTLE = 11;
	public static final int LAYER_ANIMAL = 12;
	public static final int LAYER_BONUS = 13;
	public static final int LAYER_SWORD = 14;
	public static final int LAYER_PLAYER = 15;	
	public static final int LAYER_BEFORE_GUI = 16;
	public static final int LAYER_GUI_BK = 17;
	public static final int LAYER_GUI_MID = 18;	
	public static final int LAYER_GUI = 19;	
	
	/**
	 * Written by updateCamera as the inner band of the active camera zone, cam.x ± 0.4·w, in
	 * scaled world units.
	 */
	static float sMinxCamera;
	static float sMaxxCamera;

	public static final int LAYER_FINAL_RT = 10000;
	/**
	 * Width attribute of the wind zone the player is in, or 0 when there is none or the wind shop
	 * item is enabled.
	 */
	public int curWind = 0;
	
	/**
	 * Collision type codes passed to setCollisionType on created bodies and paired in the
	 * constructor's addCollisionListener calls.
	 */
	public static final int CT_TURTLE = 1;
	public static final int CT_PLATFORM = 2;
	public static final int CT_PINGVIN = 3;
	public static final int CT_SEAL = 4;
	public static final int CT_HOLE = 5;
	public static final int CT_HILL = 6;
	public static final int CT_ITEM = 6;
	public static final int CT_STAR = 8;
	public static final int CT_SHARK = 7;
	public static final int CT_TELEPORT = 9;
	
	/**
	 * Each CRULE is a single bit, so the CL_ sums below add distinct bits and equal a bitwise OR
	 * of them.
	 */
	public static final int CRULE_0 = 1; 
	public static final int CRULE_1 = 2;
	public static final int CRULE_2 = 4;
	public static final int CRULE_3 = 8;
	public static final int CRULE_4 = 16;
	public static final int CRULE_5 = 32;
	public static final int CRULE_6 = 64;
	public static final int CRULE_7 = 128;
	public static final int CRULE_8 = 256;
	public static final int CRULE_9 = 512;
	public static final int CRULE_10 = 1024;
	public static final int CRULE_11 = 2048;
	public static final int CRULE_12 = 4096;

	/**
	 * Layer masks passed to setCollisionLayer; for example CL_PLATFORM = 2 + 4 + 16 = 22.
	 */
	public static final int CL_GROUP_NONE = CRULE_0;
	public static final int CL_HILL = CRULE_10;
	public static final int CL_SWORD = CRULE_5;
	public static final int CL_ICEBERG = CRULE_3;
	public static final int CL_ITEM = CRULE_10;
	public static final int CL_SEAL = CRULE_8+CRULE_9;
	public static final int CL_SHARK = CRULE_3+CRULE_4;
	public static final int CL_HOLE = CRULE_6+CRULE_7;	
	public static final int CL_PINGVA_JUMP = CRULE_0;
	public static final int CL_PINGVA_AIR_CAST = CRULE_3+CRULE_5+CRULE_10; 
	public static final int CL_PINGVA_LAND_CAST = CRULE_1+CRULE_6+CRULE_8+CRULE_10; 
	public static final int CL_PINGVA_SLIDE = CRULE_7+CRULE_9+CRULE_10; 
	public static final int CL_PLATFORM = CRULE_1+CRULE_2+CRULE_4;
	
    /**
     * Stored in Camera.type to tell view zones from wind zones in the shared cameras list.
     */
    public static final int CAMERA_TYPE = 0;
    public static final int WIND_TYPE = 1;	

    /**
     * createFinish sets the finish point and createPingvin the start point; createSea reads
     * finishTargetY to know how far up to lay waves.
     */
    public static float finishTargetX = 0;
    public static float finishTargetY = 0;
    public static float startTargetX = 0;
    public static float startTargetY = 0;
	
	/**
	 * Wrapped by updateLight into one full cycle of the globalLights table.
	 */
	int glLightTime = 0;
	/**
	 * 0 or 1, derived from the level index in loadLevel; the get_ accessors below return the
	 * mirrored _r animations when it is 1.
	 */
	public int sunDir = 0;
	
	/**
	 * Teleports created with a non-zero type (Output or Vortex), cleared on every loadLevel.
	 */
	ArrayList<GameObject> teleportExits = new ArrayList<GameObject>();
	/**
	 * Up to three shop item ids listed by a level's Store tag; loadLevel resets every slot to -1
	 * and unused slots stay -1.
	 */
	public int[] levelItemId = new int[3];
	
	/**
	 * Multiplies every map coordinate and size from the level files; with the default 10, file x =
	 * 3 becomes 30 world units.
	 */
	public static CVar vMapScale = CVar.create("MapScale", 10f, "physics scaling - dont change this!");
	private static CVar vPlatformWidth = CVar.create("PlatformWidth", 8f, "width of long platform");
	private static CVar vPingvinSize = CVar.create("PingvinSize", 2.4f, "pingva size");
	private static CVar vPingvinSizeMax = CVar.create("PingvinSizeMax", 4.f, "max pingva size");
	private static CVar vPingvinMass = CVar.create("PingvinMass", -1.f, "pingva mass");	
	public static CVar vAvailChars = CVar.create("AvailChars",1f,"");
	public static CVar vCurCharacter = CVar.create("CurCharacter",0f,""); 
	public static CVar vSoundEnabled = CVar.create("SoundEnabled",1f,"");
	public static CVar vMusicEnabled = CVar.create("MusicEnabled",1f,"");
	public static CVar vLanguage = CVar.create("Language",-1f,"");	
	

	/**
	 * Per-character tuning values, overwritten by createPingvin according to vCurCharacter.
	 */
	public float charSize = 1;
	public float charMaxSize = 1;
	public float charMass = 1;
	public float charIceDepth = 1;
	public float charShake = 1;

	/**
	 * Read in groups of three, so the 21 entries give 7 triples; glLightMaxTime is 21 · 2000 / 3 =
	 * 14000, the same length updateLight wraps to.
	 */
	static int[] globalLights = new int[]{255,255,255,255,128,255,128,255, 255, 255, 255, 128, 128, 128, 255, 128, 255, 128, 255, 128, 128};	
	static final int glLightTimePeriod = 2000;
	public static final int glLightMaxTime = globalLights.length * glLightTimePeriod / 3;
	
	public float levelTime = 0;
	
	public AnimationMgr.Anim ice, ice_r, ice_broken_r, ice_broken, ice_long, ice_long_r, iceberg, hole, hill;
	public AnimationMgr.Anim teleportsAnims; 
	public AnimationMgr.Anim sfxDecor;
	public AnimationMgr.Anim whale, collections, star, star_step, seal_crawl, seal_sleep, sword, sword_r, bonus;
	public AnimationMgr.Anim buoy;
	public AnimationMgr.Anim sfxIceDepth, sfxIceDepth_r, sfxIce;
	public AnimationMgr.Anim water_sfx, water_dead_sfx;
	
	public AnimationMgr.Anim sfxDust, sfxInk;
	
	public AnimationMgr.Anim turtle_swim, turtle_board;
	public AnimationMgr.Anim octopus;
	public AnimationMgr.Anim menu_flag;
	public AnimationMgr.Anim fish_ui; 

	public AnimationMgr.Anim dolphin_swim, dolphin_swim_c, dolphin_rot, dolphin_idle;
	public AnimationMgr.Anim shark;
	public AnimationMgr.Anim whale_spray;	
	
	public SoundSystem.Sound cry_snd;
	public SoundSystem.Sound octo_snd;
	public SoundSystem.Sound retry_snd;
	public SoundSystem.Sound whale_snd;
	public SoundSystem.Sound teleport_snd;
	public SoundSystem.Sound wind_snd;
	public SoundSystem.Sound ice_jump_snd;
	public SoundSystem.Sound delphine_snd1, delphine_snd2;
	
	public ShopItems itemSystem;	
	public Achievements achSystem;
	
	/**
	 * These four accessors pick the plain or mirrored animation from sunDir; createPlatform uses
	 * get_ice_long so platform art follows the level's orientation.
	 */
	public AnimationMgr.Anim get_sfxIceDepth() {return (sunDir == 0)?sfxIceDepth:sfxIceDepth_r;}
	public AnimationMgr.Anim get_ice() {return (sunDir == 0)?ice:ice_r;}
	public AnimationMgr.Anim get_ice_broken() {return (sunDir == 0)?ice_broken:ice_broken_r;}
	public AnimationMgr.Anim get_ice_long() {return (sunDir == 0)?ice_long:ice_long_r;}	

	/**
	 * Needs game.mEngine to exist already. Each registered type pair routes collisions to
	 * OurCollisionListener, which forwards them to both GameActor components.
	 */
	Level(PingvinActivity game)
	{
		this.game = game;
		this.mEngine = game.mEngine;		
		mEngine.addCollisionListener(Level.CT_TURTLE,Level.CT_PLATFORM,collisionListener);
		mEngine.addCollisionListener(Level.CT_TURTLE,Level.CT_SHARK,collisionListener);
		mEngine.addCollisionListener(Level.CT_TURTLE,Level.CT_STAR,collisionListener);
		mEngine.addCollisionListener(Level.CT_PINGVIN,Level.CT_SEAL,collisionListener);
		mEngine.addCollisionListener(Level.CT_PINGVIN,Level.CT_HOLE,collisionListener);
		mEngine.addCollisionListener(Level.CT_PINGVIN,Level.CT_HILL,collisionListener);
		mEngine.addCollisionListener(Level.CT_PINGVIN,Level.CT_TELEPORT,collisionListener);
		this.achSystem = new Achievements(game.getApplicationContext(), this);
		this.itemSystem = new ShopItems(game.getApplicationContext());
	}
	/**
	 * Caches animations by name and loads sounds through the engine; the create methods and doWind
	 * use these fields, so this must run before loadLevel.
	 */
	public void loadRes()
	{
		ice = mEngine.animMgr.getAnim("ice");
		ice_r = mEngine.animMgr.getAnim("ice_r");
		ice_broken = mEngine.animMgr.getAnim("ice_broken");
		ice_broken_r = mEngine.animMgr.getAnim("ice_broken_r");
		ice_long = mEngine.animMgr.getAnim("ice_long");
		ice_long_r = mEngine.animMgr.getAnim("ice_long_r");
		sfxIce = mEngine.animMgr.getAnim("sfx_ice");
		sfxIceDepth = mEngine.animMgr.getAnim("sfx_ice_depth");
		sfxIceDepth_r = mEngine.animMgr.getAnim("sfx_ice_depth_r");
		dolphin_idle = mEngine.animMgr.getAnim("dolphin_idle");
		dolphin_rot  = mEngine.animMgr.getAnim("dolphin_rot");
		dolphin_swim = mEngine.animMgr.getAnim("dolphin_swim");
		dolphin_swim_c = mEngine.animMgr.getAnim("dolphin_swim_c");		
		teleportsAnims = mEngine.animMgr.getAnim("teleports");
		sfxInk = mEngine.animMgr.getAnim("ink");
		sfxDust = mEngine.animMgr.getAnim("snowdust");
		sfxDecor = mEngine.animMgr.getAnim("decors");		
		sword = mEngine.animMgr.getAnim("sword");
		sword_r = mEngine.animMgr.getAnim("sword2");
		bonus = mEngine.animMgr.getAnim("bonus");
		menu_flag = mEngine.animMgr.getAnim("menu_flag"); 
		collections = mEngine.animMgr.getAnim("collections"); 
		buoy = mEngine.animMgr.getAnim("buoy");
		iceberg = mEngine.animMgr.getAnim("iceberg");
		fish_ui = mEngine.animMgr.getAnim("fish_ui");
		hill = mEngine.animMgr.getAnim("hill");
		hole = mEngine.animMgr.getAnim("hole");
		octopus = mEngine.animMgr.getAnim("octopus");
		shark = mEngine.animMgr.getAnim("shark");
		seal_crawl = mEngine.animMgr.getAnim("seal_crawl");
		seal_sleep = mEngine.animMgr.getAnim("seal_sleep");
		star = mEngine.animMgr.getAnim("star");
		star_step = mEngine.animMgr.getAnim("star_step");
		turtle_board = mEngine.animMgr.getAnim("turtle_board");
		turtle_swim = mEngine.animMgr.getAnim("turtle_swim");
		whale = mEngine.animMgr.getAnim("whale");
		whale_spray = mEngine.animMgr.getAnim("whale_spray");
		water_sfx = mEngine.animMgr.getAnim("water_sfx");
		water_dead_sfx = mEngine.animMgr.getAnim("water_dead_sfx"); 
		cry_snd = mEngine.soundSys.load(R.raw.seal_snd);
		octo_snd = mEngine.soundSys.load(R.raw.octopus_snd);
		retry_snd = mEngine.soundSys.load(R.raw.retry);
		whale_snd = mEngine.soundSys.load(R.raw.whale_snd);
		teleport_snd = mEngine.soundSys.load(R.raw.teleport);
		wind_snd = mEngine.soundSys.load(R.raw.wind);
		delphine_snd1 = mEngine.soundSys.load(R.raw.delphine_1);
		delphine_snd2 = mEngine.soundSys.load(R.raw.delphine_2);
		ice_jump_snd = mEngine.soundSys.load(R.raw.ice_jump_1);		
	}
	
	/**
	 * Maps a level index to a resource file and a position inside it, resets per-level state,
	 * parses the level, then adds the sea.
	 */
	void loadLevel(int idx) throws XmlPullParserException, IOException
	{
		// Each file holds 25 levels: idx 57 gives file 2 (levels2), position 7.
		int lev_set_idx = idx/25;
		int lev_idx = idx%25;
		// The hundreds digit's parity picks the orientation; idx 130 gives 1 (mirrored), idx 57
		// gives 0.
		sunDir = (idx/100)%2;
		for(int i=0; i<levelItemId.length; i++)
			levelItemId[i] = -1;
		teleportExits.clear();
		curWind = 0;
		
		// Fish counters restart here; doParse raises sTotalFishes once per Bonus tag.
		FishBonus.sTotalFishes = FishBonus.sNumFishes = 0;
		// Indices from 1000 up address levels_bonus; 1003 loads its fourth level (position 3),
		// replacing the division result computed above.
		if(idx >= 1000){
			lev_set_idx = -1;
			lev_idx =  idx - 1000;
		}
		XmlResourceParser xr = null;			
		if(lev_set_idx == -1)
			xr = game.getResources().getXml(R.xml.levels_bonus);
		else if(lev_set_idx == 0)
			xr = game.getResources().getXml(R.xml.levels0);
		else if(lev_set_idx == 1)
			xr = game.getResources().getXml(R.xml.levels1);
		else if(lev_set_idx == 2)
			xr = game.getResources().getXml(R.xml.levels2);
		else if(lev_set_idx == 3)
			xr = game.getResources().getXml(R.xml.levels3);
		else if(lev_set_idx == 4)
			xr = game.getResources().getXml(R.xml.levels4);
		else if(lev_set_idx == 5)
			xr = game.getResources().getXml(R.xml.levels5);
		else if(lev_set_idx == 6)
			xr = game.getResources().getXml(R.xml.levels6);
		else if(lev_set_idx == 7)
			xr = game.getResources().getXml(R.xml.levels7);

		// The finally block closes the resource parser even when parsing throws.
		try {
			doParse(xr, lev_idx);
		} finally {
			xr.close();
		}
		// Must come after parsing, since createSea reads the camera y set by createPingvin,
		// finishTargetY from createFinish and the platform span from createPlatform.
		createSea();
	}
	
	/**
	 * The cast requires the parser to be an XmlResourceParser, which loadLevel always passes; the
	 * value falls back to 0 here or to defV in the overload below.
	 */
	private int getAttributeIntValue(XmlPullParser parser, int at)
	{
		XmlResourceParser xr = (XmlResourceParser)parser;		
		return xr.getAttributeIntValue(at,0);
	}	
	private int getAttributeIntValue(XmlPullParser parser, int at, int defV)
	{
		XmlResourceParser xr = (XmlResourceParser)parser;		
		return xr.getAttributeIntValue(at,defV);
	}
	
	/**
	 * Returns null instead of throwing, so the Store loop can probe attribute slots that a tag may
	 * not have.
	 */
	private String getAttributeValue(XmlPullParser parser, int at)
	{
		String res = null;
		try{
			res =  parser.getAttributeValue(at);
		}catch(Exception e){}
		return res;
	}
	

	/**
	 * Streams the whole file. It counts level start tags until the one at position lev_idx, then
	 * switches to create mode and calls a create method for each child start tag. It stops at that
	 * level's end tag. Events other than start and end tags are ignored. If lev_idx is past the
	 * last level, nothing is created.
	 */
	private void doParse(XmlPullParser parser, int lev_idx) throws XmlPullParserException, IOException
	{
		int eventType;
		String s;
		int level = 0;		
		boolean createMode = false;
		int x;
		int y;	
		int l;	
		int w;
		int t;	
		
		// Steps past the initial document-start event before the loop inspects event types.
		parser.next();
		eventType = parser.getEventType();
		while( eventType != XmlPullParser.END_DOCUMENT)
		{
			if(eventType == XmlPullParser.START_TAG)
			{
				s = parser.getName();
				if(createMode)				
				{
					// Attributes are read by position, not name: slot 0 is x and slot 1 is y for
					// every child tag, so attribute order in the XML matters.
					x = getAttributeIntValue(parser,0);
					y = getAttributeIntValue(parser,1);					
					if(s.equals("Ice"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, 0, 0, 0);
					}
					else if(s.equals("IceMove"))
					{
						l = getAttributeIntValue(parser,2);
						w = getAttributeIntValue(parser,3, 0);
						t = getAttributeIntValue(parser,4, 0);
						createIce(x,y,l, Ice.isMove, w, t);
					}					
					else if(s.equals("IceCrack"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, Ice.isCrash, 0, 0);
					}
					else if(s.equals("IceMoveCrack"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, Ice.isMove | Ice.isCrash, 0, 0);
					}										
					else if(s.equals("IceBroken"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, Ice.isBroken, 0, 0);
					}	
					else if(s.equals("IceMelt"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, Ice.isMelt, 0, 0);
					}				
					else if(s.equals("IceMoveMelt"))
					{
						l = getAttributeIntValue(parser,2);
						createIce(x,y,l, Ice.isMove | Ice.isMelt, 0, 0);
					}									
					else if(s.equals("Bonus"))
					{
						// Counted at parse time so the level total is known before any fish is
						// picked up.
						FishBonus.sTotalFishes ++;
						String typ = parser.getAttributeValue(2);
						createBonus(x,y,typ);
					}
					else if(s.equals("Platform"))
					{
						l = getAttributeIntValue(parser,2);
						createPlatform(x,y,l);
					}
					else if(s.equals("Hole"))
					{
						l = getAttributeIntValue(parser,2);
						w = getAttributeIntValue(parser,3);
						createHole(x,y,l, w);
					}		
					else if(s.equals("Star"))
					{
						String typ = parser.getAttributeValue(2);
						createStar(x,y, typ);
					}	
					else if(s.equals("Shark"))
					{
						createShark(x,y);
					}
					else if(s.equals("Sword"))
					{
						createSword(x,y);
					}
					else if(s.equals("Seal"))
					{
						String typ = parser.getAttributeValue(2);
						createSeal(x,y, typ);
					}					
					else if(s.equals("Camera"))
					{
						w = getAttributeIntValue(parser,2);
						createCamera(x,y,w,CAMERA_TYPE);
					}					
					else if(s.equals("Wind"))
					{
						w = getAttributeIntValue(parser,2);
						createCamera(x,y,w,WIND_TYPE);
					}
					else if(s.equals("Octo"))
					{
						createOcto(x,y);
					}
					else if(s.equals("Turtle"))
					{
						createTurtle(x,y, false);
					}
					else if(s.equals("Turtle_run"))
					{
						createTurtle(x,y, true);
					}
					else if(s.equals("buoy"))
					{
						createBuoy(x,y, false);
					}										
					else if(s.equals("IceBerg"))
					{
						createBuoy(x,y, true);
					}
					else if(s.equals("Whale"))
					{
						createWhale(x,y);
					}
					else if(s.equals("Dolphin"))
					{
						createDolphin(x,y);
					}					
					else if(s.equals("springboard"))
					{
						createSpringboard(x,y, Hill.isBig);
					}
					else if(s.equals("Hill"))
					{
						createSpringboard(x,y, 0);
					}					
					else if(s.equals("Oil"))
					{
						createSpringboard(x,y, Hill.isOil);
					}
					else if(s.equals("Input"))
					{
						int id = getAttributeIntValue(parser,2);
						createTeleport(x,y, id, 0);
					}
					else if(s.equals("Output"))
					{
						int id = getAttributeIntValue(parser,2);
						createTeleport(x,y, id, 1);
					}
					else if(s.equals("Vortex"))
					{
						int id = getAttributeIntValue(parser,2);
						createTeleport(x,y, id, 2);
					}										
					else if(s.equals("Start"))
					{
						createPingvin(x, y);
					}
					else if(s.equals("Finish"))
					{
						createFinish(x, y);
					}	
					else if(s.equals("Collect"))
					{
						t = getAttributeIntValue(parser,2);						
						createCollect(x, y, t);						
					}
					else if(s.equals("Store"))
					{
						// Scans attribute slots 2 to 6 and keeps at most three recognized names;
						// with Star, Life and Oil, slots 0 and 1 get the StarBlocked and
						// OilDisabled ids and slot 2 stays -1.
						for(int i=0, n=0; i<5 && n<3; i++)
						{
							int id = getLevelItemId(getAttributeValue(parser,i+2));
							if(id != -1)
								levelItemId[n++] = id;
						}
					}
				}//create mode
				else
				{
					// Outside create mode only level tags matter; the counter advances on every
					// one, so lev_idx 2 selects the third level in the file.
					if(s.equals("level"))
					{
						if(level == lev_idx)
						{
							levelName = parser.getAttributeValue(0);
							createMode = true;
						}
						level++;
					}
				}
			}//tag-open
			else
			{
				if(eventType == XmlPullParser.END_TAG)
				{
					if(createMode)	
					{
						s = parser.getName();
						// The first level end tag met in create mode closes the requested level,
						// so later levels are never read.
						if(s.equals("level")) 
							break;
					}
				}
			}//tag-close
			// Advances the stream; the loop also ends at END_DOCUMENT when no matching level
			// closes.
			eventType = parser.next();
		}
	}

	// maps a store entry name to a shop item id, -1 if none
	private int getLevelItemId(String s)
	{
		int res = -1;
		if(s != null)
		{
			// Life is a recognized name but keeps -1, so the Store loop leaves it out of
			// levelItemId.
			if(s.equals("Life")) 
			{}
			else if(s.equals("Star"))
				res = ShopItems.StarBlocked;
			else if(s.equals("Seal"))
				res = ShopItems.SmallSeal;
			else if(s.equals("Fish"))
				res = ShopItems.SlowSword;
			else if(s.equals("Sword"))
				res = ShopItems.SlowSword;
			else if(s.equals("Octo"))
				res = ShopItems.OctopusBlocked;
			else if(s.equals("Shark"))
				res = ShopItems.SharkBlocked;
			else if(s.equals("Hole"))
				res = ShopItems.HoleBlocked;
			else if(s.equals("Melt"))
				res = ShopItems.MeltDisabled;
			else if(s.equals("Crack"))
				res = ShopItems.CrackDisabled;
			else if(s.equals("Dolph"))
				res = ShopItems.DolphineUp;
			else if(s.equals("Berg"))
				res = ShopItems.IcebergNo;
			else if(s.equals("Oil"))
				res = ShopItems.OilDisabled;
			else if(s.equals("Wind"))
				res = ShopItems.WindDisabled;
		}
		return res;
	}
	
	/**
	 * A camera or wind zone from the level file. y is kept negated to match the world's flipped y
	 * axis, and w is the zone width (or the wind value for wind zones).
	 */
	static class Camera
	{
		int x;
		int y;
		int type;
		int w;
	}
	Vector<Camera> cameras = new Vector<Camera>();
	/**
	 * Orders zones by stored y, largest first, so a forward scan in updateCamera or doWind finds
	 * the highest zone start lying below the player.
	 */
	static class CameraComparator implements Comparator<Object>
	{
		public int compare(Object lhs, Object rhs)
		{
			Camera c1,c2;
			c1 = (Camera)lhs;
			c2 = (Camera)rhs;
			// For stored y values 5 and -20, the zone with 5 sorts first (compare returns -1).
			return c1.y<c2.y ? 1 : (c2.y<c1.y ? -1 : 0);
		}
	}
	CameraComparator comp = new CameraComparator();
	
	/**
	 * Re-sorting after each insert keeps the list ordered no matter in which order the tags appear
	 * in the file.
	 */
	void createCamera(int x, int y, int width, int type)
	{
		Camera newCamera = new Camera();
		newCamera.type = type;
		newCamera.x = x;
		newCamera.y = -y;
		newCamera.w = width;
		cameras.add(newCamera);
		Collections.sort(cameras,comp);
	}
	
	/**
	 * Vertical span of the platform built most recently by createPlatform; createSea leaves out
	 * wave tiles that fit wholly inside it.
	 */
	static float platformStart = 0;
	static float platformEnd = 0;
	
	/**
	 * Frames the camera for the current player position; it returns at once when there is no
	 * player character.
	 */
	void updateCamera()
	{
		if(Character.sMe == null)
			return;
		
		float px = Character.sMe.me.mSceneObj.x;
		float py = Character.sMe.me.mSceneObj.y;
		float scale = vMapScale.fval;
		int i;
		Camera cam;
		// Picks the first view zone whose start the player has passed and whose outer band cam.x ±
		// 0.6·w contains px. With cam.x = 10, w = 20 and scale 10 that band is -20 to 220.
		for(i=0; i<cameras.size(); i++)
		{
			cam = cameras.get(i);
			if(cam.type == CAMERA_TYPE)
				if(cam.y * scale < py)
					if(px >=  (cam.x - cam.w*0.6f)*scale && px <= (cam.x + cam.w*0.6f)*scale)
						break;
		}
		if(i < cameras.size())
		{
			cam = cameras.get(i);
			// The inner band is 0.4·w each side; in the example above it runs from 20 to 180.
			sMinxCamera = (cam.x - cam.w*0.4f)*scale;  
			sMaxxCamera = (cam.x + cam.w*0.4f)*scale;
			float tp = cam.x*scale;
			// Inside the inner band the camera centers on the zone; outside it the camera stays
			// 0.4·w from the player. For px = 200 the target becomes 200 - 80 = 120.
			if(px < (cam.x - cam.w*0.4f)*scale) tp = px + cam.w*0.4f*scale;
			else if(px > (cam.x + cam.w*0.4f)*scale) tp = px - cam.w*0.4f*scale;
			
			// Zone width in world units times focusDist over vCamWidth, so a wider zone gives a
			// larger distance.
			float camDist = cam.w * scale * mEngine.mScene.mCamera.focusDist / mEngine.mScene.mCamera.vCamWidth;
			mEngine.mScene.mCamera.forceTarget(tp, - camDist + mEngine.mScene.mCamera.focusDist);
			// A fixed follow speed applies while a zone controls the view.
			ru.cylaren.GameEngine.Camera.vCamFollow_x.set(3); // force
		}
		else
		{
			// Without a zone, follow speed grows with horizontal lag beyond 3 units: a lag of 13
			// gives (13 - 3) / 5 = 2, and a lag of 3 or less gives 0.
			float lag = Math.abs(px - mEngine.mScene.mCamera.x)-3;
			if(lag<0) lag=0;
			ru.cylaren.GameEngine.Camera.vCamFollow_x.set(lag/5.f);
		}			
		
		// Wind zones share the cameras list and are checked on every updateCamera call.
		doWind(py, scale);
	}
	
	public boolean isWindNow() {return curWind != 0;}
	
	/**
	 * Sets curWind from the first wind zone whose start the player has passed. It fires
	 * achievement events when the wind switches on or off, and now and then plays the wind sound.
	 */
	private void doWind(float py, float scale)
	{
		int i;
		Camera cam;
		for(i=0; i<cameras.size(); i++)
		{
			cam = cameras.get(i);
			if(cam.type == WIND_TYPE)
				if(cam.y * scale < py)
					break;
		}	
		
		// Cleared first so curWind is 0 when no zone matches or the wind item is on.
		curWind = 0;
		// shop item 9 ("Wind") cancels the wind
		if(!itemSystem.isEnable(ShopItems.WindDisabled))
			if(i < cameras.size())
			{
				cam = cameras.get(i);
				curWind = cam.w;
			}
		
		// Achievement
		if(curWind != 0 && !windWasOn)
		{
			// Only on the off-to-on transition, tracked by windWasOn, so a long gust counts once.
			achSystem.addEvent(Achievements.Ev_WindStart);
			achSystem.addAch(Achievements.Storm);
		}
		else if(curWind == 0 && windWasOn)
		{
			achSystem.addEvent(Achievements.Ev_WindEnd);
		}					
		
		// SFX
		windWasOn = (curWind != 0);
		// Roughly a 4 % chance on each call while wind blows.
		if(curWind != 0 && mEngine.mRandom.nextInt(100) < 4)
		{
			// Volume falls in [1.3, 2.2) and rate in [0.8, 1.3); these are fields of the shared
			// sound system and are not restored after play.
			mEngine.soundSys.volume = mEngine.mRandom.nextFloat() * 0.9f + 1.3f;
			mEngine.soundSys.rate = mEngine.mRandom.nextFloat() * 0.5f + 0.8f;
			mEngine.soundSys.play(wind_snd);
		}		
	}
	/**
	 * Wind state from the previous doWind call, used to detect on and off transitions.
	 */
	boolean windWasOn = false;
	
	/**
	 * Keeps glLightTime inside one cycle of 7 light triples · 2000 = 14000.
	 */
	void updateLight()
	{
		int numLights = globalLights.length / 3;
		glLightTime %= numLights * glLightTimePeriod;
	}
	
	/**
	 * Delivers a collision to the GameActor component of each object, if it has one, passing the
	 * other object; either object may be null.
	 */
	static class OurCollisionListener extends GameEngine.CollisionListener
	{
		public void onEvent( GameObject obj1,GameObject obj2)
		{
			GameActor ga1 = (obj1 != null) ? obj1.getComponent(GameActor.class) : null;
			GameActor ga2 = (obj2 != null) ? obj2.getComponent(GameActor.class) : null;
			if(ga1 != null) ga1.OnCollision(obj2);
			if(ga2 != null) ga2.OnCollision(obj1);
		}
	}
	
	/**
	 * Circle platform of diameter l map units. The mass of 1000000 is far above the other bodies'
	 * masses. Movement and flag options go to the Ice component.
	 */
	void createIce(int x, int y, int l, int flags, int movex, int movey)
	{
		// shop items 14 ("Melt") and 13 ("Crack") drop the melting and cracking flags
		if(itemSystem.isEnable(ShopItems.MeltDisabled))
			flags &= ~Ice.isMelt;
		if(itemSystem.isEnable(ShopItems.CrackDisabled))
			flags &= ~Ice.isCrash;
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		// For x = 3, y = 5, l = 2 and scale 10: w = 20, x = 30 + 10 = 40, y = -50 + 10 = -40. The
		// file gives a corner and the half-size shift turns it into the body's center.
		sData.w = (float)l * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 1000000;
		sData.physScale = 1;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
	
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Ice(this, gobj, flags, movex, movey));		
		mEngine.add(gobj);
	}		
	
	/**
	 * The race flag comes from the Turtle_run tag and goes straight to the Turtle component.
	 */
	void createTurtle(int x, int y, boolean race)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_TURTLE;
		sData.w = 3.5f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = -1.f;
		sData.physScale = 0.6f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
		// anim
		mEngine.animMgr.setAnim(obj, turtle_swim);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Turtle(gobj, this, race));		
		mEngine.add(gobj);
	}	
	/**
	 * Star direction comes from attribute 2: the text UP gives true.
	 */
	void createStar(int x, int y, String typ)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		sData.w = 2.45f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.65f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
		// anim
		mEngine.animMgr.setAnim(obj, star);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Star(this, gobj,typ.equals("UP")));
		mEngine.add(gobj);
	}	
	/**
	 * Offsets by a third of the size rather than half, unlike most other create methods.
	 */
	void createOcto(int x, int y)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		sData.w = 3.7f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/3;
		sData.y = -(float)y * vMapScale.fval + sData.h/3;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.2f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
		// anim
		mEngine.animMgr.setAnim(obj, octopus);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Octopus(this, gobj));		
		mEngine.add(gobj);
	}	
	/**
	 * CRAWL seals are 22 × 19.8 world units and others 21 × 21; the small-seal item then scales
	 * both by 0.75, before the size is used to offset the position.
	 */
	void createSeal(int x, int y, String typ)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_ANIMAL;
		sData.w = ( (typ.equals("CRAWL")) ? 2.2f : 2.1f) * vMapScale.fval;
		sData.h = ( (typ.equals("CRAWL")) ? 0.9f : 1.f) * sData.w;
		// shop item 4 ("Seal") makes seals smaller
		if(itemSystem.isEnable(ShopItems.SmallSeal))
		{
			sData.w *= 0.75f;
			sData.h *= 0.75f;			
		}
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = -5.f;
		sData.physScale = 0.6f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_SEAL);
		mEngine.mScene.mPhysics.setCollisionType(obj.physIndex,CT_SEAL);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Seal(this, gobj, typ.equals("CRAWL")));		
		mEngine.add(gobj);
	}	
	/**
	 * Height is 25 and width 25 / 0.75 ≈ 33.3 world units.
	 */
	void createShark(int x, int y)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		sData.h = 2.5f * vMapScale.fval;
		sData.w = sData.h / 0.75f;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.95f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_SHARK);
		// anim
		mEngine.animMgr.setAnim(obj, shark);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Shark(this, gobj));		
		mEngine.add(gobj);
	}		
	
	void createSword(int x, int y)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_SWORD;
		sData.w = 2.5f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = -1.f;
		sData.physScale = 0.01f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_SWORD);
		// anim
		mEngine.animMgr.setAnim(obj, sword);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Sword(this, gobj));		
		mEngine.add(gobj);
	}		
	
	/**
	 * The Whale component is built with the activity rather than this Level, and gets a jump
	 * factor of 1.4.
	 */
	void createWhale(int x, int y)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		sData.w = 6.f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.6f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
		// anim
		mEngine.animMgr.setAnim(obj, whale);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		Whale ga = new Whale(gobj, game);
		ga.jumpFactor = 1.4f;
		gobj.add(ga);		
		mEngine.add(gobj);
	}	
	
	/**
	 * 35 × 23.3 world units, offset by a third of the width in x.
	 */
	void createDolphin(int x, int y)
	{
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLATFORM;
		sData.w = 7.f * vMapScale.fval / 2;
		sData.h = sData.w * 2/3;
		sData.x = (float)x * vMapScale.fval + sData.w/3;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = -5;
		sData.physScale = 0.8f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_PLATFORM);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Dolphin(this, gobj));
		mEngine.add(gobj);
	}
	
	/**
	 * Builds a vertical column of ice-long segments that covers the platform's height l. The
	 * segments are a short first piece, 40-unit middle pieces and a final cap. Each gets a
	 * Platform component that knows the column's top end.
	 */
	void createPlatform(int x, int y, int l)
	{
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_BIGPLATFORM;
		sData.w = vPlatformWidth.fval * vMapScale.fval * 1.1f;
		sData.h = (float)l * vMapScale.fval;
		sData.x = (float)x * vMapScale.fval + sData.w*0.46f;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.7f;
		// These statics keep the last platform's span for createSea; with y = 0 and l = 30 the
		// span is 0 to 300.
		platformStart = sData.y - sData.h/2;
		platformEnd = sData.y + sData.h/2;
		// First, middle and cap segment heights: 14.5, 40 and 7.5 world units at scale 10.
		float h1 = 1.45f * vMapScale.fval;
		float h2 = 4.f * vMapScale.fval;
		float h3 = 0.75f * vMapScale.fval;
		float curY = platformStart;
		float curX = sData.x;
		int i = 0;
		// Each segment's center is half its height (times 0.99, so neighbours overlap slightly)
		// past the previous end. The first one centers at about 7.18 and ends near 14.36. The loop
		// runs until the running end reaches platformEnd + 3.75.
		while(curY < platformEnd + h3/2)
		{
			sData.h = ( i == 0) ? h1 : h2 ; 
			curY += (sData.h * 0.99f)/2;			
			sData.x = (i == 0) ? curX - 0.9f : curX;
			sData.y = curY;
			Scene.Actor actor = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
			mEngine.mScene.mPhysics.setCollisionLayer(actor.physIndex,CL_PLATFORM);
			// anim
			mEngine.animMgr.setAnim(actor, get_ice_long());
			// Frame offset 0 for the first segment and 1 for middle ones; the cap below uses 2.
			actor.frame += (i == 0) ? 0 : 1;
			GameObject gobj = new GameObject();
			gobj.mSceneObj = actor;
			gobj.add(new Platform(gobj, platformEnd));		
			mEngine.add(gobj);
			curY += (sData.h * 0.99f)/2;
			i++;
		}
		// The cap sits past the last segment and is shifted left by 0.9 like the first one.
		sData.h = h3;
		curY += (sData.h * 0.98f)/2;
		sData.x = curX - 0.9f;
		sData.y = curY;
		Scene.Actor actor = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(actor.physIndex,CL_PLATFORM);
		// anim
		mEngine.animMgr.setAnim(actor, get_ice_long());
		actor.frame += 2;
		GameObject gobj = new GameObject();
		gobj.mSceneObj = actor;
		gobj.add(new Platform(gobj, platformEnd));		
		mEngine.add(gobj);
	}	
	
	/**
	 * Holes get a body and an animation but no component, so collisions reach them only by type
	 * CT_HOLE.
	 */
	void createHole(int x, int y, int l, int w)
	{
		// shop item 8 ("Hole") removes ice holes
		if(itemSystem.isEnable(ShopItems.HoleBlocked))
			return;
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_HOLE;
		// Width 1 uses a factor of 1.2 on both sides. Otherwise width gets 0.85 and length 1.5, so
		// l = 2, w = 3 gives 25.5 × 30.
		sData.w = ( (w==1) ? 1.2f : 0.85f ) * ((float)w * vMapScale.fval);
		sData.h = ( (w==1) ? 1.2f : 1.5f ) * ((float)l * vMapScale.fval);
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.5f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_HOLE);
		mEngine.mScene.mPhysics.setCollisionType(obj.physIndex,CT_HOLE);
		// anim
		mEngine.animMgr.setAnim(obj, hole);

		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		mEngine.add(gobj);
	}	
	/**
	 * Type 0 is Input, 1 Output and 2 Vortex, matching the tags in doParse. The diameter is 50 ·
	 * 10 / 20 = 25 world units at scale 10.
	 */
	public void createTeleport(int x, int y, int id, int type)
	{
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_HOLE;
		sData.w = (float)50* vMapScale.fval/20;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w*35/100;
		sData.y = -(float)y * vMapScale.fval + sData.h*5/10;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 0.7f;
		Scene.Actor actor = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(actor.physIndex,CL_HOLE);
		// col type
		mEngine.mScene.mPhysics.setCollisionType(actor.physIndex,CT_TELEPORT);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = actor;
		gobj.add(new Teleport(this, gobj, id, type));		
		mEngine.add(gobj);
		// Only exits are kept so entries can be matched to a destination.
		if(type != 0)
			teleportExits.add(gobj);
	}		
	/**
	 * Hill.isBig is 80 wide, a plain hill 39, and both are 40 tall. Oil spots are square and
	 * slightly tilted.
	 */
	void createSpringboard(int x, int y, int type)
	{
		// shop item 11 ("Oil") removes oil spots
		if(type == Hill.isOil && itemSystem.isEnable(ShopItems.OilDisabled)) return;
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_HOLE;
		sData.w = (type == Hill.isBig) ? 8*vMapScale.fval : 3.9f*vMapScale.fval;
		sData.h = 4*vMapScale.fval;		
		sData.physScale = 0.7f;
		if(type == Hill.isOil)
		{
			// Side of 1.6 to 2.0 map units, 16 to 20 world units at scale 10, and an angle in
			// [-0.1, 0.1).
			sData.w = sData.h = (1.6f + mEngine.mRandom.nextFloat()*0.4f)*vMapScale.fval;
			sData.physScale = 0.8f;
			sData.angle = mEngine.mRandom.nextFloat()*0.2f-0.1f;
		}
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		Scene.Actor actor = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(actor.physIndex,CL_HILL);		
		mEngine.mScene.mPhysics.setCollisionType(actor.physIndex, CT_HILL);
		// anim
		mEngine.animMgr.setAnim(actor, hill);
		// Frame offset 0 for a plain hill, 1 for big and 2 for oil.
		actor.frame += (type == Hill.isBig) ? 1 : 0;
		actor.frame += (type == Hill.isOil) ? 2 : 0;
		GameObject gobj = new GameObject();
		gobj.mSceneObj = actor;
		gobj.add(new Hill(gobj, type));		
		mEngine.add(gobj);
		// Reset because no other create method sets angle, so later bodies would otherwise inherit
		// the oil tilt.
		sData.angle = 0;
	}	
	
	/**
	 * A buoy is 20 × 30 and an iceberg 40 × 60. The iceberg alone gets CL_ICEBERG and a larger
	 * physics scale.
	 */
	void createBuoy(int x, int y, boolean isIceberg)
	{
		// shop item 10 ("Berg") removes icebergs
		if(isIceberg && itemSystem.isEnable(ShopItems.IcebergNo)) return;
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_PLATFORM;
		sData.w = vMapScale.fval*2;
		sData.h = sData.w * 1.5f;
		sData.physScale = 0.05f;
		if(isIceberg)
		{
			sData.w = 4*vMapScale.fval;
			sData.h = sData.w * 1.5f;
			sData.physScale = 0.7f;
		}
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		Scene.Actor actor = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(actor.physIndex,isIceberg ? CL_ICEBERG : CL_PLATFORM);		
		// anim
		mEngine.animMgr.setAnim(actor, isIceberg ? iceberg : buoy );
		GameObject gobj = new GameObject();
		gobj.mSceneObj = actor;
		gobj.add(new Buoy(this, gobj, isIceberg));		
		mEngine.add(gobj);
	}	
	/**
	 * Fish bonus with a 0.9 parameter; attribute 2 equal to UP sets its direction flag.
	 */
	void createBonus(int x, int y, String typ)
	{		
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_BONUS;
		sData.w = 1.2f * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 1.5f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_ITEM);
		mEngine.mScene.mPhysics.setCollisionType(obj.physIndex,CT_ITEM);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new FishBonus(gobj, bonus, 0.9f, typ.equals("UP"), this));
		mEngine.add(gobj);
	}
	/**
	 * Collectible t (counting from 1) is built only if bit t-1 of vCollections is clear: t = 3
	 * checks the value 4, so already collected items are left out.
	 */
	void createCollect(int x, int y, int t)
	{
		if((FishBonus.vCollections.ival & (1<<(t-1)) ) == 0)
		{
			// com
			sData.type = SceneNDK.CIRCLE;
			sData.renderLayer = LAYER_BONUS;
			sData.w = 2.2f * vMapScale.fval;
			sData.h = sData.w;
			sData.x = (float)x * vMapScale.fval + sData.w/2;
			sData.y = -(float)y * vMapScale.fval + sData.h/2;
			sData.z = 0;
			sData.mass = 0.f;
			sData.physScale = 1.5f;
			Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
			mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_ITEM);
			mEngine.mScene.mPhysics.setCollisionType(obj.physIndex,CT_ITEM);
			// go
			GameObject gobj = new GameObject();
			gobj.mSceneObj = obj;
			gobj.add(new FishBonus(gobj, collections, (t-1), this));
			mEngine.add(gobj);		
		}
	}	
	
	/**
	 * Size is fixed at 13 × 17 world units and does not scale with vMapScale.
	 */
	void createFinish(int x, int y)
	{		
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_BONUS;
		sData.w = 13;
		sData.h = sData.w * 17/13;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		sData.mass = 0.f;
		sData.physScale = 1.f;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_ITEM);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		gobj.add(new Finish(gobj, menu_flag, 2.5f, this));
		mEngine.add(gobj);
		// The target points lie left of and below the flag's center by 13 / 3.6 and 13 / 3.
		finishTargetX = sData.x - sData.w/3.6f;
		finishTargetY = sData.y - sData.w/3.0f; 
	}		
	
	/**
	 * vCurCharacter 1 gives the Panda and 2 the Robot, with fixed sizes and masses; any other
	 * value uses the penguin CVars. mass and physScale are set per character before the common
	 * descriptor fields.
	 */
	void createPingvin(int x, int y)
	{
		boolean isPanda = (vCurCharacter.ival == 1);
		boolean isRobot = (vCurCharacter.ival == 2);
		if(isPanda)
		{
			charSize = 4;
			charMaxSize = 7;
			charMass = 3;
			charIceDepth = 2;
			charShake = 2;
			sData.mass = -5.f;
			sData.physScale = 0.2f;
		}
		else if(isRobot)
		{
			charSize = 3;
			charMaxSize = 5;
			charMass = 2;
			charIceDepth = 1.5f;
			charShake = 1.5f;
			sData.mass = -2.f;
			sData.physScale = 0.5f;
		}
		else
		{
			charSize = vPingvinSize.fval;
			charMaxSize = vPingvinSizeMax.fval;
			charMass = 1;
			charIceDepth = 1;
			charShake = 1;
			sData.mass = vPingvinMass.fval;
			sData.physScale = 0.35f;	
		}
		// com
		sData.type = SceneNDK.CIRCLE;
		sData.renderLayer = LAYER_PLAYER;
		sData.w = charSize * vMapScale.fval;
		sData.h = sData.w;
		sData.x = (float)x * vMapScale.fval + sData.w/2;
		sData.y = -(float)y * vMapScale.fval + sData.h/2;
		sData.z = 0;
		Scene.Actor obj = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
		mEngine.mScene.mPhysics.setCollisionLayer(obj.physIndex,CL_GROUP_NONE);
		// Group 1 is shared with the sea tiles made in createSea.
		mEngine.mScene.mPhysics.setCollisionGroup(obj.physIndex,1);
		// go
		GameObject gobj = new GameObject();
		gobj.mSceneObj = obj;
		if(isPanda)
			gobj.add(new Panda(gobj, this));
		else if(isRobot)
			gobj.add(new Robot(gobj, this));
		else
			gobj.add(new Pingvin(gobj, this));
		
		mEngine.add(gobj);
		
		// Snaps the camera onto the player so the first updateCamera starts from the start point.
		mEngine.mScene.mCamera.setFollow(obj);		
		mEngine.mScene.mCamera.x = obj.x;
		mEngine.mScene.mCamera.y = obj.y;
		
		startTargetX = obj.x;
		startTargetY = obj.y;		 
	}		
	
	/**
	 * Lays 480 × 480 wave tiles centered at x = 120. They are stacked every 480 units from the
	 * camera's y until a tile's lower edge passes finishTargetY.
	 */
	void createSea()
	{
		sData.type = SceneNDK.BOX;
		sData.renderLayer = LAYER_WAVES;
		sData.z = 0;
		sData.w = 480;
		sData.h = sData.w;
		sData.x = 120;
		
		sData.mass = 0.0f;
		sData.physScale = 1.f; 
		
		float curY = mEngine.mScene.mCamera.y;
		// With camera y 0 and finishTargetY 1000, tiles are placed at 0, 480 and 960; the next at
		// 1440 has its lower edge at 1200, past the finish, and is not made.
		while(curY - sData.h/2 < finishTargetY)
		{
			sData.y = curY;
			// skip level zone
			if(sData.y - sData.h/2 < platformStart || sData.y + sData.h/2 > platformEnd)
			{			
				// A tile is made only if it sticks out below platformStart or above platformEnd,
				// so tiles that fit wholly inside the platform span are skipped.
				Scene.Actor actorW = mEngine.mScene.createSceneObject(sData, mEngine.getNumActors());
				mEngine.mScene.mPhysics.setCollisionGroup(actorW.physIndex,1);
				// 16777216 is 1 << 24, a bit above every CRULE bit.
				mEngine.mScene.mPhysics.setCollisionLayer(actorW.physIndex, 16777216);
						
				GameObject gobjW = new GameObject();
				gobjW.mSceneObj = actorW;
				gobjW.add(new SeaWaveComponent(this, gobjW));		
				mEngine.add(gobjW);
			}
			curY += sData.h;
		}	
	}
	
	public void updateStat_OnLevLoad(){}
	public void saveStatToSD(){}
	public void updateStatItem(int item){}	
	public void updateStat(int star, boolean isDead){}	

	/**
	 * True while vFullVer is above 0; its default is 1.
	 */
	public boolean isFullVersion() {return vFullVer.ival > 0;}
	public void openFullVersion() {vFullVer.set(1);}
	public int getMaxPack() {return vMaxPack.ival;}
	
	
	/**
	 * True only when both packs have their max level at 99 or more.
	 */
	public boolean isAllLevelsOpen()
	{
		return (vMaxLevelP[0].ival >= 99 && vMaxLevelP[1].ival >= 99);
	}
	
	
	/**
	 * Without the full version, level indices above 24 are cut to 24, so only the first 25 levels
	 * of a pack can be reached.
	 */
	public int checkFullVersion(int l)
	{		
		if(!isFullVersion())
		{
			if(l > 24) 
				return 24;
		}
		return l;
	}
	
	/**
	 * Unlocks the next level, then advances the current level by one under the same 99 and
	 * full-version caps. Returns whether a new level was unlocked.
	 */
	public boolean incCurLevel()
	{
		// Cleared before openNextLevel, so that call always takes its non-bonus path.
		bonusLevel = -1;
		boolean res = openNextLevel();
		CVar v = vCurLevelP[vCurPack.ival];
		int i = v.ival + 1;
		if(i>99) i = 99; 
		i = checkFullVersion(i);		
		v.set(i);		
		return res;
	}
	
	public void openAllLevels()
	{
		vMaxLevelP[0].set(99);
		vMaxLevelP[1].set(99);
	}
	
	/**
	 * Returns true only when the max level of the current pack was raised; a bonus level unlocks
	 * nothing.
	 */
	public boolean openNextLevel()
	{
		boolean res = false;
		if(!isBonusLevelNow())
		{
			CVar v = vCurLevelP[vCurPack.ival];
			int i = v.ival + 1;
			// Passing 99 caps at 99 and unlocks the next pack instead.
			if(i>99) 
			{ 
				i = 99; 
				openNextPack();
			}
			i = checkFullVersion(i);			
			// Not full version, current 24: the next index 25 is cut back to 24, so with max 24
			// nothing changes and the result is false.
			if(vMaxLevelP[vCurPack.ival].ival < i)
			{
				vMaxLevelP[vCurPack.ival].set(i);		
				res = true;
			}
		}
		return res;
	}
	
	/**
	 * Pack indices stop at 1, so from pack 0 or 1 the max pack becomes 1.
	 */
	public void openNextPack()
	{
		int nextp = vCurPack.ival+1;
		if(nextp > 1) nextp = 1;
		vMaxPack.set(nextp); 
	}
	
	public boolean isBonusLevelNow()
	{
		return bonusLevel >= 0;
	}
	
	/**
	 * A level counts as closed when its index in the pack is above that pack's max unlocked level.
	 */
	public boolean isClosedLevel(int iInPack)
	{
		return iInPack > vMaxLevelP[vCurPack.ival].ival;
	}
	
	/**
	 * Indices from 1000 up select a bonus level and leave pack progress alone. Others are clamped
	 * to the max unlocked level and the full-version cap before being stored.
	 */
	public void setCurLevel(int iInPack)
	{
		if(iInPack >= 1000) 
		{
			bonusLevel = iInPack;
		}
		else
		{
			bonusLevel = -1;
			if(iInPack > vMaxLevelP[vCurPack.ival].ival)
				iInPack = vMaxLevelP[vCurPack.ival].ival;
			iInPack = checkFullVersion(iInPack);
			vCurLevelP[vCurPack.ival].set(iInPack);
		}
	}
	
	public int getCurLevInPack()
	{
		return vCurLevelP[vCurPack.ival].ival;		
	}
	
	/**
	 * A bonus level returns its own index of 1000 or more, which loadLevel sends to levels_bonus.
	 */
	public int getCurLevel()
	{
		// Pack 1, level 30 gives 130, which loadLevel reads as file levels5, level 5.
		return (bonusLevel >= 0) ? bonusLevel : vCurPack.ival*100 + vCurLevelP[vCurPack.ival].ival;
	}
	
	/**
	 * A pack above vMaxPack is clamped down to it.
	 */
	public void setCurPack(int p)
	{
		if(p > vMaxPack.ival)
			p = vMaxPack.ival;
		vCurPack.set(p);
	}
	
	public int getCurPack()
	{
		return vCurPack.ival; 
	}
	
	/**
	 * -1 means no bonus level; otherwise it is the index of 1000 or more given to setCurLevel.
	 */
	int bonusLevel = -1;
	/**
	 * One entry per pack, indexed by vCurPack; vMaxLevelP holds the highest unlocked level for
	 * each pack.
	 */
	static CVar vCurLevelP[] = new CVar[]{CVar.create("CurLevelP1",0f,""), CVar.create("CurLevelP2",0f,"")}; // меняется
	static CVar vMaxLevelP[] = new CVar[]{CVar.create("MaxLevelP1",0f,""), CVar.create("MaxLevelP2",0f,"")}; // меняется	
	static CVar vCurPack = CVar.create("CurPack",0f,"");
	static CVar vMaxPack = CVar.create("MaxPack",0f,"");
	static CVar vFullVer = CVar.create("FullVer", 1f, "");
}
