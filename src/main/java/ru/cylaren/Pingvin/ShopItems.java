/*
 * Tracks the stock and on/off state of each purchasable item, indexed by the constants, and keeps
 * counts in default SharedPreferences under "ItemCount"+index. Two flags are kept apart:
 * `isSwitchedOn` reports the player's switch, while `isEnable` reports `isEnableForLevel`, which
 * gameplay reads. `doCheat` turns the switch into a per-level grant, spending stock only when the
 * level's `levelCheats` bit mask shows the item was not yet paid for. `onLevelLoad` reads that
 * mask from "LevelCheats"+levelId, so it has to run before `doCheat` on each level.
 */
package ru.cylaren.Pingvin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShopItems {	
        public static final int Life            =0;  
        public static final int SkipLevel       =1;
        public static final int Continue        =2;
        public static final int StarBlocked     =3;
        public static final int SmallSeal       =4;
        public static final int SlowSword       =5;
        public static final int OctopusBlocked  =6;
        public static final int SharkBlocked    =7;
        public static final int HoleBlocked     =8;
        public static final int WindDisabled    =9;
        public static final int IcebergNo       =10;
        public static final int OilDisabled     =11;
        public static final int DolphineUp      =12;
        public static final int CrackDisabled   =13;
        public static final int MeltDisabled    =14;
        
        public static final int Fish            =15;
        public static final int NUM       = 16;
        
        
	/**
	 * These starting counts of 2 apply only when nothing is saved yet, because `load` uses the
	 * current counts as its defaults.
	 */
	ShopItems(Context context){				
		for (int i=0; i<NUM; ++i)
			data[i] = new Item();
		data[SkipLevel].count = 2;
		data[Continue].count = 2;
		data[Life].count = 2;
		data[StarBlocked].count = 2;
		data[SmallSeal].count = 2;
		data[SlowSword].count = 2;
		data[OctopusBlocked].count = 2;
		data[SharkBlocked].count = 2;		
		load(context);
	}
	
	public void incItem(int item, int count) {
		data[item].count += count;
	}
	
	/**
	 * Spends one item only if the player has switched it on and has stock, and returns whether one
	 * was spent.
	 */
	public boolean decItem(int item) {
		if (data[item].isEnable == false) return false;
		if (data[item].count>0) {			
			data[item].count--;
			return true;
		}
		return false;
	}
	
	public void load(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (int i=0; i<data.length; ++i) {
			String str = "ItemCount"+i;
			data[i].count = prefs.getInt(str, data[i].count);
		}
	}
	
	public void save(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		
		for (int i=0; i<data.length; ++i) {
			String str = "ItemCount"+i;
			e.putInt(str, data[i].count);
		}
		e.commit();
		// ok, sendstat
		statItem(Fish, 50, 200, 500, 1000);
		statItem(Life, 5, 10, 50, 100);
		statItem(SkipLevel, 5, 10, 50, 100);
		statItem(Continue, 5, 10, 50, 100);
		Engine.doStatEvent("Language", Integer.toString( Level.vLanguage.ival ));
	}
	/**
	 * Reports the count under the first threshold it falls below. With Fish thresholds
	 * 50/200/500/1000, a count of 120 reports "200" and 1500 reports " > 1000".
	 */
	private void statItem(int item, int c1, int c2, int c3, int c4) {
		if (data[item].count < c1) Engine.doStatEvent("UserItems", Integer.toString( item ), 
				Integer.toString(c1));
		else  if (data[item].count < c2) Engine.doStatEvent("UserItems", Integer.toString( item ), 
				Integer.toString(c2));
		else if (data[item].count < c3) Engine.doStatEvent("UserItems", Integer.toString( item ), 
				Integer.toString(c3));
		else  if (data[item].count < c4) Engine.doStatEvent("UserItems", Integer.toString( item ), 
				Integer.toString(c4));
		else  Engine.doStatEvent("UserItems", Integer.toString( item ), " > "+c4);
	}
	
	/**
	 * Writes only this one item's count and sends no statistics.
	 */
	public void save(Context context, int item) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
				
			String str = "ItemCount"+item;
			e.putInt(str, data[item].count);
		
		e.commit();
	}
	
	public boolean isSwitchedOn(int item) {
		return data[item].isEnable;
	}
	public boolean isEnable(int item) {
		return data[item].isEnableForLevel;
	}
	public void setEnable(int item, boolean val) {
		// Switching on needs at least one item in stock, while switching off always applies.
		// `setEnableForce` skips the stock check.
		if (val && data[item].count <=0) return;
		data[item].isEnable = val;
	}
	public void setEnableForce(int item, boolean val) {		
		data[item].isEnable = val;
	}
	
	public void onLevelLoad(PingvinActivity activity, boolean withCheats, int levelId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Paid cheats for this level are loaded whether or not withCheats is set. With withCheats
		// false, every item is switched off and cleared for the level.
		levelCheats = prefs.getInt("LevelCheats"+levelId, 0);
		for (int i=0; i<NUM; ++i) {
			if (withCheats == false) {
				setEnable(i,false );
				data[i].isEnableForLevel = false;
			}
		}
	}
	
	static class Item {
		public int count = 0;
		public boolean isEnable = false;
		public boolean isEnableForLevel = false;
	}
	
	Item[] data = new Item[NUM];
	
	/**
	 * The level's three item slots map to mask bits 1, 2 and 4, and bit 8 pairs with item 0 (Life)
	 * through a3. Returns true if this item was already paid for on the level.
	 */
	public boolean checkCheat(int item, Level level) {
		int a0 = level.levelItemId[0]; 
		int a1 = level.levelItemId[1];
		int a2 = level.levelItemId[2];
		int a3 = 0;
		
		if(  item == a0 && (levelCheats&1)!=0) return true;
		if(  item == a1 && (levelCheats&2)!=0) return true;
		if(  item == a2 && (levelCheats&4)!=0) return true;
		if(  item == a3 && (levelCheats&8)!=0) return true;
		return false;
	}
	
	public void doCheat(int item, int levelId, PingvinActivity activity) {
		if (data[item].isEnable) {
			int a0 = activity.level.levelItemId[0]; 
			int a1 = activity.level.levelItemId[1];
			int a2 = activity.level.levelItemId[2];
			int a3 = 0;
			
			if(  item == a0 && (levelCheats&1)!=0) data[item].isEnableForLevel = true;
			else if(  item == a1 && (levelCheats&2)!=0) data[item].isEnableForLevel = true;
			else if(  item == a2 && (levelCheats&4)!=0) data[item].isEnableForLevel = true;
			else if(  item == a3 && (levelCheats&8)!=0) data[item].isEnableForLevel = true;
			else {
				// The item is not yet paid for on this level, so one unit is spent. On success its
				// bit is set and the mask is committed at once, so a replay of the level uses it
				// for free. An item outside the four slots sets no bit, so each later call spends
				// again.
				data[item].isEnableForLevel = decItem(item);
				if (data[item].isEnableForLevel) {
					if (item == a0) levelCheats |= 1;
					else if (item == a1) levelCheats |= 2;
					else if (item == a2) levelCheats |= 4;
					else if (item == a3) levelCheats |= 8;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor e = prefs.edit();
					e.putInt("LevelCheats"+levelId, levelCheats);
					e.commit();
					
				}
			}
		} else
			data[item].isEnableForLevel = false;
	}
	public int levelCheats = 0;

	public int getNumItems(int item) {
		return data[item].count;
	}

	/**
	 * Takes num units at once, ignoring the switch. For example, count 5 with num 3 leaves 2. With
	 * too few units the count stays unchanged and the result is false.
	 */
	public boolean decItem(int item, int num) {
		if (data[item].count>= num) {			
			data[item].count -= num;
			return true;
		}
		return false;
	}

	
	
}
