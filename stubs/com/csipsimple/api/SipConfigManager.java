/*
 * Stand-in for the embedded SIP service's settings (com.csipsimple.api.SipConfigManager), kept in
 * the SharedPreferences named PREFS_NAME.
 */
package com.csipsimple.api;

import android.content.Context;

public class SipConfigManager {

	public static final String PREFS_NAME = "com.csipsimple_preferences";

	public static void setPreferenceIntegerValue(Context context, String key, int value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void setPreferenceBooleanValue(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
