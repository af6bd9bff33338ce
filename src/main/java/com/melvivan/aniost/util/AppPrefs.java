/*
 * Stores and reads the ad settings the server sends, in a private SharedPreferences file named
 * adprefs. Every write opens its own editor and calls apply, which saves asynchronously. The
 * setters use the config keys as they come, while the readers expose some of the same keys under
 * other names: getPopupKey reads sp_am_pop3, getPrimaryUrl reads sp_am_pop1 and getBannerUnit
 * reads sp_am_ban1. Missing ints and longs read as 0 and missing strings as the empty string.
 */
package com.melvivan.aniost.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The server's ad settings, kept in the "adprefs" SharedPreferences. */
public class AppPrefs {

	private static SharedPreferences prefs(Context context) {
		// Looked up on each call; Context.getSharedPreferences hands back the same instance for a
		// given name within a process.
		return context.getSharedPreferences("adprefs", Context.MODE_PRIVATE);
	}

	private static void putInt(Context context, String key, int value) {
		// One editor per value, so a run of setters makes that many separate applied writes.
		prefs(context).edit().putInt(key, value).apply();
	}

	private static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	private static String getString(Context context, String key) {
		// An absent key gives the empty string, never null.
		return prefs(context).getString(key, "");
	}

	// setters (SplashActivity.parseConfig)
	public static void setRmode(Context context, int value) { putInt(context, "rmode", value); }
	public static void setSpType(Context context, int value) { putInt(context, "sp_type", value); }
	public static void setSpExt(Context context, int value) { putInt(context, "sp_ext", value); }
	public static void setSpSptype(Context context, int value) { putInt(context, "sp_sptype", value); }
	public static void setAmId(Context context, String value) { putString(context, "sp_am_id", value); }
	public static void setAmBan1(Context context, String value) { putString(context, "sp_am_ban1", value); }
	public static void setAmBan2(Context context, String value) { putString(context, "sp_am_ban2", value); }
	public static void setAmPop1(Context context, String value) { putString(context, "sp_am_pop1", value); }
	public static void setAmPop2(Context context, String value) { putString(context, "sp_am_pop2", value); }
	public static void setAmPop3(Context context, String value) { putString(context, "sp_am_pop3", value); }
	public static void setAmNat1(Context context, String value) { putString(context, "sp_am_nat1", value); }
	public static void setAmNat2(Context context, String value) { putString(context, "sp_am_nat2", value); }
	public static void setBaGkey1(Context context, String value) { putString(context, "sp_ba_gkey1", value); }
	public static void setPoGkey1(Context context, String value) { putString(context, "sp_po_gkey1", value); }
	public static void setAnPop1(Context context, String value) { putString(context, "sp_an_pop1", value); }
	public static void setAnPop2(Context context, String value) { putString(context, "sp_an_pop2", value); }
	// popup interval in ms
	public static void setPitv(Context context, int ms) { putInt(context, "sp_pitv", ms); }

	public static void setPopupTime(Context context, long time) {
		// Uses the popup_time key that getLastTime reads back.
		prefs(context).edit().putLong("popup_time", time).apply();
	}

	// readers, each under the name its caller uses
	public static int getAdType(Context context) { return prefs(context).getInt("sp_type", 0); }
	/**
	 * Reads what setPitv stored, and 0 if the server never sent it.
	 */
	public static int getMinInterval(Context context) { return prefs(context).getInt("sp_pitv", 0); }
	public static String getPopupKey(Context context) { return getString(context, "sp_am_pop3"); }
	public static String getPrimaryUrl(Context context) { return getString(context, "sp_am_pop1"); }
	public static String getSecondaryUrl(Context context) { return getString(context, "sp_am_pop2"); }
	public static String getBannerUnit(Context context) { return getString(context, "sp_am_ban1"); }

	// time the last popup ad closed
	public static long getLastTime(Context context) {
		// 0 before any popup was recorded, so an interval check against the current time counts as
		// long over.
		return prefs(context).getLong("popup_time", 0);
	}

	public static void onPlayerInitialized(Context context) {
		// A boolean flag in adprefs, apart from Settings.onPlayerInitialized, which keeps a time
		// in the settings file.
		prefs(context).edit().putBoolean("player_initialized", true).apply();
	}
}
