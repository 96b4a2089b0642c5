package com.mivefen.juliet.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings in the default shared preferences file, the one the settings screens write.
 * The first caller's context is kept; later callers may pass null.
 */
public class Preferences {
	private static Preferences instance;

	private final SharedPreferences prefs;

	private Preferences(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getInstance(Context context) {
		if (instance == null) {
			instance = new Preferences(context.getApplicationContext());
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		prefs.edit().remove(key).commit();
	}
}
