/*
 * Wraps one private preference file with typed put and get calls. Every put commits synchronously,
 * so a read right after it sees the new value, and every get returns the given default when the
 * key is absent. clear wipes only this file, not other preference files.
 */
package com.syrorix.xunfang.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small settings (shift reminder switch, the day the schedule was last loaded) kept in their own
 * preference file, apart from the session that BaseActivity keeps. Log out clears them.
 */
public class SharedPrefsUtil {

	public final static String SETTING = "xunfang_setting";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
	}

	public static void putValue(Context context, String key, boolean value) {
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putValue(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static boolean getValue(Context context, String key, boolean defValue) {
		return getPrefs(context).getBoolean(key, defValue);
	}

	public static int getValue(Context context, String key, int defValue) {
		return getPrefs(context).getInt(key, defValue);
	}

	/** Clears every value of this file. */
	public static void clear(Context context) {
		getPrefs(context).edit().clear().commit();
	}
}
