package com.melvivan.aniost.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebView player: loads the player page and talks to it through the "Android" JavaScript bridge. */
public class TubePlayer2 extends WebView {
	/**
	 * Player events, always delivered on the main thread. States are the YouTube iframe API
	 * numbers: -1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued.
	 */
	public static abstract class Callback {
		public void onStateChanged(int state, int duration, int position) {}
		public void onError(String msg) {}
		public void onReady() {}
		public void onPosition(int position) {}
		public void onDuration(int duration) {}
	}

	Callback callback;
	boolean initialized = false;
	volatile int state = -1;
	// Bridge calls come on a WebView binder thread; this hands them to the main thread.
	Handler mainHandler = new Handler(Looper.getMainLooper());

	public TubePlayer2(Context context) {
		super(context);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void initialize(Activity activity, String url) {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		// The page starts videos from script, not from a tap.
		settings.setMediaPlaybackRequiresUserGesture(false);
		// Keeps the page and its links inside this view.
		setWebViewClient(new WebViewClient());
		addJavascriptInterface(new Bridge(), "Android");
		loadUrl(url);
		initialized = true;
	}

	public void loadVideo(String id) {
		runScript("player.loadVideoById('" + id + "')");
	}

	public void play() {
		runScript("player.playVideo()");
	}

	public void pause() {
		runScript("player.pauseVideo()");
	}

	public void seekTo(int seconds) {
		runScript("player.seekTo(" + seconds + ")");
	}

	void runScript(String script) {
		if (initialized)
			loadUrl("javascript:" + script);
	}

	// Last state the page reported, -1 before any.
	public int getState() {
		return state;
	}

	public boolean isInitialized() {
		return initialized;
	}

	// Safe while the activity is being destroyed: later bridge calls reach no callback.
	public void release() {
		stopLoading();
		initialized = false;
		callback = null;
	}

	// Runs on the main thread, with the callback as it is then.
	void deliver(final Event e) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null)
					e.send(callback);
			}
		});
	}

	interface Event {
		void send(Callback c);
	}

	/** Methods the player page calls as window.Android.*. */
	public class Bridge {
		@JavascriptInterface
		public void onReady() {
			deliver(new Event() {
				public void send(Callback c) { c.onReady(); }
			});
		}

		@JavascriptInterface
		public void onStateChanged(final int newState, final int duration, final int position) {
			state = newState;
			deliver(new Event() {
				public void send(Callback c) { c.onStateChanged(newState, duration, position); }
			});
		}

		@JavascriptInterface
		public void onError(final String msg) {
			deliver(new Event() {
				public void send(Callback c) { c.onError(msg); }
			});
		}

		@JavascriptInterface
		public void onPosition(final int sec) {
			deliver(new Event() {
				public void send(Callback c) { c.onPosition(sec); }
			});
		}

		@JavascriptInterface
		public void onDuration(final int sec) {
			deliver(new Event() {
				public void send(Callback c) { c.onDuration(sec); }
			});
		}
	}
}
