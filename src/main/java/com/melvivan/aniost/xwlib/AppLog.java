package com.melvivan.aniost.xwlib;

import android.util.Log;

/** Log output for the app (android.util.Log). */
public class AppLog {

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
