/*
 * Tracks achievement progress. Play events are added as single characters to a log string between
 * startEvents and stopEvents, and stopEvents runs each achievement's regular expression over that
 * log, or over ink regions of it, adding matches to per-achievement counts. addAch compares each
 * count with the engine's beginner, expert and master thresholds to post notifications and award
 * shop items through doPrize. load and save keep counts and display states in default shared
 * preferences, and checkNotify raises the states once thresholds are reached.
 */
package ru.cylaren.Pingvin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Achievements {
	/**
	 * Achievement ids run from 0 to 54 and index data and the engine's threshold and prize arrays;
	 * NUM is the length of those arrays.
	 */
	public final static int Jump=0; 
	public final static int Fish=1; 
	public final static int Diving=2;  
	public final static int Danger_Jump=3;
	public final static int Breaking_Ice=4;
	public final static int Fastfood=5;  	
	public final static int Sting=6;
	public final static int Blind=7;		
	public final static int Hole=8;	
  public final static int Fat_Thing=9;  	
  public final static int Sky=10;  	
	public final static int Starway=11;		
	public final static int Stardead=12; 	
	public final static int Rider=13;	
	public final static int Rain=14;  	
	public final static int Push=15; 	
	public final static int Ice_Jumper=16;  	
	public final static int Octo_Jumper=17;  	
	public final static int Star_Jumper=18;	
	public final static int Circus=19;  	
	public final static int Dodge=20;  	
	public final static int Obstacle=21;
	public final static int Blind_Food=22;  	
	public final static int Blind_Diver=23;
	public final static int Blind_Misstake=24;  	
	public final static int Blind_Sting=25;  	
	public final static int Bad_Karma=26;
	public final static int Bad_Day=27;  	
	public final static int Lucky=28;  	
	public final static int Slipping=29;  	
	public final static int Trick=30;  	
	public final static int Acrobat=31;  	
	public final static int Long_Jump=32;		
	public final static int Long_Dive=33;  	
	public final static int Robin_Hood=34;
	public final static int Meteorite_Clear=35;
	public final static int Poachers_Clear=36;
	public final static int Feather=37;
	public final static int Wrong_Place=38;
	public final static int Spring_Coming=39;
	public final static int Vortex=40;
	public final static int Hard_Rock=41;
	public final static int Hard_Rock_Dead=42;
	public final static int Aquapark=43;
	
	public final static int Storm=44;
	public final static int Deadly_Storm=45;
	public final static int Storm_Sharks=46;
	
	public final static int Den=47;
	public final static int Freestyle=48;
	public final static int Dirty=49;
	
	public final static int Safe_The_Child=50;
	public final static int Tweens=51;
	public final static int Best_Dad=52;
	
	public final static int Food_for_Feed=53;
	public final static int Fan=54;	
	
	public final static int NUM=55;
	
	/**
	 * Event markers that addEvent writes into the log. The patterns below are written in these
	 * letters, so changing a character means changing every pattern that uses it. A lower-case l
	 * opens a landing and an upper-case L closes it, and the patterns look for the landing-kind
	 * letters between them.
	 */
	public final static char Ev_EndLand = 'L';
	public final static char Ev_StartLand = 'l';
	public final static char Ev_LandSeale = 'e';
	public final static char Ev_LandStar = 's';
	public final static char Ev_LandIceCrash = 'r';	
	public final static char Ev_LandIceCrack = 'c';	
	public final static char Ev_LandIce = 'i';
	public final static char Ev_LandOcto = 'o';
	public final static char Ev_LandWhale = 'w';
	public final static char Ev_LandTurtle = 't';
	public final static char Ev_DeadDive = 'D';
  public final static char Ev_DeadShark = 'S';
  
  public final static char Ev_JumpHill = 'h';  
	/**
	 * Digit markers open and close ink and wind spans; the patterns step over them with \d* so
	 * they can sit between other events.
	 */
	public final static char Ev_InkStart = '1';
	public final static char Ev_InkEnd = '2';
	public final static char Ev_WindStart = '3';
	public final static char Ev_WindEnd = '4';	
   
	public final static char Ev_HitSword = 'f';
	
	public final static char Ev_HitIceberg = 'b';
	
	
	
	
	/**
	 * Display states stored for each achievement. checkNotify raises a state to NOVICE, EXPERT or
	 * MASTER, and each _SHOWN value sits between two tiers, so a higher tier always compares
	 * greater.
	 */
	public final static int STATE_NO=0;
	public final static int STATE_NOVICE=1;
	public final static int STATE_NOVICE_SHOWN=2;
	public final static int STATE_EXPERT=3;
	public final static int STATE_EXPERT_SHOWN=4;
	public final static int STATE_MASTER=5;
	public final static int STATE_MASTER_SHOWN=6;
	
	
	
	/**
	 * Per-achievement record. ptrn is the log pattern, or null for entries that stopEvents skips.
	 * count is the running total and state holds a STATE_ value. evInt indexes evPatterns, where
	 * -1 means the whole log is searched. inarow switches scoring to the longest run of
	 * back-to-back matches.
	 */
	static class Ach
	{
		Pattern ptrn;
		public int count=0;
		public int state=0;
		int evInt=-1;
		boolean inarow=false;
	}
	Ach[] data=new Ach[NUM];
	/**
	 * Index 0 matches from an ink start '1' up to the next '2', or to the log end. It also matches
	 * a run ending at '2' with no '1' before it, which covers ink that was already active when the
	 * log began. Index 1 has the same shape using '2' and '3'. Every evInt the constructor sets is
	 * 0.
	 */
	Pattern[] evPatterns={
		Pattern.compile("(1[^2]+2?)|([^12]+2)"),//Ink
		Pattern.compile("(2[^3]+3?)|([^23]+3)")
	};	
	
	/**
	 * Event log for the current round; addEvent appends to it and stopEvents empties it through
	 * startEvents.
	 */
	String events=""; 					
	/**
	 * May be null; in that case addAch still counts but sends no notification or prize.
	 */
	Level level;
	
	/**
	 * Builds one Ach per id, attaches patterns to the pattern-driven ids, then loads the saved
	 * counts and states, which needs the data array already filled.
	 */
	Achievements( Context c, Level l)
	{
		level=l;
		for(int i=0;i<NUM;i++)
		{
			data[i]=new Ach();
		}
		// Breaking_Ice matches a landing whose span holds a crack 'c', closed by 'L', then a death
		// dive 'D' with only digit markers between. Wrong_Place is the same pattern using ice
		// crash 'r'.
		data[Breaking_Ice].ptrn=Pattern.compile("l[^c]*c[^L]*L\\d*D");
		data[Wrong_Place].ptrn=Pattern.compile("l[^r]*r[^L]*L\\d*D");
		// The three jumper patterns each match one landing on ice, octopus or star. With inarow
		// they score the longest chain of such landings that follow each other with only digits
		// between. Because [^i]* can run past an 'L', a single match may cover several landings
		// when only the later one holds the marker.
		data[Ice_Jumper].ptrn=Pattern.compile("l[^i]*i[^L]*L\\d*");
		data[Ice_Jumper].inarow=true;
		data[Octo_Jumper].ptrn=Pattern.compile("l[^o]*o[^L]*L\\d*");
		data[Octo_Jumper].inarow=true;
		data[Star_Jumper].ptrn=Pattern.compile("l[^s]*s[^L]*L\\d*");
		data[Star_Jumper].inarow=true;
		// Circus matches a landing on a whale 'w', then a later landing that holds a turtle 't';
		// the match ends at 't', not at the closing 'L'.
		data[Circus].ptrn=Pattern.compile("l[^w]*w[^L]*L[^l]*l[^t]*t");
		
		// \d* after a marker lets the digit ink/wind markers sit between events. (?!D) means the
		// landing is not followed by a death dive; before it the digits are taken possessively
		// (\d*+), so a death dive after a marker is not passed by giving the digits back.
		data[Obstacle].ptrn=Pattern.compile("f[^DSl]*l[^L]*L\\d*+(?!D)");
		
		// Blind_Sting is searched only inside ink regions: a sword hit 'f', then a death dive
		// either at once or after exactly one landing.
		data[Blind_Sting].ptrn=Pattern.compile("f\\d*(D|l[^L]*L\\d*D)");
		data[Blind_Sting].evInt=0;
		
		// Bad_Karma, inside ink, is a sword hit, then a landing carrying the 'e' marker, then a
		// shark death 'S'. Bad_Day below ends instead with a dive death, either directly or after
		// one more landing.
		data[Bad_Karma].ptrn=Pattern.compile("f\\d*l[^e]*e[^L]*L\\d*S");
		data[Bad_Karma].evInt=0;
		
		data[Bad_Day].ptrn=Pattern.compile("f\\d*l[^e]*e[^L]*L\\d*(D|l[^L]*L\\d*D)");
		data[Bad_Day].evInt=0;		
		
		// Lucky is the Trick shape preceded by a sword hit inside an ink region: after the 'e'
		// landing, a second landing is reached with no D, S or l in between and is not followed by
		// 'D'.
		data[Lucky].ptrn=Pattern.compile("f\\d*l[^e]*e[^L]*L\\d*[^DSl]*l[^L]*L\\d*+(?!D)");
		data[Lucky].evInt=0;
		
		// Slipping is a landing with 'e' followed by a dive death, either at once or after one
		// more landing.
		data[Slipping].ptrn=Pattern.compile("l[^e]*e[^L]*L\\d*(D|l[^L]*L\\d*D)");
		
		// Trick matches when, after an 'e' landing, the next landing is reached with no death in
		// between and is not followed by 'D'.
		data[Trick].ptrn=Pattern.compile("l[^e]*e[^L]*L\\d*[^DSl]*l[^L]*L\\d*+(?!D)");
		
		// Acrobat is two 'e' landings back to back, separated only by digits.
		data[Acrobat].ptrn=Pattern.compile("l[^e]*e[^L]*L\\d*l[^e]*e[^L]*L");
		
		// Long_Jump and Long_Dive split a hill jump 'h' by its outcome: a later landing that
		// survives, or a dive death either at once or after one landing. Hard_Rock_Dead applies
		// the death form to an iceberg hit 'b'.
		data[Long_Jump].ptrn=Pattern.compile("h\\d*[^DSl]*l[^L]*L\\d*+(?!D)");
		
		data[Long_Dive].ptrn=Pattern.compile("h\\d*(D|l[^L]*L\\d*D)");
		
		data[Hard_Rock_Dead].ptrn=Pattern.compile("b\\d*(D|l[^L]*L\\d*D)");
		
		load(c);
	}
	/**
	 * Clears the log; call it when a round starts so events from earlier rounds are not matched
	 * again.
	 */
	public void startEvents()
	{
		
		events=""; 		
	}
	/**
	 * Matches every patterned achievement against the log, then clears it. A pattern with evInt
	 * set runs once for each region its evPatterns entry finds, so a log with two ink spans gives
	 * two separate searches.
	 */
	public void stopEvents()
	{
	
		
		for(int aIdx=0;aIdx<NUM;aIdx++)
		{
			if(null!=data[aIdx].ptrn)
			{
				//pattern not tied to an event region - check the whole log
				if(-1==data[aIdx].evInt)
				{
					matchAch(aIdx,0,events.length());					
				}
				else //check part of log related to concrete event
				{
					Matcher mtcr=evPatterns[data[aIdx].evInt].matcher(events);
					while(mtcr.find())
					{
	           matchAch(aIdx,mtcr.start(),mtcr.end());
					}
				}
			}						
		}
		// Because the log is cleared here, calling stopEvents twice in a row scores the log only
		// once.
		startEvents();
	}
	/**
	 * Scans events between regionStart and regionEnd for one achievement and passes the results to
	 * addAch. The matcher keeps the default opaque bounds, so a lookahead such as (?!D) sees
	 * nothing past regionEnd.
	 */
	private void matchAch(int aIdx,int regionStart,int regionEnd)
	{					
		//if substring is empty - don't find pattern
		if(regionEnd>regionStart)
		{
			Pattern ptrn=data[aIdx].ptrn;
	  	Matcher mtcr=ptrn.matcher(events);
	  	mtcr.region(regionStart,regionEnd);
			
			//In a row
			if(data[aIdx].inarow)
			{
				// ep is where the previous match ended, curN is the current run length, and maxN
				// is the best run, seeded with the saved count so that only a longer run adds
				// anything. For 'liLliL' the Ice_Jumper matches cover 0-3 and 3-6. The second
				// starts where the first ended, so curN reaches 2, and with a saved count of 1 one
				// is added.
				int ep=0;
				int curN=0;
				
				int maxN=data[aIdx].count;
				while(mtcr.find())
				{
					//get region of current strike match
					int s=mtcr.start();
					int e=mtcr.end();
					if((0==curN)||(s==ep))
					{
						curN++;
						if(curN>maxN)
						{
							maxN=curN;
						}
					}
					else
					{
						// A gap between matches starts a new run of one.
						curN=1;
					}
					ep=e;	  			
				}
				// addAch steps through the difference one at a time, so every threshold crossed
				// gets its notification; a difference of zero does nothing.
				addAch(aIdx,maxN-data[aIdx].count);
			}
			else
			{
				// Other achievements gain one count for each non-overlapping match.
				while(mtcr.find())
				{
					addAch(aIdx);
				}
			}
		}
	}
	/**
	 * Appends one marker. Use the Ev_ constants, since the patterns are written only in those
	 * letters.
	 */
	public void addEvent(char type)
	{
		events+=type;
	}	
	/**
	 * Adds one to the count and, when a level is present, checks the new count against the
	 * engine's master, expert and beginner tables for that id, in that order. The test is for
	 * equality, so each tier fires once as the count steps onto it. Only master and expert also
	 * send a statistics event. Example: with beginner 1, expert 5 and master 20, a notification
	 * and a prize come at counts 1, 5 and 20.
	 */
	public void addAch(int type)
	{
		data[type].count++;
		if(null!=level)
		{
			if(data[type].count==App.getInstance().engine.master[type])
			{
				Engine.doStatEvent("GameEvent", "achMaster", Integer.toString(type));
				level.game.gui.addNotification(type);
				doPrize(App.getInstance().engine.Price_M[type],false);
			}
			else
			if(data[type].count==App.getInstance().engine.expert[type])
			{
				Engine.doStatEvent("GameEvent", "achExpert", Integer.toString(type));
				level.game.gui.addNotification(type);
				doPrize(App.getInstance().engine.Price_E[type],false);
			}
			else
			if(data[type].count==App.getInstance().engine.beginner[type])
			{
				level.game.gui.addNotification(type);
				doPrize(App.getInstance().engine.Price_B[type],false);
			}
		}
	}	
	/**
	 * Quantity from the most recent doPrize call, or 0 when the string was not recognized.
	 */
	public int doPrizeNum=0;
	/**
	 * Maps a prize string, matched case-sensitively, to a shop item and a quantity; for example
	 * fish25 gives the fish item with 25, and Life gives one life. Unknown strings return -1 and
	 * grant nothing. With getInfo true it only looks the prize up, but it still sets doPrizeNum.
	 */
	public int doPrize(String strPrize,boolean getInfo)
	{
		int item=-1;
		int num=0;
		if(strPrize.equals("fish5"))
    {
    		item=ShopItems.Fish; 
    		num=5;
    }
    else
    if(strPrize.equals("fish10"))
    {
      	item=ShopItems.Fish; 
      	num=10;
    }
    else    
    if(strPrize.equals("fish15"))
    {
      	item=ShopItems.Fish; 
      	num=15;
    }
    else    
    if(strPrize.equals("fish20"))
    {
      	item=ShopItems.Fish;
      	num=20; 
    }
    else    
    if(strPrize.equals("fish25"))
    {
      	item=ShopItems.Fish; 
      	num=25;
    }
    else    
    if(strPrize.equals("fish30"))
    {
      	item=ShopItems.Fish;
      	num=30; 
    }
    else    
    if(strPrize.equals("fish50"))
    {
      	item=ShopItems.Fish; 
      	num=50;
    }
    else    
    if(strPrize.equals("fish150"))
    {
      	item=ShopItems.Fish; 
      	num=150;
    }
    else    
    if(strPrize.equals("fish2000"))
    {
      	item=ShopItems.Fish; 
      	num=2000;
    }
    else     
    if(strPrize.equals("Life"))
    {
    		item=ShopItems.Life; 
    		num=1;
    }
    else
    if(strPrize.equals("Shark"))
    {
    		item=ShopItems.SharkBlocked;
    		num=1; 
    }
    else
    if(strPrize.equals("Fish"))
    {
    		item=ShopItems.SlowSword; 
    		num=1;
    }    
    else
    if(strPrize.equals("Octo"))
    {
    		item=ShopItems.OctopusBlocked; 
    		num=1;
    }
    else
    if(strPrize.equals("Hole"))
    {
    		item=ShopItems.HoleBlocked; 
    		num=1;
    }
    else    
    if(strPrize.equals("Seal"))
    {
    		item=ShopItems.SmallSeal; 
    		num=1;
    }    
    else
    if(strPrize.equals("Star"))
    {
    		item=ShopItems.StarBlocked; 
    		num=1;
    }
    else    
    if(strPrize.equals("Crack"))
    {
    		item=ShopItems.CrackDisabled; 
    		num=1;
    }
    else    
    if(strPrize.equals("Melt"))
    {
    		item=ShopItems.MeltDisabled; 
    		num=1;
    }
    else    
    if(strPrize.equals("Berg"))
    {
    		item=ShopItems.IcebergNo; 
    		num=1;
    }
    else    
    if(strPrize.equals("Wind"))
    {
    		item=ShopItems.WindDisabled; 
    		num=1;
    }
    else    
    if(strPrize.equals("Oil"))
    {
    		item=ShopItems.OilDisabled; 
    		num=1;
    }
    else    
    if(strPrize.equals("Skip"))
    {
    		item=ShopItems.SkipLevel; 
    		num=1;
    }
    // Items are added only when the string was recognized and getInfo is false; this path uses
    // level, and addAch calls it only when level is present.
    if((item>=0)&&(!getInfo))
    {
      	level.itemSystem.incItem(item,num);      	
    }    
	  doPrizeNum=num;
		return item;
	}

	/**
	 * Repeats the single-step addAch inc times so every threshold reached along the way is
	 * handled; an inc of zero or less does nothing.
	 */
	public void addAch(int type,int inc)
	{
		for(int i=0;i<inc;i++)
		{
			addAch(type);
		}
	}	

	/**
	 * Reads each id's count and state from default shared preferences under the keys AchCount<i>
	 * and AchState<i>, using 0 when a key is absent.
	 */
	void load(Context context)
	{
		SharedPreferences prefs=
		PreferenceManager.getDefaultSharedPreferences(context);

		for(int i=0;i<Achievements.NUM;i++)
		{
			String tag="AchCount"+i;
			String tag2="AchState"+i;
    		data[i].count=prefs.getInt(tag,0);
    	  	data[i].state=prefs.getInt(tag2,0);
    	}
	}
	/**
	 * Writes the same keys back; commit writes synchronously on the calling thread.
	 */
	public void save(Context context)
	{
		SharedPreferences prefs=
			PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e=prefs.edit();
		for(int i=0;i<Achievements.NUM;i++)
		{
		    String tag="AchCount"+i;
		    String tag2="AchState"+i;
		    e.putInt(tag,data[i].count);
		    e.putInt(tag2,data[i].state);
		}
		e.commit();
	}	
	/**
	 * Raises each stored state to the highest tier its count has reached, and does nothing until
	 * engine.engineIsLoaded is true. States only move up, and the continue after each step means
	 * at most one assignment per id per call. For example, a state of NOVICE_SHOWN whose count has
	 * reached master goes straight to MASTER.
	 */
	public void checkNotify()
	{
		if(App.getInstance().engine.engineIsLoaded)
		{
  		for(int i=0;i<NUM;i++)
  		{
  			Ach d=data[i];
  			if((d.state<STATE_MASTER)&&(d.count>=App.getInstance().engine.master[i]))
  			{
  				d.state=STATE_MASTER;
  				continue;
  			} 
  			if((d.state<STATE_EXPERT)&&(d.count>=App.getInstance().engine.expert[i]))
  			{
  				d.state=STATE_EXPERT;
  				continue;
  			} 
  			if((d.state<STATE_NOVICE)&&(d.count>=App.getInstance().engine.beginner[i]))
  			{
  				d.state=STATE_NOVICE;
  				continue;
  			}			
  					
  		}
    }				
	}	
}
