package ru.cylaren.Pingvin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.cylaren.GameEngine.CVar;

/**
 * Preferences, the CVar editor, started in Robolectric: prints each entry it lists and, with
 * -Dset=NAME=VALUE, enters VALUE in that CVar's dialog as a user would and presses OK.
 * Run by name: mvn test -Dtest=PreferencesStart -Dset=NAME=VALUE
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesStart {

	/** Taps the entry of CVar name, types value into its dialog and presses OK. */
	public static void enter(Preferences prefs, String name, String value) {
		PreferenceScreen screen = prefs.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); ++i) {
			EditTextPreference e = (EditTextPreference) screen.getPreference(i);
			if (!name.equals(e.getDialogTitle()))
				continue;
			prefs.getListView().performItemClick(null, i, 0);
			shadowOf(Looper.getMainLooper()).idle();
			e.getEditText().setText(value);
			((AlertDialog) e.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		throw new IllegalArgumentException("no entry for " + name);
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Preferences prefs = Robolectric.setupActivity(Preferences.class);
		PreferenceScreen screen = prefs.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); ++i)
			System.out.println(screen.getPreference(i).getTitle() + " = " + ((EditTextPreference) screen.getPreference(i)).getText());
		String set = System.getProperty("set");
		if (set != null) {
			String[] nv = set.split("=", 2);
			enter(prefs, nv[0], nv[1]);
			System.out.println(nv[0] + " is now " + CVar.sCVars.get(nv[0]).fval);
		}
	}
}
