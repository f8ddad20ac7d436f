/*
 * Loads the game's configuration and text tables, connects to a native engine library, and handles
 * in-app payments and analytics events. The constructor reads CVar values from a bundled XML
 * resource and then from a private file. It then starts a background thread that parses the
 * retails XML into named columns and fills the public arrays, strings and constants from them, and
 * it passes a value derived from the classes.dex CRC to the native init before calling save.
 * engineIsLoaded turns true only after that thread finishes. Purchases come through letsPay with
 * GameInterface or through the IabHelper listeners, and both credit fish by adding to the shared
 * fishToAdd counter.
 */
package ru.cylaren.Pingvin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import cn.cmgame.billing.api.GameInterface;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.i.free.pay.PayInfo;
import com.solsavex.penguinjump.R;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.cylaren.GameEngine.CVar;
import ru.cylaren.GameEngine.util.IabHelper;
import ru.cylaren.GameEngine.util.IabResult;
import ru.cylaren.GameEngine.util.Inventory;
import ru.cylaren.GameEngine.util.Purchase;

public class Engine
{					
	native void save();
	public native int next(int score);
	
	/**
	 * Set true by the loader thread only after loadTables and postload have run; volatile, so
	 * other threads see the write without locking.
	 */
	public volatile boolean engineIsLoaded = false;
	
	static CVar vNoAds;
	static CVar vTapPoints;
	
	/**
	 * Runs once when the class is initialized, so the native library is loaded before any instance
	 * calls a native method; both CVars are shared by all instances.
	 */
	static
	{
		System.loadLibrary("engine");
		vNoAds = CVar.create("NoAds", 0.0f, "");
		vTapPoints = CVar.create("TapJoyPoints", 0.0f, "");
	}
	
	public Engine()
	{								
		// Bundled CVar defaults are read first and the private file after them; a failure in
		// either load is swallowed and construction goes on.
		XmlResourceParser xrp = App.sInstance.getResources().getXml(R.xml.cvars);
		try
		{			
			CVar.load(xrp);
		}
		catch (Exception e)
		{	
			
		}
		FileInputStream fis = null;
		try
		{
			// When the file doesn't exist yet, openFileInput throws FileNotFoundException, the
			// catch swallows it and fis stays null, so the close below is skipped.
			fis = App.sInstance.openFileInput("pingvin_cvars");
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(fis, null);
			CVar.load(xpp);
		}
		catch (Exception e)
		{			
		}
		try
		{
			if (fis != null) fis.close();
		}
		catch (IOException e)
		{
		}
		
		// Table loading runs off the calling thread. postload sits outside the try, so it runs
		// even if loadTables fails, and an exception thrown by postload ends the thread before
		// engineIsLoaded is set.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					loadTables(App.sInstance);
				}
				catch (Exception e)
				{					
				}
				postload();
				engineIsLoaded = true;
			}
		});
		thread.start();
		
		boolean isDebug = false;
		long crc = 0;
		// FLAG_DEBUGGABLE is one bit of the flags mask, so a nonzero AND means the app is built as
		// debuggable.
		if(0 != (App.sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
			isDebug = true;
		 
		try
		{
			// sourceDir is the path of the installed APK, opened as a zip; getCrc returns the
			// stored CRC-32 of classes.dex, or -1 if unknown, and an IOException leaves crc at 0.
			ZipFile zf = new ZipFile(App.sInstance.getApplicationInfo().sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			crc = ze.getCrc();
		}
		catch (IOException e)
		{			
		}
		
		// debuggable builds hand 0 to the native side instead of the dex checksum
		init((isDebug ? 0 : 1) * crc);

		save();
	}
	
	private native void init(long crc);
		
	/**
	 * One element of the retails XML; val holds its attribute values in document order, one value
	 * per table row.
	 */
	static class Column
	{
		String[] val;
	}
	
	/**
	 * Keyed by table name, a dot and element name: a table whose first attribute is Store with a
	 * child element fish gives "Store.fish". loadTables fills it and doIntCol and doStrCol read
	 * it.
	 */
	HashMap<String, Column> mColumns = new HashMap<String, Column>();
	public int[] cheats3;	
	public int[] cheats6;
	public int[] cheats9;
	public int[] cheats12;	
	public int[] fish;
	public String[] fonts_mapping;
	public String[] usd;
	public String[] id;
	
	public String[] ach_id;
	public int[] beginner;
	public int[] expert;
	public int[] master;
	public String[] Price_B;
	public String[] Price_E;
	public String[] Price_M;
	
	/**
	 * Reset to false at the start of loadTables; postload rewrites the font mappings only when it
	 * is true.
	 */
	boolean fromSD = false;
	
	/**
	 * A named UI string. The constructor registers each instance in allStrids, and changeLanguage
	 * sets val from the matching row, so val is null until a language with a matching row is
	 * applied. Its own id field shadows the outer array field id.
	 */
	public class Strid
	{
		Strid(String aId)
		{
			id = aId;
			allStrids.add(this);
		}
		
		String val;
		String id;
	}
	
	/**
	 * A named integer registered in allConsts; loadConsts fills val, which stays 0 if no row
	 * matches.
	 */
	public class Const
	{
		Const(String aId)
		{
			id = aId;
			allConsts.add(this);
		}
		
		int val;
		String id;
	}
	
	/**
	 * Declared before every Strid and Const field because instance initializers run in textual
	 * order; placed below them, these lists would still be null when the constructors call add.
	 */
	ArrayList<Strid> allStrids = new ArrayList<Strid>();
	
	ArrayList<Const> allConsts = new ArrayList<Const>();		
	Const cFISH_NEED_TO_UNLOCK_POACHERS = new Const("FISH_NEED_TO_UNLOCK_POACHERS");
	Const cFISH_NEED_TO_UNLOCK_PANDA = new Const("FISH_NEED_TO_UNLOCK_PANDA");
	Const cFISH_NEED_TO_UNLOCK_ROBOT = new Const("FISH_NEED_TO_UNLOCK_ROBOT");
	Const cFISH_NEED_TO_UNLOCK_ALL_LEVELS = new Const("FISH_NEED_TO_UNLOCK_ALL_LEVELS");
	Const cFISH_NEED_TO_BUY_POVERUPS_PACK = new Const("FISH_NEED_TO_BUY_POVERUPS_PACK");
	Const cFISH_NEED_TO_NO_ADS = new Const("FISH_NEED_TO_NO_ADS");
	
	Strid strYOU_CHARGED = new Strid("YOU_CHARGED");
	Strid strSHARE_SUBJ = new Strid("SHARE_SUBJ");
	Strid strLOGO_SCREEN_NAME_STORE = new Strid("LOGO_SCREEN_NAME_STORE");
	Strid strLOGO_SCREEN_NAME_AWARDS = new Strid("LOGO_SCREEN_NAME_AWARDS");
	Strid strLOGO_SCREEN_NAME_CLEAR = new Strid("LOGO_SCREEN_NAME_CLEAR");
	Strid strLOGO_SCREEN_NAME_CHEATS = new Strid("LOGO_SCREEN_NAME_CHEATS");
	Strid strLOGO_SCREEN_NAME_GAMEOVER = new Strid("LOGO_SCREEN_NAME_GAMEOVER");
	Strid strLOGO_SCREEN_NAME_OPTIONS = new Strid("LOGO_SCREEN_NAME_OPTIONS");
	Strid strLOGO_SCREEN_NAME_PAUSE = new Strid("LOGO_SCREEN_NAME_PAUSE");
	Strid strLOGO_SCREEN_NAME_COLLECTIONS = new Strid("LOGO_SCREEN_NAME_COLLECTIONS");
	Strid strLOGO_SCREEN_NAME_LIKE = new Strid("LOGO_SCREEN_NAME_LIKE");
	Strid strLOGO_SCREEN_NAME_PACK_METEORITE = new Strid("LOGO_SCREEN_NAME_PACK_METEORITE");
	Strid strLOGO_SCREEN_NAME_PACK_POACHERS = new Strid("LOGO_SCREEN_NAME_PACK_POACHERS");
	Strid strLOGO_SCREEN_NAME_PACK_COMING_SOON = new Strid("LOGO_SCREEN_NAME_PACK_COMING_SOON");
	Strid strSPECIAL_ALL_LEVELS_LOGO = new Strid("SPECIAL_ALL_LEVELS_LOGO");
	Strid strSPECIAL_POACHERS_LOGO = new Strid("SPECIAL_POACHERS_LOGO");
	Strid strSPECIAL_FULL_VERSION_LOGO = new Strid("SPECIAL_FULL_VERSION_LOGO");
	Strid strSPECIAL_POWERUPS_LOGO = new Strid("SPECIAL_POWERUPS_LOGO");
	Strid strSPECIAL_FREE_FISH_LOGO = new Strid("SPECIAL_FREE_FISH_LOGO");
	Strid strSPECIAL_NO_ADS_LOGO = new Strid("SPECIAL_NO_ADS_LOGO");
	Strid strSPECIAL_ALL_LEVELS_DESCRIPTION = new Strid("SPECIAL_ALL_LEVELS_DESCRIPTION");
	Strid strSPECIAL_POACHERS_DESCRIPTION = new Strid("SPECIAL_POACHERS_DESCRIPTION");
	Strid strSPECIAL_FULL_VERSION_DESCRIPTION = new Strid("SPECIAL_FULL_VERSION_DESCRIPTION");
	Strid strSPECIAL_POWERUPS_DESCRIPTION = new Strid("SPECIAL_POWERUPS_DESCRIPTION");
	Strid strSPECIAL_FREE_FISH_DESCRIPTION = new Strid("SPECIAL_FREE_FISH_DESCRIPTION");
	Strid strSPECIAL_NO_ADS_DESCRIPTION = new Strid("SPECIAL_NO_ADS_DESCRIPTION");
	Strid strCHARACTER_NAME_PENGUIN = new Strid("CHARACTER_NAME_PENGUIN");
	Strid strCHARACTER_NAME_ANDROID = new Strid("CHARACTER_NAME_ANDROID");
	Strid strCHARACTER_NAME_PANDA = new Strid("CHARACTER_NAME_PANDA");
	Strid strCHARACTER_PENGUIN_DESC = new Strid("CHARACTER_PENGUIN_DESC");
	Strid strCHARACTER_ANDROID_DESC = new Strid("CHARACTER_ANDROID_DESC");
	Strid strCHARACTER_PANDA_DESC = new Strid("CHARACTER_PANDA_DESC");	
	Strid strCHARACTER_SELECT = new Strid("CHARACTER_SELECT");	
	Strid strDIALOG_CHEAT_TEXT = new Strid("DIALOG_CHEAT_TEXT");
	Strid strDIALOG_TUTORIAL_SKIP_TEXT = new Strid("DIALOG_TUTORIAL_SKIP_TEXT");
	Strid strDIALOG_USE_CHEAT = new Strid("DIALOG_USE_CHEAT");
	Strid strDIALOG_USE_CHEAT_OVER = new Strid("DIALOG_USE_CHEAT_OVER");
	Strid strDIALOG_RATING = new Strid("DIALOG_RATING");
	Strid strDIALOG_EXIT = new Strid("DIALOG_EXIT");
	Strid strDIALOG_NOT_ENOUGH_FISH = new Strid("DIALOG_NOT_ENOUGH_FISH");
	Strid strDIALOG_CONFIRM_PURCHASE = new Strid("DIALOG_CONFIRM_PURCHASE");
	Strid strGAME_LEVEL_NUMBER = new Strid("GAME_LEVEL_NUMBER");
	Strid strGAME_TUTORIAL_LEFT_TEXT = new Strid("GAME_TUTORIAL_LEFT_TEXT");
	Strid strGAME_TUTORIAL_RIGHT_TEXT = new Strid("GAME_TUTORIAL_RIGHT_TEXT");
	Strid strGAME_TUTORIAL_BACKWARD_TEXT = new Strid("GAME_TUTORIAL_BACKWARD_TEXT");
	Strid strGAME_TUTORIAL_FORWARD_TEXT = new Strid("GAME_TUTORIAL_FORWARD_TEXT");
	Strid strGAME_TUTORIAL_CENTER_TEXT = new Strid("GAME_TUTORIAL_CENTER_TEXT");	
	Strid strCOLLECTION_TEXT_1 = new Strid("COLLECTION_TEXT_1");
	Strid strCOLLECTION_TEXT_2 = new Strid("COLLECTION_TEXT_2");
	Strid strCOLLECTION_TEXT_3 = new Strid("COLLECTION_TEXT_3");
	Strid strCOLLECTION_TEXT_4 = new Strid("COLLECTION_TEXT_4");
	Strid strAWARDS_RANK_BEGINNER = new Strid("AWARDS_RANK_BEGINNER");
	Strid strAWARDS_RANK_EXPERT = new Strid("AWARDS_RANK_EXPERT");
	Strid strAWARDS_RANK_MASTER = new Strid("AWARDS_RANK_MASTER");
	Strid strAWARDS_PERCENTAGE = new Strid("AWARDS_PERCENTAGE");
	Strid strGET_AWARD = new Strid("GET_AWARD");
	Strid strBUTTON_LANGUAGE = new Strid("BUTTON_LANGUAGE");
	Strid strBUTTON_PLAY = new Strid("BUTTON_PLAY");
	Strid strBUTTON_STORE = new Strid("BUTTON_STORE");
	Strid strBUTTON_SKIP_LEVEL = new Strid("BUTTON_SKIP_LEVEL");
	Strid strBUTTON_RESPAWN = new Strid("BUTTON_RESPAWN");
	Strid strBUTTON_CHEATS = new Strid("BUTTON_CHEATS");
	Strid strBUTTON_UNLOCK = new Strid("BUTTON_UNLOCK");
	Strid strBUTTON_YES = new Strid("BUTTON_YES");
	Strid strBUTTON_NO = new Strid("BUTTON_NO");
	Strid strBUTTON_AWARDS = new Strid("BUTTON_AWARDS");
	Strid strBUTTON_LATER = new Strid("BUTTON_LATER");
	Strid strBUTTON_RATE = new Strid("BUTTON_RATE");	
	Strid strBUTTON_OFFERWALL = new Strid("BUTTON_OFFERWALL");	
	Strid strBUTTON_GET_IT = new Strid("BUTTON_GET_IT");
	
	/**
	 * Array entries register in allStrids like the single fields, so they are translated too;
	 * index n holds CLEARBOARD_CONGRATS_n_STAR.
	 */
	Strid[] strCLEARBOARD_CONGRATS_STAR =
	{
		new Strid("CLEARBOARD_CONGRATS_0_STAR"),
		new Strid("CLEARBOARD_CONGRATS_1_STAR"),
		new Strid("CLEARBOARD_CONGRATS_2_STAR"),
		new Strid("CLEARBOARD_CONGRATS_3_STAR"),
		new Strid("CLEARBOARD_CONGRATS_4_STAR"),
		new Strid("CLEARBOARD_CONGRATS_5_STAR")
	};

	Strid strCLEARBOARD_SIGNET = new Strid("CLEARBOARD_SIGNET");	
	Strid strCLEARBOARD_SCORING_TIME = new Strid("CLEARBOARD_SCORING_TIME");
	Strid strCLEARBOARD_SCORING_FISH = new Strid("CLEARBOARD_SCORING_FISH");
	Strid strCLEARBOARD_SCORING_FLAG = new Strid("CLEARBOARD_SCORING_FLAG");
	Strid strCLEARBOARD_SCORING_FINAL = new Strid("CLEARBOARD_SCORING_FINAL");	
	Strid[] strSHOP_TEXT =
	{
		new Strid("SHOP_TEXT_LIFE"),
		new Strid("SHOP_TEXT_SKIP"),
		new Strid("SHOP_TEXT_RESPAWN"),
		new Strid("SHOP_TEXT_STAR"),
		new Strid("SHOP_TEXT_SEAL"),
		new Strid("SHOP_TEXT_FISH"),
		new Strid("SHOP_TEXT_OCTO"),
		new Strid("SHOP_TEXT_SHARK"),
		new Strid("SHOP_TEXT_HOLE"),
		new Strid("SHOP_TEXT_WIND"),
		new Strid("SHOP_TEXT_ICEBERG"),
		new Strid("SHOP_TEXT_OIL"),
		new Strid("SHOP_TEXT_DOLPHIN"),
		new Strid("SHOP_TEXT_CRACK"),
		new Strid("SHOP_TEXT_MELT")		
	};		
	
	/**
	 * Set by changeLanguage as parallel arrays: strings[i] is the current-language text for the
	 * key stringsId[i].
	 */
	public String[] strings;
	public String[] stringsId;	
	public String[] achiveText;
		
	/**
	 * Walks the compiled retails XML and turns every element other than table into a Column under
	 * the key "tableName.element". The parser is closed in the finally block however the read
	 * ends. Exceptions reach the caller, and columns read before a failure stay in mColumns.
	 */
	private void loadTables(Context context) throws XmlPullParserException, IOException
	{				
		XmlResourceParser xrp;
		xrp = context.getResources().getXml(R.xml.retails);
		
		fromSD = false;
														
		String tableName = "";
		// closed however the read ends, so no parser is left open
		try
		{
			// The first next moves from the document start to the root start tag and the second
			// moves past it, so the root element is never stored as a column; the loop then begins
			// with the current event rather than skipping it.
			xrp.next();
			xrp.next();
	
			for (int event = xrp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xrp.next())
			{
				switch (event)
				{
					case XmlPullParser.START_TAG:	
						{
							String tagName = xrp.getName();
							if(tagName.equals("table"))
							{							
								// Attribute 0 of a table element is taken as its name, and every
								// element up to the next table gets it as prefix; an element
								// before any table is keyed with a leading "." only.
								tableName = xrp.getAttributeValue(0);
								Log.d("tableName", tableName);
							}
							else
							{
								Log.d("column", tagName);
								String cName = tableName + "." + tagName;
								Column newCol = new Column();
								// A repeated key replaces the earlier column.
								mColumns.put(cName, newCol);
							
								int nattr = xrp.getAttributeCount();
								newCol.val = new String[nattr];
							
								for(int k = 0 ; k < nattr; ++k)
								{
									newCol.val[k] = xrp.getAttributeValue(k);
								}	
							}
						}
						break;
				}
			}
		}
		finally
		{
			xrp.close();
		}
	}
	
	/**
	 * Pending fish credited by the billing callbacks; they can run on other threads, so updates
	 * use addAndGet instead of a plain int.
	 */
	public AtomicInteger fishToAdd = new AtomicInteger(0);

	int RC_REQUEST = 9999;
	
	/**
	 * Reserved product ids that Google Play in-app billing answers with fixed test responses.
	 */
	static final String TEST_GOO_1 = "android.test.purchased";
	static final String TEST_GOO_2 = "android.test.canceled";
	static final String TEST_GOO_3 = "android.test.refunded";
	static final String TEST_GOO_4 = "android.test.item_unavailable";
	
	/**
	 * Copies columns out of mColumns into typed arrays. Each doIntCol or doStrCol call needs its
	 * column to exist, so a missing column throws before the language and constants are applied.
	 */
	private void postload()
	{
		cheats3 = doIntCol("Cheats.three");		
		cheats6 = doIntCol("Cheats.six");
		cheats9 = doIntCol("Cheats.nine");
		cheats12 = doIntCol("Cheats.twelve");
		
		fish = doIntCol("Store.fish");		
		usd =  doStrCol("Store.usd");
		id = doStrCol("Cheats.id");
		
		ach_id = doStrCol("Achievements.id");
		beginner = doIntCol("Achievements.beginner");		
		expert = doIntCol("Achievements.expert");
		master = doIntCol("Achievements.master");		
		Price_B = doStrCol("Achievements.Prise_B");
		Price_E = doStrCol("Achievements.Prise_E");
		Price_M = doStrCol("Achievements.Prise_M");
			
		fonts_mapping = doStrCol("Fonts.all");
		// String.replace is literal, not a regex, so each bracketed double backslash becomes a
		// bracketed single backslash.
		if(fromSD)
		{
			for(int i = 0; i < fonts_mapping.length; ++i)
			{
				fonts_mapping[i] = fonts_mapping[i].replace("[\\\\]", "[\\]");
			}
		}
				
		// A negative value means no language is stored yet: it defaults to index 0 and switches to
		// 1 only when the system locale language is "ru".
		if(Level.vLanguage.ival < 0)		
		{
			Level.vLanguage.set(0);
			String loc = Locale.getDefault().getLanguage();
			if(loc != null)					
			{
				if(loc.equals("ru"))			
					Level.vLanguage.set(1);
			}
		}
		
		changeLanguage(Level.vLanguage.ival);
		
		loadConsts();
	}
	
	/**
	 * For each registered Const, a linear search of Constants.id finds the first equal row and the
	 * value at the same index of Constants.value is taken. If ids[2] is FISH_NEED_TO_NO_ADS, that
	 * Const gets vals[2]. Constants.value must be at least as long as Constants.id.
	 */
	private void loadConsts()
	{
		String[] ids = doStrCol("Constants.id");
		int[] vals = doIntCol("Constants.value");		
		for(Const cid : allConsts)
		{			
			int i;
			int len = ids.length;
			
			for(i = 0 ; i < len; ++i)
			{
				if(ids[i].equals(cid.id))
					break;
			}
			
			if(i < len)
				cid.val = vals[i];
		}
	}
		
	/**
	 * id indexes both column lists: 0 en, 1 ru, 2 es, 3 pt, 4 fr, 5 it, 6 de; anything else throws
	 * ArrayIndexOutOfBoundsException. Each Strid takes the text at the row where Strings.id
	 * matches its key. With id 1 and stringsId[3] equal to BUTTON_PLAY, strBUTTON_PLAY gets
	 * Strings.ru[3]. A Strid with no match keeps its previous value.
	 */
	public void changeLanguage(int id)
	{
		String[] cols = {"Achievements.en", "Achievements.ru", "Achievements.es", "Achievements.pt", "Achievements.fr", "Achievements.it", "Achievements.de"};
		String[] cols2 = {"Strings.en", "Strings.ru", "Strings.es", "Strings.pt", "Strings.fr", "Strings.it", "Strings.de"};
		
		achiveText = doStrCol(cols[id]);		
		stringsId = doStrCol("Strings.id");
		strings = doStrCol(cols2[id]);
		
		for(Strid strid : allStrids)
		{
			int i;
			int len = stringsId.length;
			
			for(i = 0 ; i < len; ++i)
			{
				if(stringsId[i].equals(strid.id))
					break;
			}
			
			if(i < len)
				strid.val = strings[i];
		}
		
	}
	
	/**
	 * Parses each cell of the named column; a cell that isn't a valid int becomes 0, so {"250",
	 * "x"} gives {250, 0}. If the name is not in the map, get returns null and col.val throws
	 * NullPointerException.
	 */
	private int[] doIntCol(String colName)
	{
		Column col = mColumns.get(colName);
		int[] data = new int[col.val.length];
		for(int k = 0 ; k < col.val.length; ++k)
		{
			try
			{
				data[k] = Integer.parseInt(col.val[k]);	
			}
			catch (NumberFormatException e)
			{
				data[k] = 0;
			}
		}
		
		return data;
	}

	/**
	 * Returns a new array holding the column's values, so callers such as the font rewrite in
	 * postload change entries without touching mColumns. A missing name throws
	 * NullPointerException.
	 */
	private String[] doStrCol(String colName)
	{
		Column col = mColumns.get(colName);
		String[] data = new String[col.val.length];
		for(int k = 0 ; k < col.val.length; ++k)
		{			
			data[k] = col.val[k];
		}
		
		return data;
	}
	
	boolean isPaying = false;
		    
	/**
	 * Starts a GameInterface billing flow for productId. PayInfo.init runs before the lookups, and
	 * PayInfo.BillingIndex and PayInfo.nub must both contain productId. The result arrives in one
	 * of three callbacks.
	 */
	public void letsPay(final String productId, final PingvinActivity act)
	{				
		System.out.println("11111111111111111111111111111111111111111");
		Gui.bIsDrawMainmenu = false;
					
		PayInfo.init();
		
		// doBilling is started through runOnUiThread so it runs on the activity's main thread.
		act.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GameInterface.BillingCallback billingCallback = new GameInterface.BillingCallback()
				{
					@Override
					public void onBillingSuccess(String billingIndex)
					{						
						// Credits the amount PayInfo.nub holds for productId; if there is no
						// entry, get returns null and intValue throws.
						fishToAdd.addAndGet(PayInfo.nub.get(productId).intValue());
						
						 MobclickAgent.onEvent(act,"CM_PJ_"+productId+"_Paysuccess");
						 
						 System.out.println("OK");
						// Each of the three outcomes clears Gui.dyz_flag.
						Gui.dyz_flag=false;
						Log.e("flag", "Statistics_OK");
					}
					@Override
					public void onBillingFail(String billingIndex)
					{	
						System.out.println("FAIL");
						Gui.dyz_flag=false;
						Log.e("flag", "Statistics_FAIL");
					}
					@Override
					public void onUserOperCancel(String billingIndex)
					{
						Gui.dyz_flag=false;
						Log.e("flag", "Statistics_CANCEL");
						System.out.println("cancel");
					}

				};
				GameInterface.doBilling(act, true, true, PayInfo.BillingIndex
						.get(productId), billingCallback);
			}
		});
	}
	
	/**
	 * True while an inventory query started here is pending; the setup callback checks it so a
	 * second query is not started, and the inventory, purchase and consume listeners clear it.
	 */
	volatile boolean setWaitScreen = false;	
	 
	/**
	 * Forwards the activity result to mHelper and returns its answer. Any exception, including
	 * mHelper being null before createGoogleCheckout3 runs, is reported as a stat event and gives
	 * false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{				
		boolean res = false;		
		try
		{
			res = mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e)
		{
			doStatEvent("Error", "handleActivityResult", e.getMessage());   
		}
		
		return res;
	}
	
    IabHelper mHelper;
    
    /**
     * Creates the IabHelper and starts setup. A setup failure is only reported. On success, an
     * inventory query restores purchases through mGotInventoryListener, and a failure to start it
     * clears setWaitScreen again.
     */
    void createGoogleCheckout3()
    {
        String base64EncodedPublicKey = "";
        mHelper = new IabHelper(App.sInstance, base64EncodedPublicKey);
        
        mHelper.enableDebugLogging(false);
        
        try
		{
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
	        {
	            @Override
	            public void onIabSetupFinished(IabResult result)
	            {	            	
	                if (!result.isSuccess())
	                {	                	
	                    complain("Problem setting up in-app billing: " + result);
	                }
	                else
	                {    
	                	try
						{
			                if(!setWaitScreen)
			                {			                			                	
			                	setWaitScreen = true;			                		
			                	mHelper.queryInventoryAsync(mGotInventoryListener);			                	
			                }
						}
	                	catch (Exception e)
						{
	                		setWaitScreen = false;
	                		doStatEvent("Error", "queryInventoryAsync", e.getMessage());
						}
	                }
	            }
	       });
		}
	   catch (Exception e)
		{
	    	doStatEvent("Error", "createGoogleCheckout3", e.getMessage());
		}
    }

    /**
     * Dispose runs only on a live helper, and the field is then nulled, so repeated calls do
     * nothing.
     */
    void destroyGoogleCheckout3()
    {
        if (mHelper != null) {mHelper.dispose(); mHelper = null;}
    }
    
    /**
     * Messages are sent as analytics events, not shown to the user; complain adds the prefix
     * "Error: ".
     */
    void alert(String message)
    {
    	doStatEvent("alert_g3", message);
    }
    
    void complain(String message)
    {
        alert("Error: " + message);
    }

	/**
	 * Clears setWaitScreen, then credits a successful purchase by matching its SKU to an index in
	 * pros. Index i takes fish[i] from the Store.fish column, so "7RMB(600FISH)" at index 1 adds
	 * fish[1]. The purchase is then consumed, and an unknown SKU is only logged as PAIDNO.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
       = new IabHelper.OnIabPurchaseFinishedListener()
        {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase)
            {    			
            	setWaitScreen = false;
            	
       			if (result.isFailure())
       			{        				
        			doStatEvent("info", "result.isFailure()", result.getMessage());
       			}     			 				
       			else
       			{       				
       				String[] pros = {"4RMB(250FISH)", "7RMB(600FISH)", "12RMB(1000FISH)", "15RMB(1500FISH)"}; 

    				for(int i = 0 ; i < 4 ; ++i)
    				{
    					if(purchase.getSku().equals(pros[i]))
    					{    						
    						fishToAdd.addAndGet(fish[i]);
    						removeAds();
    						doStatEvent("PAID", "GOO3", pros[i]);
    						alert(strYOU_CHARGED.val);

    						try
    						{
    							// Consuming marks the purchase as used so the same SKU can be
    							// bought again; the return stops after the first matching SKU.
    							mHelper.consumeAsync(purchase, mConsumeFinishedListener);    
    						}
    						catch (Exception e)
    						{
    			    			doStatEvent("Error", "createGoogleCheckout3", e.getMessage());
    						}
    	                	return;
    					}
    				}
    				
    				doStatEvent("PAIDNO", "GOO3", purchase.getSku());
       			}
            }
        };
    
	/**
	 * Restores owned purchases: each of the four SKUs found in the inventory adds fish[i], turns
	 * on no-ads and joins purchs. fish comes from postload on the loader thread, so this depends
	 * on loading having finished.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
    = new IabHelper.QueryInventoryFinishedListener()
     {
         @Override
         public void onQueryInventoryFinished(IabResult result, Inventory inventory)
         {  
         	setWaitScreen = false;
            if (result.isFailure()) { 
            	doStatEvent("info", "Failed to query inventory: ", result.getMessage());
                return;
            }
            else
            {
            	String[] pros = {"4RMB(250FISH)", "7RMB(600FISH)", "12RMB(1000FISH)", "15RMB(1500FISH)"};
            	List<Purchase> purchs = new ArrayList<Purchase>();

				for(int i = 0 ; i < 4 ; ++i)
				{
					boolean isBought = inventory.hasPurchase(pros[i]);
					if(isBought)
					{    						
						fishToAdd.addAndGet(fish[i]);
						removeAds();
						purchs.add(inventory.getPurchase(pros[i]));
						doStatEvent("RESTORE", "GOO3", pros[i]);
                	}           								
				}
				
				// All restored purchases are consumed in one batch, so the same credits are not
				// granted again on the next query.
				if(!purchs.isEmpty())
				{
		            try
					{
						mHelper.consumeAsync(purchs, mConsumeFinishedListener);
					}
		            catch (Exception e)
					{
		    			doStatEvent("Error", "createGoogleCheckout3", e.getMessage());
					}
				}
            }
         }
     };
     
     /**
      * results is read by the same index as purchases, so result i belongs to purchase i; each
      * outcome is only logged.
      */
     IabHelper.OnConsumeMultiFinishedListener mConsumeFinishedListener 
     = new IabHelper.OnConsumeMultiFinishedListener()
      {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
		{
			setWaitScreen = false;					
			
			for (int i = 0; i < purchases.size(); i++)
            {    					
    			IabResult result = results.get(i);		    			
    			
    			if (result.isSuccess())
    				doStatEvent("info", "onConsumeFinished", purchases.get(i).getSku());
    			else    				
    				doStatEvent("error", "onConsumeFinished", purchases.get(i).getSku());
            }
		}
      	};
      	
    /**
     * Points EasyTracker at the context and stores the Flurry key; a null key makes every Flurry
     * call in this class a no-op.
     */
    public static void startStat(Context c, String key, boolean needFlurryAds)
    {     
    	EasyTracker.getInstance().setContext(c);
    	flurryKey = key;
    	if(flurryKey != null)
    		FlurryAgent.onStartSession(c, key);
    }
    
    public static void stopStat(Context c)
    {    	
    	if(flurryKey != null)
    		FlurryAgent.onEndSession(c);
    }
    
    static String flurryKey = null;
    
    /**
     * Always sends to EasyTracker with value 0. Flurry gets the parts joined by underscores, so
     * ("Error", "x", "y") logs "Error_x_y", but only once a key is set and never for the category
     * "GameEvent".
     */
    public static void doStatEvent(String category, String action, String label)
    {    	
    	EasyTracker.getTracker().sendEvent(category, action , label, 0L);
    	
    	if(flurryKey != null)
    	{
        	if(!category.equals("GameEvent") )
        		FlurryAgent.logEvent(category + "_" + action + "_" + label);
    	}
    	
    }
    
    /**
     * Same routing as the three-argument form, with a null label and a Flurry name of
     * category_action.
     */
    public static void doStatEvent(String category, String action)
    {
    	EasyTracker.getTracker().sendEvent(category, action , null, 0L);
    	if(flurryKey != null)
    	{
    		if( !category.equals("GameEvent") )
    			FlurryAgent.logEvent(category + "_" + action);
    	}
    	
    }
    
    /**
     * Unlike doStatEvent, this has no GameEvent filter: every page goes to Flurry while a key is
     * set.
     */
    public static void doStatPage(String name)
    {
    	EasyTracker.getTracker().sendView(name);
    	if(flurryKey != null)
    		FlurryAgent.logEvent(name);
    }
    
    /**
     * Uses the same product-to-index mapping as the purchase listener: a known productId adds
     * fish[i] and turns on no-ads. An unknown id credits nothing but is still logged.
     */
    private void giveFish(String productId, String ev1, String ev2, String ev3)
    {
    	if(productId.equals("4RMB(250FISH)"))
    	{
    		fishToAdd.addAndGet(fish[0]);
    		removeAds();
    	}
    	else if(productId.equals("7RMB(600FISH)"))
    	{
    		fishToAdd.addAndGet(fish[1]);
    		removeAds();
    	}
    	else if(productId.equals("12RMB(1000FISH)"))
    	{
    		fishToAdd.addAndGet(fish[2]);
    		removeAds();
    	}
    	else if(productId.equals("15RMB(1500FISH)"))
    	{
    		fishToAdd.addAndGet(fish[3]);
    		removeAds();
    	}

    	 // A null ev3 selects the two-argument event, so no null label is joined into the Flurry
    	 // name.
    	 if(ev3 != null)
    	 	doStatEvent(ev1, ev2, ev3);
    	 else
    		doStatEvent(ev1, ev2);
    }

	/**
	 * Sets the static NoAds CVar, so the setting is shared by every Engine instance.
	 */
	public void removeAds()
	{
		vNoAds.set(1);	
	}
	
	/**
	 * Any nonzero ival on the NoAds CVar counts as ads removed.
	 */
	public boolean isNoAds()
	{
		return vNoAds.ival != 0;
	}
}
