package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service: sessions and events are written to the log.
 */
public class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "start session");
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "end session");
	}

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", eventId);
	}
}
