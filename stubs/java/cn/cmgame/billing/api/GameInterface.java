package cn.cmgame.billing.api;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the carrier billing SDK. No carrier billing is had here: every billing request
 * is answered as not paid.
 */
public class GameInterface {
	public interface BillingCallback {
		void onBillingSuccess(String billingIndex);

		void onBillingFail(String billingIndex);

		void onUserOperCancel(String billingIndex);
	}

	public static void initializeApp(Activity activity) {
		Log.i("GameInterface", "initializeApp");
	}

	/** The SDK's sound setting; sound is on unless the user turned it off. */
	public static boolean isMusicEnabled() {
		return true;
	}

	public static void doBilling(Activity activity, boolean showUI, boolean isRepeated, String billingIndex,
			BillingCallback callback) {
		Log.i("GameInterface", "doBilling " + billingIndex + ": billing unavailable");
		callback.onBillingFail(billingIndex);
	}
}
