// Stand-in for the YouTube app's player service: plays nothing, but runs the listener sequence
// for the video ids it is given (loading, loaded, started, ended) on the main looper. Every
// video counts as VIDEO_LENGTH_MS long; the end comes after that much playing time.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class StandInPlayer implements YouTubePlayer {
	/** Length every stand-in video has. */
	static final long VIDEO_LENGTH_MS = 90 * 1000;

	// Our own handler, so removing all of its callbacks touches nothing else.
	final Handler handler = new Handler(Looper.getMainLooper());
	PlayerStateChangeListener stateListener;
	OnFullscreenListener fullscreenListener;
	String videoId;
	boolean playing;
	long playedMs;		// playing time before the current run
	long runStart;		// uptime when the current run started

	final Runnable endTask = new Runnable() {
		@Override
		public void run() {
			playing = false;
			playedMs = VIDEO_LENGTH_MS;
			if (stateListener != null)
				stateListener.onVideoEnded();
		}
	};

	@Override
	public void cueVideo(final String id) {
		// A new video drops whatever was pending for the old one.
		handler.removeCallbacksAndMessages(null);
		videoId = id;
		playing = false;
		playedMs = 0;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null)
					stateListener.onLoading();
			}
		});
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null)
					stateListener.onLoaded(id);
			}
		});
	}

	@Override
	public void play() {
		if (videoId == null || playing)
			return;
		if (playedMs >= VIDEO_LENGTH_MS)	// ended: start over
			playedMs = 0;
		playing = true;
		runStart = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null)
					stateListener.onVideoStarted();
			}
		});
		handler.postDelayed(endTask, VIDEO_LENGTH_MS - playedMs);
	}

	@Override
	public void pause() {
		if (!playing)
			return;
		handler.removeCallbacks(endTask);
		playedMs += SystemClock.uptimeMillis() - runStart;
		playing = false;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void release() {
		handler.removeCallbacksAndMessages(null);
		playing = false;
		videoId = null;
		stateListener = null;
		fullscreenListener = null;
	}

	@Override
	public void setPlayerStyle(PlayerStyle style) {
		// Nothing is drawn, so the style changes nothing.
	}

	@Override
	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}

	@Override
	public void setOnFullscreenListener(OnFullscreenListener listener) {
		fullscreenListener = listener;
	}

	@Override
	public void setFullscreen(boolean fullscreen) {
		if (fullscreenListener != null)
			fullscreenListener.onFullscreen(fullscreen);
	}
}
