// Stand-in for the YouTube Android Player API: the player interface and its listeners, as
// PlayActivity uses them. The implementation is StandInPlayer, which plays nothing.
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Something that can hand out a player (YouTubePlayerView). */
	interface Provider {
		void initialize(String key, OnInitializedListener listener);
	}

	enum PlayerStyle { DEFAULT }

	enum ErrorReason { }

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	interface PlayerStateChangeListener {
		void onLoading();
		void onLoaded(String videoId);
		void onAdStarted();
		void onVideoStarted();
		void onVideoEnded();
		void onError(ErrorReason reason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	void cueVideo(String videoId);
	void play();
	void pause();
	boolean isPlaying();
	void release();
	void setPlayerStyle(PlayerStyle style);
	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
	void setOnFullscreenListener(OnFullscreenListener listener);
	void setFullscreen(boolean fullscreen);
}
