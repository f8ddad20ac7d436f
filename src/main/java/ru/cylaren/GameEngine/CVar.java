/*
 * Global registry of named numeric settings, kept in a name-sorted TreeMap so save writes them in
 * name order. create registers a setting or returns the one already present. The set methods
 * change a value and record whether it is an int or a float, and load and save move the whole
 * registry to and from XML with one float or int tag per setting. Because create keeps an existing
 * entry, values loaded before a setting's first create survive it, and so does the summary.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class CVar
{
	public static Map<String, CVar> sCVars = new TreeMap<String, CVar>();

	public static  synchronized CVar create( String name, float fval, String summary)
	{
		CVar r = sCVars.get(name);
		if ( r != null )
			return r;
		CVar cvar = new CVar();
		cvar.name = name;
		cvar.fval = fval;
		// ival is truncated toward zero: 2.7 gives 2 and -2.7 gives -2.
		cvar.ival = (int) fval;
		cvar.summary = summary;
		sCVars.put(name, cvar);
		return cvar;
	};	
	/**
	 * Unknown names are ignored rather than creating an entry.
	 */
	public static void set( String name, float fval )
	{
		CVar cvar = sCVars.get(name);
		if (cvar == null) return;
		cvar.isEdited = true;
		cvar.fval = fval;
		cvar.ival = (int) fval;
		cvar.isFloat = true;
	}
	/**
	 * Setting an int flips the type, so save writes an int tag taken from ival.
	 */
	public  void set( int ival_)
	{
		isEdited = true;
		fval = ival_;
		ival = ival_;
		isFloat = false;
	}	
	public  void set( float fval_)
	{
		isEdited = true;
		fval = fval_;
		ival = (int) fval_;
		isFloat = true;
	}
	boolean isLoaded = false;
	boolean isEdited = false;
	public boolean dontSave = false;
	public String name;
	public float fval;
	public int ival;
	boolean isFloat = true;
	public String summary;
	
	public static synchronized void load( XmlPullParser xmlPullParser ) throws XmlPullParserException, IOException
	{
		// The first next() moves past the document start, so the loop begins on the first tag.
		xmlPullParser.next();
		int eventType = xmlPullParser.getEventType(); // Возвращает текущее состояние парсера (начало документа, начало и конец тэга, конец документа).
		while (eventType != xmlPullParser.END_DOCUMENT) 
		{       
			if(eventType == xmlPullParser.START_TAG)
			{
				String tagName = xmlPullParser.getName(); // Возвращает имя текущего тэга.
				boolean isFloat = tagName.equals("float");
				boolean isInt = tagName.equals("int");
				if( isFloat|| isInt)
				{
					// Attributes are read by position as name, value, summary, which must match
					// the order save writes them.
					String name = xmlPullParser.getAttributeValue(0);
					String sval = xmlPullParser.getAttributeValue(1);
					float fval;
					int ival;
					if(isFloat)
					{
						// A malformed number throws NumberFormatException out of load, and tags
						// before it stay applied.
						fval = Float.valueOf(sval.trim());
						ival = (int) fval;
					} else
					{
						ival = Integer.valueOf(sval.trim());
						fval = ival;
					}
					String summary = xmlPullParser.getAttributeValue(2);
					CVar cvar = sCVars.get(name);
					// A tag for a name not yet registered creates the entry, so a later create
					// returns it with the loaded value.
					if (cvar == null) { cvar = new CVar(); sCVars.put(name, cvar); }
					cvar.name = name;
					cvar.fval = fval;
					cvar.ival = ival;
					cvar.isFloat = isFloat;
					cvar.summary = summary;
					cvar.isLoaded = true;
				}else
				{
					// Any tag other than the float, int or cvars tags ends the load there; the
					// assert fires only when assertions are enabled.
					if (!tagName.equals("cvars")) { assert(false); return; }
				}
			}
			eventType = xmlPullParser.next();
		}
	}
	public static  synchronized void save( Context context, String filename, boolean internal)
	{
		FileOutputStream fileos = null;
		if( internal)
		try{
			fileos = context.openFileOutput(filename,
		                          Context.MODE_PRIVATE);
		}catch(FileNotFoundException e){}
		 else
		 {
			// The storage directory and filename are joined without a separator, so filename must
			// begin with one.
			File newxmlfile = new File(Environment.getExternalStorageDirectory() + filename);
		    try{
		            newxmlfile.createNewFile();
		    }catch(IOException e){}
		    try{
		            fileos = new FileOutputStream(newxmlfile);
		    }catch(FileNotFoundException e){}
			 
		 }
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try{
			// Open and write failures are swallowed here, so the caller gets no sign that a save
			// failed.
			xmlSerializer.setOutput(fileos,"UTF-8");
			xmlSerializer.startDocument(null, true);
	        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

	        xmlSerializer.startTag(null, "cvars");
	        Set<Map.Entry<String, CVar>> cvarsSet = sCVars.entrySet();
			Iterator<Map.Entry<String, CVar>> cvarIterator = cvarsSet.iterator();

			while(cvarIterator.hasNext())
			{
				Map.Entry<String, CVar> me = cvarIterator.next();
	            CVar cvar = me.getValue();
	            // Settings marked dontSave are left out of the file.
	            if( cvar.dontSave) continue;
	            if( cvar.isFloat)
	            {
	            	 xmlSerializer.startTag(null, "float");  
	                 xmlSerializer.attribute(null,"name", cvar.name); 
	                 // The value is written in Java's float text form, which Float.valueOf in load
	                 // reads back.
	                 xmlSerializer.attribute(null,"value", "" + cvar.fval); 
	                 xmlSerializer.attribute(null,"summary", cvar.summary); 
	                 xmlSerializer.endTag(null, "float"); 
	            }else
	            {
	            	 xmlSerializer.startTag(null, "int");  
	                 xmlSerializer.attribute(null,"name", cvar.name); 
	                 xmlSerializer.attribute(null,"value", "" + cvar.ival); 
	                 xmlSerializer.attribute(null,"summary", cvar.summary); 
	                 xmlSerializer.endTag(null, "int"); 
	            }           
			}
	        xmlSerializer.endTag(null, "cvars");
	        xmlSerializer.endDocument();
	        xmlSerializer.flush();                        
		}catch(Exception e){}
		// closed in every case, also when the serializer threw
		try{
			if(fileos != null) fileos.close();
		}catch(IOException e){}
	}
}
