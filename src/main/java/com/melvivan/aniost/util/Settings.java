/*
 * Keeps user settings and the server's app config in a private SharedPreferences file named
 * settings, through typed private helpers that default to 0, false or the empty string. Config
 * values are written under one name and read under others: the group flag is read by isFourTabs,
 * review is read inverted by useFirstHelpPage, and val1 is read by getPlayerUrl. Update checks
 * compare the stored server version code with the installed one from AppUtils. prefs has package
 * visibility so that AppUtils can keep the user id in the same file.
 */
package com.melvivan.aniost.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvivan.aniost.R;

/** App settings and the server's app config, kept in the "settings" SharedPreferences. */
public class Settings {

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static int getInt(Context context, String key) { return prefs(context).getInt(key, 0); }
	private static long getLong(Context context, String key) { return prefs(context).getLong(key, 0); }
	private static boolean getBool(Context context, String key) { return prefs(context).getBoolean(key, false); }
	/**
	 * Each put is its own applied edit, so callers writing several keys make several asynchronous
	 * saves.
	 */
	private static void putInt(Context context, String key, int value) { prefs(context).edit().putInt(key, value).apply(); }
	private static void putLong(Context context, String key, long value) { prefs(context).edit().putLong(key, value).apply(); }
	private static void putBool(Context context, String key, boolean value) { prefs(context).edit().putBoolean(key, value).apply(); }
	private static void putString(Context context, String key, String value) { prefs(context).edit().putString(key, value).apply(); }

	// server config (SplashActivity.parseConfig)
	public static void setUserKey(Context context, String key) { putString(context, "user_key", key); }
	public static void setAppVerCode(Context context, int code) { putInt(context, "app_ver_code", code); }
	public static void setAppVerName(Context context, String name) { putString(context, "app_ver_name", name); }
	public static void setUtype(Context context, int utype) { putInt(context, "utype", utype); }
	public static void setGroup(Context context, boolean group) { putBool(context, "group", group); }
	public static void setHitSend(Context context, boolean send) { putBool(context, "hit_send", send); }
	public static void setReview(Context context, boolean review) { putBool(context, "review", review); }
	public static void setVal1(Context context, String val1) { putString(context, "val1", val1); }
	/**
	 * 0 when unset, and playLinks treats any value other than 1 as the non-web player.
	 */
	public static int getDpmode(Context context) { return getInt(context, "dpmode"); }
	public static void setDpmode(Context context, int dpmode) { putInt(context, "dpmode", dpmode); }
	/**
	 * Empty until the server config stores a url.
	 */
	public static String getMarketUrl(Context context) { return prefs(context).getString("market_url", ""); }
	public static void setMarketUrl(Context context, String url) { putString(context, "market_url", url); }
	public static int getUpdateType(Context context) { return getInt(context, "update_type"); }
	public static void setUpdateType(Context context, int type) { putInt(context, "update_type", type); }

	// readers of the config under their callers' names
	public static boolean isFourTabs(Context context) { return getBool(context, "group"); }
	public static boolean isHitSend(Context context) { return getBool(context, "hit_send"); }
	/**
	 * Inverted: review true selects the second help page.
	 */
	public static boolean useFirstHelpPage(Context context) { return !getBool(context, "review"); }
	/**
	 * The val1 config value doubles as the web player's page url; it is empty when unset.
	 */
	public static String getPlayerUrl(Context context) { return prefs(context).getString("val1", ""); }

	// True when the server's version is newer than the installed one.
	public static boolean hasUpdate(Context context) {
		// The installed code comes from the package manager; for example a stored 11 against an
		// installed 10 gives true, and an unset stored 0 gives false.
		return getInt(context, "app_ver_code") > AppUtils.getVersionCode(context);
	}

	public static String getConfigUrl(Context context) {
		// Plain concatenation, so the server_url resource must end with a slash for the path to
		// join.
		return context.getString(R.string.server_url) + "api/4";
	}

	public static void setNotice(Context context, String notice) { putString(context, "notice", notice); }

	// installed version seen on the last start, and update notices
	public static int getVersionCode(Context context) { return getInt(context, "version_code"); }
	/**
	 * The app's own record of the version that last ran, distinct from app_ver_code, which holds
	 * the server's version.
	 */
	public static void setVersionCode(Context context, int code) { putInt(context, "version_code", code); }
	public static boolean isUpdateDismissed(Context context) { return getBool(context, "update_dismissed"); }
	public static void setUpdateDismissed(Context context, boolean value) { putBool(context, "update_dismissed", value); }
	public static long getUpdateShownTime(Context context) { return getLong(context, "update_shown_time"); }
	/**
	 * Holds ms from AppUtils.now(), 0 before the update offer was first shown.
	 */
	public static void setUpdateShownTime(Context context, long time) { putLong(context, "update_shown_time", time); }
	public static int getNotifiedVerCode(Context context) { return getInt(context, "notified_ver_code"); }
	public static void setNotifiedVerCode(Context context, int code) { putInt(context, "notified_ver_code", code); }
	public static long getNotifiedTime(Context context) { return getLong(context, "notified_time"); }
	public static void setNotifiedTime(Context context, long time) { putLong(context, "notified_time", time); }
	public static long getFirstRunTime(Context context) { return getLong(context, "first_run_time"); }
	public static void setFirstRunTime(Context context, long time) { putLong(context, "first_run_time", time); }

	// player
	public static boolean isRepeat(Context context) { return getBool(context, "repeat"); }
	public static void setRepeat(Context context, boolean repeat) { putBool(context, "repeat", repeat); }
	public static boolean skipPlayConfirm(Context context) { return getBool(context, "skip_play_confirm"); }
	public static void setSkipPlayConfirm(Context context, boolean skip) { putBool(context, "skip_play_confirm", skip); }
	// stop timer time in ms, 0 = off
	public static long getStopTime(Context context) { return getLong(context, "stop_time"); }
	/**
	 * Time in ms; 0 keeps the timer off.
	 */
	public static void setStopTime(Context context, long time) { putLong(context, "stop_time", time); }

	// Records the time the player first initialised.
	public static void onPlayerInitialized(Context context) {
		// Writes only while the stored value is still 0, so the first initialisation time is kept
		// and later calls change nothing.
		if (getLong(context, "player_init_time") == 0)
			putLong(context, "player_init_time", AppUtils.now());
	}
}
