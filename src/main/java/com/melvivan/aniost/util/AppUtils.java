/*
 * Static helpers used across the screens. They cover the installed version code, share and view
 * intents started through one guarded start method, fade transitions, time and file helpers, a
 * main-thread alert, the choice of player activity from the dpmode setting, a connectivity check,
 * and device and locale values. The user id is kept in the settings file through Settings.prefs.
 */
package com.melvivan.aniost.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvivan.aniost.R;
import com.melvivan.aniost.activity.PlayActivity;
import com.melvivan.aniost.activity.PlayActivity2;
import com.melvivan.aniost.db.TbLinkArray;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/** Static helpers shared by the screens: device info, links, transitions and playback start. */
public class AppUtils {

	public static void initialize(Context context) {
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 when the package manager does not know this package name.
			return 0;
		}
	}

	// Shares the market link through KakaoTalk.
	public static void openKatalk(Context context) {
		Intent intent = shareIntent(context);
		// Restricts the share to one package; if it is not installed, start swallows
		// ActivityNotFoundException and nothing happens.
		intent.setPackage("com.kakao.talk");
		start(context, intent);
	}

	public static void shareApp(Context context) {
		// A null title lets the system chooser use its default title.
		start(context, Intent.createChooser(shareIntent(context), null));
	}

	public static void openUrl(Context context, String url) {
		// Null or empty urls are ignored rather than starting a view intent with no data.
		if (url == null || url.isEmpty())
			return;
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void applyOpenAnimation(Activity activity) {
		// Call right after startActivity or finish; the pair replaces the window's default
		// transition.
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static void applyCloseAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static boolean isIntervalOver(long now, long time, long span) {
		// Times are in ms, and equality counts as over: for example now 10000, time 4000 and span
		// 6000 give true.
		return now - time >= span;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static String getFilePath(Context context, String name) {
		return new File(context.getFilesDir(), name).getAbsolutePath();
	}

	public static void deleteFile(String path) {
		// The boolean result of delete is dropped, so a missing file is not reported.
		new File(path).delete();
	}

	// Safe from a worker thread: the dialog is shown on the main looper.
	public static void showAlert(final Context context, final String title, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, not when it is posted, because the activity may have
				// started finishing in between and a dialog cannot be shown on a finishing
				// activity.
				if (context instanceof Activity && ((Activity) context).isFinishing())
					return;
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}

	// dpmode 1 plays in the web player (PlayActivity2), anything else in the YouTube player.
	public static void playLinks(Activity activity, TbLinkArray links, int pos) {
		if (Settings.getDpmode(activity) == 1)
			PlayActivity2.startPlayer(activity, links, pos);
		else
			PlayActivity.launch(activity, links, pos);
	}

	// True when a network is connected; otherwise shows a toast.
	public static boolean canStartPlayback(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when no network is active, and that case falls through to
		// the toast.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		Toast.makeText(context, R.string.err_network, Toast.LENGTH_SHORT).show();
		return false;
	}

	public static boolean isSupportedDevice(Context context) {
		return true;
	}

	// Sent as is: nothing is encrypted.
	public static String encodeValue(String value) {
		return value;
	}

	// Kept as is: nothing is decoded.
	public static String convertKey(String key) {
		return key;
	}

	// A random id, made once and kept in the settings.
	public static String getUserId(Context context) {
		SharedPreferences prefs = Settings.prefs(context);
		String id = prefs.getString("user_id", "");
		// The first call stores a random UUID; later calls read it back, so the id stays the same
		// until app data is cleared.
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("user_id", id).apply();
		}
		return id;
	}

	public static String getMacAddress(Context context) {
		return "";
	}

	public static String getLanguage(Context context) {
		// Taken from the default locale, for example en with country US.
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry(Context context) {
		return Locale.getDefault().getCountry();
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	// 0 when the text is not a number.
	public static int parseType(String text) {
		try {
			// trim lets " 2 " parse as 2, while "abc" lands in the catch and gives 0.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static Intent shareIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, "market://details?id=" + context.getPackageName());
		return intent;
	}

	private static void start(Context context, Intent intent) {
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// A missing handler app is caught and ignored, so callers get no signal that nothing
			// opened.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
