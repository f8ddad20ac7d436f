/*
 * A settings screen built at run time from every registered CVar. Each entry in CVar.sCVars
 * becomes a numbered, non-persistent text preference that shows its value. Accepting the dialog
 * parses the text and writes it back through CVar.set, keyed by the dialog title, which holds the
 * CVar name.
 */
package ru.cylaren.Pingvin;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ru.cylaren.GameEngine.CVar;

public class Preferences extends PreferenceActivity
	
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setPreferenceScreen(createPreferenceHierarchy());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	}
	
	private PreferenceScreen createPreferenceHierarchy()
	{
		final PreferenceScreen root =  getPreferenceManager().createPreferenceScreen(this);
	    
		Set<Map.Entry<String,CVar>> val = CVar.sCVars.entrySet();
		
		for( Iterator<Map.Entry<String,CVar>> it=val.iterator(); it.hasNext(); )
		{
			Map.Entry<String, CVar> entry = it.next();
			CVar cvar = entry.getValue();		
			MyEditTextPreference e = new MyEditTextPreference(this);
			// Numbering starts at 1 because the count is read before the preference is added.
			fillPreference( root.getPreferenceCount() + 1, e, cvar );
			root.addPreference(e);
		}
		
		return root;
	}

	private void fillPreference(int n,
			EditTextPreference e,
			CVar cvar) {
		// Nothing is persisted by the preference system; the value lives only in the CVar.
		e.setPersistent(false);
		e.setTitle( (n) + ". " + cvar.name );
		e.setDialogTitle(cvar.name);
		e.setSummary( cvar.summary );
		e.setKey(""+cvar.fval);
		e.setText(""+cvar.fval);
	}
	
	private static final class MyEditTextPreference extends EditTextPreference
	{
		MyEditTextPreference( Context c )
		{
			super(c);
		}
		
		@Override
		protected void onDialogClosed(boolean positiveResult)
		{
			super.onDialogClosed(positiveResult);
			
			if( positiveResult )
			{
				try
				{
					float fval = Float.valueOf( getText().trim() );
					CVar.set(	(String)getDialogTitle(), fval );
				}
				catch( NumberFormatException ex )
				{
					ex.printStackTrace();
					// Input that cannot be parsed is discarded, and the field shows the CVar's
					// current value again.
					CVar cvar = CVar.sCVars.get( getDialogTitle() );
					setText(""+cvar.fval);
				}
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
}
