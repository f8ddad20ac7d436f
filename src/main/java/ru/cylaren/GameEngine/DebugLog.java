/*
 * Static pass-throughs to android.util.Log at the debug, info and error levels; the second error
 * form also logs a throwable's stack trace.
 */
package ru.cylaren.GameEngine;

import android.util.Log;

/**
 * The engine's log, written to android.util.Log.
 */
public class DebugLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
