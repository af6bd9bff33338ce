/*
 * Carries favourite changes between screens inside the app. sendFavoriteChanged packs the link id,
 * the favourite flag and the batch flag into a local broadcast, and each receiver registered
 * through register passes them to its own listener. A screen hears changes only between register
 * and unregister. A broadcast that arrives before setListener is dropped.
 */
package com.melvivan.aniost.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/** Passes favourite changes to every registered screen through a local broadcast. */
public class StateReceiver extends BroadcastReceiver {
	static final String ACTION_FAVORITE = "com.melvivan.aniost.FAVORITE";

	public interface StateListener {
		void onStateChanged(int linkId, boolean favorite, boolean batchDone);
	}

	StateListener listener;

	public void register(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_FAVORITE));
	}

	public void unregister(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	// Delivered to onStateChanged(linkId, favorite, batchDone) of every registered receiver.
	public static void sendFavoriteChanged(Context context, int linkId, boolean favorite, boolean batchDone) {
		Intent intent = new Intent(ACTION_FAVORITE);
		intent.putExtra("link_id", linkId);
		intent.putExtra("favorite", favorite);
		intent.putExtra("batch_done", batchDone);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Missing extras read as link 0 and false.
		if (listener != null)
			listener.onStateChanged(intent.getIntExtra("link_id", 0),
					intent.getBooleanExtra("favorite", false), intent.getBooleanExtra("batch_done", false));
	}
}
