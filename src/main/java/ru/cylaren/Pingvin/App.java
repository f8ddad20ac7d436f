/*
 * Application subclass that keeps a static reference to itself and owns the game Engine. doArt
 * picks the art import set from the screen's smaller side while filling a map from drawable
 * resource ids to names. The rest of the class holds build-time flags and product strings for
 * promotion, ads and in-app purchase.
 */
package ru.cylaren.Pingvin;

import android.app.Application;
import android.content.Context;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.solsavex.penguinjump.R;

import java.lang.reflect.Field;

import ru.cylaren.ArtImportCustom;
import ru.cylaren.ArtImportCustom_lo;
import ru.cylaren.GameEngine.AnimationMgr;
import ru.cylaren.GameEngine.DebugLog;

public class App extends Application {
	public static App sInstance;
	/**
	 * log is static but not final, so unlike the constants below it can be switched at runtime.
	 */
	public static boolean log=true;
	public Engine engine;
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static App getInstance() 
	{
	    return sInstance;
	}
	@Override
	public void onCreate()
	{
	     super.onCreate();
	     // The instance is stored before the Engine is built, so getInstance already returns this
	     // app while the Engine constructor runs.
	     sInstance=this;
	     engine=new Engine();
	}
	
	/**
	 * Returns the high-detail art import when the smaller screen side is over 320 pixels and the
	 * low one otherwise, and appends every drawable's resource id and field name to resTextures.
	 * Example: a 480 by 800 screen gives 480 and the high set, while 320 by 480 gives exactly 320
	 * and the low set.
	 */
	public static AnimationMgr.ArtImport doArt(Context c,SparseArray<String> resTextures)
	{
		AnimationMgr.ArtImport art;
		WindowManager window = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
	  Display display = window.getDefaultDisplay();
	  int dspx=display.getWidth();
	  int dspy=display.getHeight();
	  
	  int minSize;
	  if(dspx<dspy) minSize=dspx;else minSize=dspy;
	  
	  if(minSize>320)
	  {
	  	art=new ArtImportCustom();
		  try
		  {
				// Each public field of the generated drawable class is a static int, so
				// getInt(null) reads its resource id.
				Field[] fields=R.drawable.class.getFields();
				for(int i=0;i<fields.length;i++)
				{
					int xmlId=fields[i].getInt(null);
					String name=fields[i].getName();
					resTextures.append(xmlId, name);
				}
			}
		  catch(Exception e)
		  {
		  	DebugLog.e("onCreate", "Failure to get xml id.", e);
		  }			
	  }
	  else
	  {			  
		  art=new ArtImportCustom_lo();
		  try
		  {
				Field[] fields=R.drawable.class.getFields();
				for(int i=0;i<fields.length;i++)
				{
					int xmlId=fields[i].getInt(null);
					String name=fields[i].getName();
				  // The low set leaves atlas15 out of the map.
				  if(name.equals("atlas15"))continue;
					resTextures.append(xmlId, name);
				}				
			}
		  catch(Exception e)
		  {
		  	DebugLog.e("onCreate", "Failure to get xml id.lo", e);
		  }
	  }
	  return art;
	}
	
	
	//--------------------------- Promo --------------------------
	
	public final static boolean FREE_FISH=false;
	
	/**
	 * The boolean and string-literal flags below are compile-time constants, so their values are
	 * fixed into the code that reads them at compile time, and branches on false flags can be left
	 * out. Changing one means rebuilding every class that uses it.
	 */
	public final static boolean LOCAL_STAT_ENABLED=false;
	
	public final static String RATE_URL="https://play.google.com/store/apps/details?id=com.solsavex.penguinjump";
	
	public final static String SHARE_TEXT="http://goo.gl/tiiao";	
	
	public final static boolean BLOCK_PIRATES=false;	
	
	public final static boolean GOOGLE=true;	
	
	public final static boolean SAMSUNG=false;
	
	
	//--------------------------- Flurry --------------------------	
	
	
	public final static String FLURRY_KEY=null;
	
	public final static boolean FLURRY_BANNERS=false;

	public final static String FLURRY_ADSPACE="";
	public final static String FLURRY_ADSPACE_FULL="";	
	
	public final static boolean FLURRY_TEST=false;	
	
	
	//--------------------------- Admob --------------------------	
	
	public final static boolean ADMOB_ENABLED=false;
	
	public final static String ADMOB_ID="";
	
	public final static boolean ADMOB_DEBUG=false;
	
	//--------------------------- Tapjoy --------------------------
	
	
	public final static boolean TAPJOY_ENABLED=false;
	
	public final static boolean MOBCLIX_ENABLED=false;	

	public final static String TAPJOY_ID="";	
	public final static String TAPJOY_KEY="";	
	
	public final static boolean TAPJOY_LOG=false;

	public final static boolean SHOW_DEMO=false;	
	
	public final static boolean BANNERS_ON=false;
	public final static boolean BANNERS_TOP=false;	
	
	public final static boolean INNERACTIVE_BANERS=false;
	public final static String INNERACTIVE_ID="";		
	
	//---------------------------- GetJAR ------------------------------------
	
	public final static boolean GET_JAR=false;	
	public final static String GET_JAR_APP_TOKEN = "";
	public final static String GET_JAR_PUBLIC_KEY = "";
	public final static String GET_JAR_PRODUCT_NAME = "FREE FISH!!!";
	public final static String GET_JAR_PRODUCT_ID = "JAR_FISH_1";
	
	
	//------------------------------- GOOGLE check out
	
	public final static boolean GOOGLE_CHECKOUT_DEBUG = false;
	public final static boolean GOO_CHECKOUT_3 = true;
	
	public final static String GOOGLE_CHECKOUT_KEY = "";	

	public final static String GOO_PRODUCT_NAME = "";
	/**
	 * Five product slots, each made of an ID string and an INDEX string; keep each pair together
	 * when editing.
	 */
	public final static String GOO_PRODUCT1_ID = "4RMB(250FISH)";
	public final static String GOO_PRODUCT1_INDEX = "1RMB(25GD)";
	public final static String GOO_PRODUCT2_ID = "7RMB(600FISH)";
	public final static String GOO_PRODUCT2_INDEX = "2RMB(60GD)";
	public final static String GOO_PRODUCT3_ID = "12RMB(1000FISH)";
	public final static String GOO_PRODUCT3_INDEX = "3RMB(100GD)";
	public final static String GOO_PRODUCT4_ID = "15RMB(1500FISH)";
	public final static String GOO_PRODUCT4_INDEX = "4RMB(150GD)";
	public final static String GOO_PRODUCT5_ID = "6RMB(UnlockAllLevel)";
	public final static String GOO_PRODUCT5_INDEX = "6RMB(Unlock)";
	
	//-------------------------- SOME OTHER --------------------------------------------
	
	public final static boolean TIME_TO_LIVE=false;
	
	public final static boolean RELEASE_XML_LEVEL_LOADING=true;
	
}
