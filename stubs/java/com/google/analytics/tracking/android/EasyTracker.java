package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker: events and views are written to the log.
 */
public class EasyTracker {
	public static class Tracker {
		public void sendEvent(String category, String action, String label, Long value) {
			Log.i("EasyTracker", category + " " + action + " " + label + " " + value);
		}

		public void sendView(String screen) {
			Log.i("EasyTracker", "view " + screen);
		}
	}

	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	/**
	 * Empty in this stub, unlike Google Analytics' EasyTracker, which keeps the context to set up
	 * tracking.
	 */
	public void setContext(Context context) {
	}
}
