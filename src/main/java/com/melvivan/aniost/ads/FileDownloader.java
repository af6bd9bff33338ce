// Stand-in for the ad network's interstitial (named a downloader in the app): this build holds no
// ad SDK, so no ad ever loads and start() reports failure, which lets the caller go on.
package com.melvivan.aniost.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** Interstitial ad placeholder: every start fails and it is never ready. */
public class FileDownloader {
	DownloadListener listener;

	public interface DownloadListener {
		void onReady();
		void onFinished();
		void onFailed();
	}

	public FileDownloader() {
	}

	public void init(Activity activity, String url, boolean flag) {
	}

	public void setListener(DownloadListener l) {
		listener = l;
	}

	// Reported later on the main looper, as a real ad load would be.
	public void start(Activity activity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onFailed();
			}
		});
	}

	public boolean isReady(Activity activity) {
		return false;
	}

	// Never ready, so there is nothing to open.
	public void open(Activity activity) {
	}
}
