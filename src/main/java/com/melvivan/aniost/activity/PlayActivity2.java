/*
 * Plays a list of links in an embedded player, with the list shown below it, an overlay of
 * controls that fades out after touch, a seek bar and a fullscreen toggle. startPlayer and
 * launchPlayer store the list in MyApp and pass only START_POS. onCreate reads the list back and
 * builds the views, and the player callback's onReady then plays that position. Player state
 * callbacks update the seek bar and play button, and state 0 advances through playNext. A
 * one-second tick counts a play once an item has run past PLAY_COUNT_TIME. currentIndex is -1 when
 * nothing is loaded, and playItem, playNext, removeItem and the tick all read it.
 */
package com.melvivan.aniost.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.melvivan.aniost.R;
import com.melvivan.aniost.ads.AdBanner;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;
import com.melvivan.aniost.dialog.BaseDialog;
import com.melvivan.aniost.dialog.ChoiceDialog;
import com.melvivan.aniost.dialog.StopTimerDialog;
import com.melvivan.aniost.db.LinkRecords;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.AppService;
import com.melvivan.aniost.system.MyApp;
import com.melvivan.aniost.system.ServiceTracker;
import com.melvivan.aniost.ui.LinkAdapter2;
import com.melvivan.aniost.ui.PlayerControlView;
import com.melvivan.aniost.ui.TubePlayer2;

public class PlayActivity2 extends YouTubeBaseActivity {
	private static final String TAG = "PlayActivity2";

	// Play/pause button states
	private static int STATE_PAUSED = 1;
	private static int STATE_PLAYING = 2;

	/**
	 * Filled from MyApp in onCreate. The adapter wraps this same object, so removals and selection
	 * flags show up after notifyDataSetChanged.
	 */
	TbLinkArray playList = new TbLinkArray();
	/**
	 * playItem ignores a request for the index already current, so callers set this to -1 first
	 * when they need the same index to load again.
	 */
	int currentIndex = -1;
	/**
	 * Used twice: the first onResume scrolls the list to this row, and onReady plays this item.
	 */
	int startPos = 0;
	boolean fullscreen = false;
	/**
	 * 0 means the watch timer has not started. It is set when the player reports state 1 while an
	 * item is current.
	 */
	long watchStartTime = 0;
	/**
	 * Limits play counting to once per item; playItem preloads it from LinkRecords.
	 */
	boolean watchRecorded = false;
	/**
	 * When false, playNext stops after the last item instead of wrapping.
	 */
	boolean autoAdvance = true;
	boolean ready = false;
	boolean firstResume = true;

	View appBar;

	Button playButton;
	Button maxButton;
	TextView titleView;

	Animation hideAnimation;
	/**
	 * True from hideControls until the animation ends or is cancelled. The listener passes it to
	 * onHideAnimationEnd as its success flag.
	 */
	boolean hideAnimating;
	boolean controlsVisible = false;
	boolean touchActive = false;
	long lastTouchTime;
	boolean seekingByUser = false; // set while the user drags the seek bar
	int currentState = STATE_PAUSED;
	String currentTitle = "";

	ListView listView;
	LinkAdapter2 adapter;

	AdBanner adBanner;
	TimeTickHandler timeHandler;
	ServiceTracker serviceTracker;
	
	AlertDialog errDialog;
	FrameLayout playerContainer;
	TubePlayer2 tubePlayer;
	PlayerControlView controlView;
	SeekBar seekBar;
	TextView curPosView, durationView;
	PlayerCallback callback;

	View bannerView;

	/**
	 * Each message calls onTimeTick, which posts the next one, so one message started in onCreate
	 * keeps a one-second loop running.
	 */
	class TimeTickHandler extends Handler {
		public void handleMessage(Message msg) {
			PlayActivity2.this.onTimeTick();
		}
	}

	Animation.AnimationListener hideAnimListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			onHideAnimationEnd(hideAnimating);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}
	};


	/**
	 * Runs hideControls when its message 0 fires. setTouchActive and resetHideTimer post that
	 * message 3000 ms ahead, and a new touch-down removes it.
	 */
	class ControlsHideHandler extends Handler {
		public void handleMessage(Message msg) {
			hideControls();
		}
	}
	ControlsHideHandler hideHandler = new ControlsHideHandler();

	/**
	 * The tracker can ask the player to close; playback stops before the activity finishes.
	 */
	ServiceTracker.TrackerListener trackerListener = new ServiceTracker.TrackerListener() {
		@Override
		public void onFinishRequested() {
			finishPlayer();
		}
	};

	/**
	 * A down event shows the controls; every other action ends the touch. Returning false leaves
	 * the event to the player view as well.
	 */
	View.OnTouchListener playerTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent e) {
			if(v instanceof TubePlayer2) {
				if(e.getAction()==MotionEvent.ACTION_DOWN)
					setTouchActive(true);
				else
					setTouchActive(false);
			}
			return false;
		}
	};


	/**
	 * The tick loop starts before the list loads, but onTimeTick does nothing until currentIndex
	 * is set. The list is loaded and refreshed before the adapter is built on it.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play2);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		timeHandler = new TimeTickHandler();
		timeHandler.sendEmptyMessageDelayed(0,1000);

		((MyApp)getApplication()).loadPlayList(playList);
		playList.refresh();

		// getExtras must be non-null here; launchPlayer always puts START_POS.
		startPos= intent.getExtras().getInt("START_POS", 0);

		initPlayer();

		appBar = findViewById(R.id.vAppBar);

		bannerView = findViewById(R.id.llBanner);
		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.control_hide);
		hideAnimation.setAnimationListener(hideAnimListener);

		findViewById(R.id.btnBack).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnStopTimer).setOnClickListener(buttonClickListener);

		playButton = (Button)findViewById(R.id.btnControlPlay);
		playButton.setOnClickListener(buttonClickListener);
		maxButton = (Button)findViewById(R.id.btnControlMax);
		maxButton.setOnClickListener(buttonClickListener);
		titleView = (TextView)findViewById(R.id.tvControlTitle);

		findViewById(R.id.btnControlPrev).setOnClickListener(buttonClickListener);
		findViewById(R.id.btnControlNext).setOnClickListener(buttonClickListener);


		appBar = findViewById(R.id.vAppBar);

		listView = (ListView)findViewById(R.id.lvItem);

		adapter = new LinkAdapter2(this,playList,0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		adapter.setItemRemoveListener(itemRemoveListener);

		// Clears all highlights; playItem later marks only the playing row.
		for(int i=0;i<playList.size();i++)
			playList.get(i).selected = false;

		serviceTracker = new ServiceTracker();
		serviceTracker.start(this, trackerListener);
	}


	/**
	 * The player view goes into the container first and the control overlay on top, both filling
	 * it. The overlay starts GONE until the first touch. An empty player URL only shows a toast,
	 * and initialization still runs with it.
	 */
	void initPlayer() {
		callback = new PlayerCallback();
		playerContainer = (FrameLayout)findViewById(R.id.vgContainer);
		tubePlayer = new TubePlayer2(this);
		String playerUrl = Settings.getPlayerUrl(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(playerUrl.length()==0) {
			Toast.makeText(this,"unknown url...",Toast.LENGTH_LONG).show();
		}
		playerContainer.addView(tubePlayer, params);
		tubePlayer.setCallback(callback);
		tubePlayer.initialize(this,playerUrl);

		tubePlayer.setClickable(true);
		tubePlayer.setOnTouchListener(playerTouchListener);

		controlView = new PlayerControlView(this);
		controlView.setActivity(this);
		playerContainer.addView(controlView, params);
		controlView.setVisibility(View.GONE);

		seekBar = (SeekBar)findViewById(R.id.sbPos);
		seekBar.setOnSeekBarChangeListener(seekBarListener);
		// Tints the seek bar track and thumb red.
		seekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
		seekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

		curPosView = (TextView)findViewById(R.id.tvCurPos);
		durationView = (TextView)findViewById(R.id.tvDuration);
		curPosView.setText("00:00");
		durationView.setText("00:00");
	}


	/**
	 * Only the first resume focuses the list and scrolls to startPos; later resumes just resume
	 * the ad banner when one exists.
	 */
	public void onResume() {
		super.onResume();
		if(firstResume) {
			firstResume = false;
			listView.requestFocusFromTouch();
			adapter.notifyDataSetChanged();
			listView.setSelection(startPos);
		}

		if(adBanner!=null) adBanner.resume();
	}

	public void onPause() {
		if(adBanner!=null) adBanner.pause();
		tubePlayer.pause();
		super.onPause();
	}

	/**
	 * releasePlayer nulls timeHandler, which stops onTimeTick from scheduling another tick after
	 * destroy.
	 */
	public void onDestroy() {
		if(adBanner!=null) adBanner.destroy();
		if(serviceTracker!=null) {
			serviceTracker.stop();
			serviceTracker = null;
		}

		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			super.onSaveInstanceState(outState);
		} catch(Exception e) {}
	}

	/**
	 * FLAG_FULLSCREEN hides the status bar; clearing it shows the bar again.
	 */
	void setStatusBarShown(boolean shown) {
		if(shown)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Entering fullscreen forces landscape, hides the app bar, list and banner, and lets the
	 * container fill the screen. Leaving forces portrait and restores the container to the
	 * player_height dimension. The player and overlay get the same params object, so the overlay
	 * always matches the player's size.
	 */
	public void setFullscreen(boolean on) {
		ViewGroup.LayoutParams params = tubePlayer.getLayoutParams();
		int plainHeight = (int)getResources().getDimension(R.dimen.player_height);
		if(on) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setStatusBarShown(false);
			appBar.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			bannerView.setVisibility(View.GONE);
			ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
			containerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			playerContainer.setLayoutParams(containerParams);
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			maxButton.setBackgroundResource(R.drawable.cbar_fullscreen_exit);
		}
		else {
			setStatusBarShown(true);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			appBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
			bannerView.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams containerParams = playerContainer.getLayoutParams();
			containerParams.height = plainHeight;
			playerContainer.setLayoutParams(containerParams);
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			maxButton.setBackgroundResource(R.drawable.cbar_fullscreen_enter);
		}
		tubePlayer.setLayoutParams(params);
		controlView.setLayoutParams(params);
		fullscreen = on;
	}

	/**
	 * Hiding uses INVISIBLE, whereas the overlay's initial state from initPlayer is GONE.
	 */
	void setControlsShown(boolean shown) {
		if(shown)
			controlView.setVisibility(View.VISIBLE);
		else
			controlView.setVisibility(View.INVISIBLE);
		controlsVisible = shown;
	}

	/**
	 * No hide happens while the user drags the seek bar; onStopTrackingTouch restarts the timer
	 * instead.
	 */
	void hideControls() {
		if(seekingByUser)
			return;
		hideAnimating = true;
		controlView.startAnimation(hideAnimation);
	}

	void cancelHideAnimation() {
		if(hideAnimating) {
			hideAnimation.cancel();
			hideAnimating = false;
		}
	}

	void onHideAnimationEnd(boolean success) {
		if(success)
			setControlsShown(false);
		hideAnimating = false;
	}

	/**
	 * Example: a finger goes down and the overlay shows, with any pending hide or running fade
	 * stopped. On the next non-down event a hide is posted for 3000 ms later. Further non-down
	 * events return early because touchActive is already false.
	 */
	void setTouchActive(boolean active) {
		if(active) {
			touchActive = true;
			lastTouchTime = 0;
			setControlsShown(true);
			cancelHideAnimation();
			hideHandler.removeMessages(0);
		}
		else {
			if(!touchActive)
				return;
			touchActive = false;
			lastTouchTime = AppUtils.now();
			hideHandler.sendEmptyMessageDelayed(0,3000);
		}
	}

	/**
	 * Restarts the 3000 ms countdown only while the overlay is visible and no finger is down, so
	 * using a button or the seek bar keeps the controls up for 3 s after the last use.
	 */
	void resetHideTimer() {
		if(touchActive)
			return;
		if(controlsVisible) {
			lastTouchTime = AppUtils.now();
			hideHandler.removeMessages(0);
			hideHandler.sendEmptyMessageDelayed(0,3000);
		}
	}

	/**
	 * Back leaves fullscreen first; only a second press closes the player.
	 */
	@Override
	public void onBackPressed() {
		if(fullscreen)
			setFullscreen(false);
		else {
			exitPlayer();
		}
	}

	void exitPlayer() {
		finish();
		AppUtils.applyCloseAnimation(this);
	}

	/**
	 * Each step is guarded, so this can run after a partial setup; the player is released only if
	 * it reports being initialized.
	 */
	void releasePlayer() {
		if(timeHandler!=null) {
			timeHandler.removeMessages(0);
			timeHandler = null;
		}
		if(tubePlayer != null) try {
			if (tubePlayer.isInitialized()) {
				tubePlayer.pause();
				tubePlayer.release();
			}
		} catch(Exception e) {}

		if(errDialog != null) try {
			errDialog.dismiss();
			errDialog = null;
		} catch(Exception e) {}
	}


	// Play with list position
	void playItem(int newIndex) {
		if(currentIndex == newIndex)
			return;

		if(newIndex<0 || newIndex>=playList.size()) return;
		TbLink newItem = playList.get(newIndex);
		String locStr;

		if(tubePlayer==null) {
			locStr = getResources().getText(R.string.not_init_yplayer).toString();
			Toast.makeText(this,locStr,Toast.LENGTH_LONG).show();
			return;
		}

		tubePlayer.loadVideo(newItem.link);
		currentIndex = newIndex;
		watchRecorded = LinkRecords.isPlayCounted(this, newItem.id);
		watchStartTime = 0;
		currentTitle = newItem.title;
		titleView.setText(currentTitle);

		TbLink link;
		for(int i=0;i<playList.size();i++) {
			link = playList.get(i);
			if(i==newIndex)
				link.selected = true;
			else
				link.selected = false;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Resetting currentIndex to -1 makes the tick skip counting and lets playItem reload any
	 * index.
	 */
	void stopPlayback() {
		if(tubePlayer==null) return;
		if(tubePlayer.isInitialized())
			tubePlayer.pause();
		currentIndex = -1;
		watchStartTime = 0;
		watchRecorded = false;
	}

	/**
	 * currentIndex is cleared before playItem so the wrapped index is not rejected as the current
	 * one.
	 */
	void playNext() {
		if(currentIndex<0) return;
		if(!autoAdvance && currentIndex == playList.size()-1) {
			stopPlayback();
			return;
		}
		// This wraps to the first item (size 5, index 4 gives 0), and a single item plays again.
		// With autoAdvance off, the last item stops playback instead.
		int nextIndex = (currentIndex+1)%playList.size();
		currentIndex = -1;
		playItem(nextIndex);
	}

	/**
	 * Adding size before the modulo keeps the result non-negative: size 5 and index 0 give (0+4)%5
	 * = 4. With one item the result equals currentIndex, so playItem does nothing.
	 */
	void playPrevious() {
		if(currentIndex<0) return;
		playItem((currentIndex+playList.size()-1)%playList.size());
	}

	/**
	 * Entry point for other activities. Depending on the skip-confirm setting, it launches
	 * directly or through a ChoiceDialog. In the dialog, button value 1 launches, and the dialog
	 * is dismissed for any button.
	 */
	public static void startPlayer(final Activity activity, final TbLinkArray items, final int position) {
		if(!AppUtils.canStartPlayback(activity))
			return;
		if(Settings.skipPlayConfirm(activity)) {
			launchPlayer(activity, items, position);
		}
		else {
			BaseDialog.ConfirmListener l = new BaseDialog.ConfirmListener() {
				@Override
				public void onResult(BaseDialog dialog, int button, int arg) {
					if (button == 1)
						launchPlayer(activity, items, position);
					dialog.dismiss();
				}
			};
			ChoiceDialog choiceDialog = new ChoiceDialog(activity);
			choiceDialog.setListener(l);
			choiceDialog.show();
		}
	}

	/**
	 * The list travels through MyApp rather than the intent; only the start position goes into the
	 * extras, where onCreate reads it.
	 */
	static void launchPlayer(Activity activity, TbLinkArray items, int position) {
		Intent intent = new Intent(activity, PlayActivity2.class);
		((MyApp) activity.getApplication()).setPlayList(items);
		intent.putExtra("START_POS", position);
		activity.startActivity(intent);
		AppUtils.applyOpenAnimation(activity);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			;
		}
		else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			;
		}
	}

	/**
	 * Example: an item becomes current, state 1 sets watchStartTime, and once now minus that value
	 * exceeds PLAY_COUNT_TIME the play is sent and saved. LinkRecords is checked again so a saved
	 * play is not resent. watchRecorded is set either way, so the check runs once per item.
	 */
	private void onTimeTick() {
		if(currentIndex>=0 && !watchRecorded && watchStartTime>0 && AppUtils.now()-watchStartTime>PlayActivity.PLAY_COUNT_TIME) {
			TbLink item = playList.get(currentIndex);
			if(!LinkRecords.isPlayCounted(this,item.id)) {
				AppService.sendAction(this,item.id,3);
				LinkRecords.savePlayTime(this,item.id,AppUtils.now());
			}
			watchRecorded = true;
		}
		if(timeHandler!=null) {
			timeHandler.sendEmptyMessageDelayed(0, 1000); // execute each one second
		}
	}

	/**
	 * Example: while index 3 plays, removing index 1 shifts it to 2. Removing index 3 itself, with
	 * three items left, plays index 3%3 = 0. An empty list pauses the player and closes the
	 * activity.
	 */
	void removeItem(int index) {
		if(index<0 || index>=playList.size())
			return;
		playList.remove(index);
		playList.refresh();
		adapter.notifyDataSetChanged();

		if(playList.size()==0) {
			if(tubePlayer!=null)
				tubePlayer.pause();
			currentIndex = -1;
			exitPlayer();
		}
		else {
			if(currentIndex>=0 && currentIndex>=index) {
				if(currentIndex>index)
					currentIndex--;
				else {
					int playingIndex = currentIndex;
					if(tubePlayer!=null)
						tubePlayer.pause();
					currentIndex = -1;
					playItem(playingIndex%playList.size());
				}
			}
		}
	}

	/**
	 * Stops the tracker directly; onDestroy later finds it still non-null and stops it again.
	 */
	void finishPlayer() {
		stopPlayback();
		serviceTracker.stop();
		finish();
	}

	/**
	 * The listener only dismisses the dialog if it is still showing.
	 */
	void showStopTimerDialog() {
		BaseDialog.ConfirmListener l = new BaseDialog.ConfirmListener() {
			@Override
			public void onResult(BaseDialog dialog, int button, int arg) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		};
		StopTimerDialog stopTimerDialog = new StopTimerDialog(this);
		stopTimerDialog.setListener(l);
		stopTimerDialog.show();
	}

	/**
	 * Example: 3725 gives 1 hour, 2 minutes, 5 seconds, "1:02:05". 125 gives "02:05", since hours
	 * appear only when non-zero.
	 */
	String formatTime(int totalSeconds) {
		int hours,minutes,seconds;
		hours = totalSeconds / 3600;
		totalSeconds -= hours*3600;
		minutes = totalSeconds / 60;
		totalSeconds -= minutes*60;
		seconds = totalSeconds;
		if(hours>0)
			return String.format("%d:%02d:%02d",hours,minutes,seconds);
		else
			return String.format("%02d:%02d",minutes,seconds);
	}

	/**
	 * Skipped while the user drags, so player position updates do not move the thumb under the
	 * finger.
	 */
	void setPosition(int time) {
		if(!seekingByUser) {
			seekBar.setProgress(time);
			String posTime = formatTime(time);
			curPosView.setText(posTime);
		}
	}

	/**
	 * The seek bar max uses the same units the player reports, so its progress goes straight to
	 * seekTo.
	 */
	void setDuration(int time) {
		seekBar.setMax(time);
		String durString = formatTime(time);
		durationView.setText(durString);
	}

	class PlayerCallback extends TubePlayer2.Callback {
		@Override
		public void onStateChanged(int playerState, int duration, int position) {
			int playState = toPlayState(playerState);

			// State 1 starts the watch timer only when an item is current, and refreshes duration
			// and position. State 0 advances to the next item.
			if(playerState==1) {
				if(currentIndex>=0)
					watchStartTime = AppUtils.now();
				setDuration(duration);
				setPosition(position);
			}
			else if(playerState == 0)
				playNext();

			// The button drawable changes only when the mapped state changes.
			if(playState!=currentState) {
				if (playState == STATE_PAUSED)
					playButton.setBackgroundResource(R.drawable.cbar_play);
				else
					playButton.setBackgroundResource(R.drawable.cbar_pause);
				currentState = playState;
			}
		}

		@Override
		public void onError(String err) {
		}

		@Override
		public void onReady() {
			// playItem touches views, so it runs on the UI thread.
			runOnUiThread(new Runnable() {
				@Override public void run() {
					playItem(startPos);
				}
			});
		}

		@Override
		public void onPosition(int position) {
			setPosition(position);
		}

		@Override
		public void onDuration(int duration) {
			setDuration(duration);
		}
	}

	// Maps a player state to the play/pause button state
	int toPlayState(int playerState) {
		int result = STATE_PAUSED;
		if(playerState == 1)
			result = STATE_PLAYING;
		else if(playerState == 0)
			result = STATE_PLAYING;
		else if(playerState == 3)
			result = STATE_PLAYING;
		else if(playerState == 2)
			result = STATE_PAUSED;
		else if(playerState == -1)
			result = STATE_PAUSED;
		return result;
	}

	/**
	 * Reads the live player state rather than currentState.
	 */
	void togglePlayPause() {
		if(toPlayState(tubePlayer.getState()) == STATE_PAUSED)
			tubePlayer.play();
		else
			tubePlayer.pause();
		resetHideTimer();
	}

	void toggleFullscreen() {
		setFullscreen(!fullscreen);
		resetHideTimer();
	}

	void skipPrevious() {
		playPrevious();
		resetHideTimer();
	}

	void skipNext() {
		playNext();
		resetHideTimer();
	}

	/**
	 * Dispatches by view id; ids not listed here are ignored.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch(viewId) {
				case R.id.btnStopTimer:showStopTimerDialog(); break;
				case R.id.btnControlPlay: togglePlayPause(); break;
				case R.id.btnControlMax: toggleFullscreen(); break;
				case R.id.btnControlPrev: skipPrevious(); break;
				case R.id.btnControlNext: skipNext(); break;
				case R.id.btnBack: exitPlayer(); break;
			}
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			playItem(position);
		}
	};

	LinkAdapter2.ItemRemoveListener itemRemoveListener = new LinkAdapter2.ItemRemoveListener() {
		@Override
		public void onItemRemove(int index) {
			removeItem(index);
		}
	};


	/**
	 * The label follows both user drags and programmatic updates, but the player seeks only when
	 * the drag ends.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			String posStr = formatTime(progress);
			curPosView.setText(posStr);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seekingByUser = true;
			resetHideTimer();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seekingByUser = false;
			int progress = seekBar.getProgress();
			tubePlayer.seekTo(progress);
			resetHideTimer();
		}
	};
}
