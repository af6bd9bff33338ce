// Stand-in for the ad network's interstitial: this build holds no ad SDK, so no ad ever loads and
// load() reports failure, which lets the caller go on.
package com.melvivan.aniost.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Popup (interstitial) ad placeholder: every load fails. */
public class PopupAd {
	PopupListener listener;

	public interface PopupListener {
		void onLoaded();
		void onClosed();
		void onFailed();
	}

	public PopupAd() {
	}

	public void init(Activity activity, String key, boolean flag) {
	}

	public void setListener(PopupListener l) {
		listener = l;
	}

	// Reported later on the main looper, as a real ad load would be.
	public void load(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFailed();
			}
		});
	}

	// Never loaded, so there is nothing to show.
	public void show(Activity activity) {
	}
}
