// Stand-in for the YouTube Android Player API: the view that hosts the player. It shows
// nothing; initialize() hands out a StandInPlayer (or reports the failure a test asked for)
// on the main looper, as the real service answers asynchronously.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
	static YouTubeInitializationResult serviceResult = YouTubeInitializationResult.SUCCESS;

	/** For tests only: the result the next initialize() calls report (SUCCESS by default). */
	public static void setServiceResult(YouTubeInitializationResult result) {
		serviceResult = result;
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String key, final YouTubePlayer.OnInitializedListener listener) {
		final YouTubeInitializationResult result = serviceResult;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result == YouTubeInitializationResult.SUCCESS)
					listener.onInitializationSuccess(YouTubePlayerView.this, new StandInPlayer(), false);
				else
					listener.onInitializationFailure(YouTubePlayerView.this, result);
			}
		});
	}
}
