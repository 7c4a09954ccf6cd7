/*
 * Exposes two private SharedPreferences files through static calls. init must store a context
 * first, because every getter, every setter and getVideoPlayPreferences dereference sContext; a
 * call before init throws NullPointerException. The put methods write with apply, so later gets
 * see the value at once while the disk write finishes in the background.
 */
package com.ralrano.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings and signed-in user (one SharedPreferences file), set up by MPSApplication. */
public class Preferences {

	private static final String NAME = "mps_preferences";
	private static final String VIDEO_PLAY = "video_play";
	private static Context sContext;

	public static void init(Context context) {
		// Keeping the application context, not the one passed in, means the static field never
		// holds an activity.
		sContext = context.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return sContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	public static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	public static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	public static void putString(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).apply();
	}

	public static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	/** Saved play positions of videos. */
	public static SharedPreferences getVideoPlayPreferences() {
		return sContext.getSharedPreferences(VIDEO_PLAY, Context.MODE_PRIVATE);
	}
}
