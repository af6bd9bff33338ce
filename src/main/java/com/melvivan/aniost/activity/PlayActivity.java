/*
 * Plays a list of YouTube links handed over in the launching intent, with the links shown in a
 * list below the player. The player field is filled only after initListener reports success, and
 * that callback cues the start position. When a video is cued, stateListener starts playback once
 * it loads, stamps the start time when it begins, and moves to playNext when it ends. A
 * self-reposting one-second TickHandler counts a play once the current video has run for more than
 * a minute. Removing rows, toggling repeat and changing fullscreen all adjust the shared
 * currentIndex, repeat and fullscreen state.
 */
package com.melvivan.aniost.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.melvivan.aniost.R;
import com.melvivan.aniost.ads.AdBanner;
import com.melvivan.aniost.util.AppPrefs;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;
import com.melvivan.aniost.dialog.BaseDialog;
import com.melvivan.aniost.dialog.ChoiceDialog;
import com.melvivan.aniost.db.LinkRecords;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.AppService;
import com.melvivan.aniost.ui.LinkAdapter2;

//===========================================================================
public class PlayActivity extends YouTubeBaseActivity
{
	static final String EXTRA_LINKS = "LINK";
	static final String EXTRA_START_POS = "START_POS";

	/**
	 * Minimum run time before a play is counted: 1 * 60 * 1000 = 60000 ms.
	 */
	static final int PLAY_COUNT_TIME = 1 * 60 * 1000;

	YouTubePlayerView playerView;
	YouTubePlayer player;
	TbLinkArray links;
	ListView listView;
	LinkAdapter2 adapter;
	TickHandler tickHandler;
	Button repeatButton;

	/**
	 * -1 means nothing is cued. playIndex ignores a request for the current index, so callers set
	 * this to -1 first when they want the same row replayed.
	 */
	int currentIndex = -1;
	boolean fullscreen = false;

	/**
	 * Stays 0 until onVideoStarted stamps it, so onTick does not count the time a video spends
	 * loading.
	 */
	long playStartTime = 0;
	boolean countedPlay = false;
	boolean repeat = false;
	boolean updateRequired = false;
	AdBanner bannerAds;
	AlertDialog updateDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		//
		tickHandler = new TickHandler();
		// Starts the tick chain. onTick posts the next tick for as long as tickHandler is
		// non-null.
		tickHandler.sendEmptyMessageDelayed(0, 1 * 1000);
		// Get links info
		Bundle b = intent.getExtras();
		// The links must be present under EXTRA_LINKS; startPlayer puts them there as a
		// Parcelable.
		links = b.getParcelable(EXTRA_LINKS);
		links.refresh();

		playerView = (YouTubePlayerView)findViewById(R.id.vTube);
		// The player field stays null until initListener receives the player, so playIndex shows a
		// toast if it is called before then.
		playerView.initialize("", initListener);
		//
		Button backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(clickListener);
		repeatButton = (Button)findViewById(R.id.btnRepeat);
		repeatButton.setOnClickListener(clickListener);
		boolean b_repeat = Settings.isRepeat(this);
		setRepeat(b_repeat);
		// Listview
		listView = (ListView)findViewById(R.id.lvItem);
		adapter = new LinkAdapter2(this, links, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		adapter.setItemRemoveListener(removeListener);
		//
		for (int i = 0; i < links.size(); i++)
		{
			// Clears any stale selection so that no row is highlighted until playIndex marks one.
			TbLink link = links.get(i);
			link.selected = false;
		}
		// Banner ads
		bannerAds = new AdBanner();
		ViewGroup layout = (ViewGroup)findViewById(R.id.llBanner);
		String unitId = AppPrefs.getBannerUnit(this);
		bannerAds.load(this, layout, unitId);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (bannerAds != null)
			bannerAds.resume();
	}

	@Override
	public void onPause()
	{
		if (bannerAds != null)
			bannerAds.pause();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (bannerAds != null)
			bannerAds.destroy();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Any exception from the superclass while saving state is swallowed, so the activity
		// carries on.
		try
		{
			super.onSaveInstanceState(outState);
		}
		catch (Exception e)
		{
			;
		}
	}

	void setRepeat(boolean b_repeat)
	{
		repeat = b_repeat;
		// Stores the choice so the next session starts with the same repeat mode.
		Settings.setRepeat(this, b_repeat);
		//
		if (repeat)
		{
			repeatButton.setBackgroundResource(R.drawable.btn_repeat_sel);
		}
		else
		{
			repeatButton.setBackgroundResource(R.drawable.btn_repeat);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (fullscreen)
		{
			// In fullscreen, back leaves fullscreen and returns to portrait instead of finishing.
			// The player is non-null here because only its fullscreen listener sets the flag.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			player.setFullscreen(false);
		}
		else
		{
			exitPlayer();
		}
	}

	void exitPlayer()
	{
		// Exit
		finish();
		AppUtils.applyCloseAnimation(this);
	}

	void releasePlayer()
	{
		if (tickHandler != null)
		{
			// Nulling the handler stops onTick from posting further ticks.
			tickHandler.removeMessages(0);
			tickHandler = null;
		}
		//
		if (player != null)
		{
			try {
				if (player.isPlaying())
				{
					player.pause();
					player.release();
				}
			} catch (Exception e) {
				;
			}
		}
		//
		if(updateDialog != null){
            try {
                updateDialog.dismiss();
                updateDialog = null;
            }
            catch (Exception e){
                ;
            }
        }
	}

	void playIndex(int index)
	{
		if (currentIndex == index)
			return;
		// Play video
		if (index < 0 || index >= links.size())
			return;
		//
		TbLink link = links.get(index);

		if (player == null)
		{
			CharSequence text = getResources().getText(R.string.not_init_yplayer);
			Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// Cueing loads the video without playing it; stateListener.onLoaded then calls play.
		player.cueVideo(link.link);
		currentIndex = index;
		// Starts from the stored record, so a link counted in an earlier session is not counted
		// again.
		countedPlay = LinkRecords.isPlayCounted(this, link.id);
		// Resets the timer so the new video's count waits for its own onVideoStarted.
		playStartTime = 0;

		for (int i = 0; i < links.size(); i++)
		{
			TbLink l = links.get(i);
			if(i == index)
			{
				l.selected = true;
			}
			else
			{
				l.selected = false;
			}
		}
		// Refreshes the list so that only the row at index shows as selected.
		adapter.notifyDataSetChanged();
	}

	void stopPlayback()
	{
		if (player == null)
			return;
		//
		if (player.isPlaying())
			player.pause();
		//
		currentIndex = -1;
		playStartTime = 0;
		countedPlay = false;
	}

	void playNext()
	{
		if (currentIndex < 0)
			return;
		// If play on the end, stop playback
		if (!repeat)
		{
			// Without repeat, playback stops after the last link instead of wrapping to the first.
			if (currentIndex == (links.size() - 1))
			{
				stopPlayback();
				return;
			}
		}
		// Select next index
		int next_index = (currentIndex + 1) % links.size();
		// Play, also the same index again when the list holds one link
		currentIndex = -1;
		playIndex(next_index);
	}

	public static void launch(Activity activity, TbLinkArray links, int position)
	{
		// Nothing happens when AppUtils refuses playback for this activity.
		if (!AppUtils.canStartPlayback(activity))
			return;
		// Check setting
		boolean skipConfirm = Settings.skipPlayConfirm(activity);
		if (skipConfirm)
		{
			startPlayer(activity, links, position);
		}
		else
		{
			BaseDialog.ConfirmListener listener = new BaseDialog.ConfirmListener()
			{
				@Override
				public void onResult(BaseDialog dialog, int which, int value)
				{
					// Only a result of 1 from the choice dialog starts the player. The dialog is
					// dismissed for every result.
					if (which == 1)
					{
						startPlayer(activity, links, position);
					}
					dialog.dismiss();
				}
			};
			ChoiceDialog dialog = new ChoiceDialog(activity);
			dialog.setListener(listener);
			dialog.show();
		}
	}

	static void startPlayer(Activity activity, TbLinkArray links, int position)
	{
		Intent i = new Intent(activity, PlayActivity.class);
		// The Parcelable cast selects the putExtra overload that onCreate reads back with
		// getParcelable.
		i.putExtra(PlayActivity.EXTRA_LINKS, (Parcelable)links);
		i.putExtra(PlayActivity.EXTRA_START_POS, position);
		activity.startActivity(i);
		//
		AppUtils.applyOpenAnimation(activity);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Ignores orientation change
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			;
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			;
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnBack :
					exitPlayer();
					break;
				case R.id.btnRepeat :
					toggleRepeat();
					break;
			}
		}
	};

	private class TickHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			onTick();
		}
	}

	private void onTick()
	{
		// Count plays
		if (currentIndex >= 0)
		{
			if (!countedPlay)
			{
				if (playStartTime > 0)
				{
					// For example, with a start at T and a tick at T + 61000, the span is 61000 >
					// 60000, so the play is counted.
					long timeSpan = AppUtils.now() - playStartTime;
					if (timeSpan > PLAY_COUNT_TIME)
					{
						// Save to local db
						TbLink link = links.get(currentIndex);
						// Checks the stored record again just before sending, so the action goes
						// out at most once per link.
						if (!LinkRecords.isPlayCounted(this, link.id))
						{
							AppService.sendAction(this, link.id, 3);
							// Save local db
							LinkRecords.savePlayTime(this, link.id, AppUtils.now());
						}
						// Set even when the link was already recorded, so the check runs only once
						// per cued video.
						countedPlay = true;
					}
				}
			}
		}
		// Repeat timer
		if (tickHandler != null)
		{
			// Reschedules itself once a second; releasePlayer breaks the chain by nulling
			// tickHandler.
			tickHandler.sendEmptyMessageDelayed(0, 1 * 1000);
		}
	}

	void removeItem(int position)
	{
		if (position < 0 || position >= links.size())
			return;
		//
		links.remove(position);
		links.refresh();
		adapter.notifyDataSetChanged();
		// Check playing
		if (links.size() == 0)
		{
			if (player != null)
			{
				player.pause();
			}
			currentIndex = -1;
			exitPlayer();
			return;
		}
		//
		if (currentIndex < 0)
			return;
		if (currentIndex < position)
			return; // Unchangeable
		// Update index
		if (currentIndex > position)
		{
			// A row removed above the playing one shifts it up. For example, with current 2 and
			// row 0 removed, the index becomes 1.
			currentIndex--;
			return;
		}
		// Play next
		int index = currentIndex;
		if (player != null)
		{
			player.pause();
		}
		//
		currentIndex = -1;
		// The playing row was removed, so the row that took its place plays next. For example,
		// with links [A,B,C] playing C at 2, the list shrinks to 2 and 2 % 2 = 0 plays A.
		index = index % links.size();
		playIndex(index);
	}

	void toggleRepeat()
	{
		repeat = !repeat;
		// setRepeat assigns the flipped value again, persists it and updates the button image.
		setRepeat(repeat);
		CharSequence text;
		if (repeat)
		{
			text = getResources().getString(R.string.set_repeat);
		}
		else
		{
			text = getResources().getString(R.string.unset_repeat);
		}
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	LinkAdapter2.ItemRemoveListener removeListener = new LinkAdapter2.ItemRemoveListener()
	{
		@Override
		public void onItemRemove(int position)
		{
			removeItem(position);
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			playIndex(position);
		}
	};

	YouTubePlayer.OnInitializedListener initListener = new YouTubePlayer.OnInitializedListener()
	{
		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
		{
			Settings.onPlayerInitialized(PlayActivity.this);
			AppPrefs.onPlayerInitialized(PlayActivity.this);

			// From here on the player is usable. The listeners are attached before the first cue
			// so that its load and start events reach them.
			player = youTubePlayer;
			player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
			player.setPlayerStateChangeListener(stateListener);
			player.setOnFullscreenListener(fullscreenListener);
			// Begin playing at the start position
			playIndex(getIntent().getIntExtra(EXTRA_START_POS, 0));
		}

		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result)
		{
            short errorType = 0;
			String s_msg = "";
			switch(result){
                case INTERNAL_ERROR :
                    s_msg = "Youtube Internal Error!";
                    break;
                case UNKNOWN_ERROR :
                    s_msg = "Youtube Unknown Error!";
                    break;
                case SERVICE_MISSING:
                    s_msg = "Youtube service missing";
                    break;
                case SERVICE_VERSION_UPDATE_REQUIRED:
                    s_msg = "";
                    // Only this result sets a nonzero errorType, which selects the update dialog
                    // instead of a toast.
                    errorType = 1;
                    break;
                case SERVICE_DISABLED:
                    s_msg = "Youtube service disabled";
                    break;
                //
                case SERVICE_INVALID:
                    s_msg = "Youtube service invalid";
                    break;
                case ERROR_CONNECTING_TO_SERVICE:
                    s_msg = "error connecting to service";
                    break;
                case CLIENT_LIBRARY_UPDATE_REQUIRED:
                    s_msg = "client library update required!";
                    break;
			}

            // Results not listed in the switch leave the message empty, so nothing is shown for
            // them.
            if(errorType != 0) {
				updateRequired = true;
				// Ask the user to update the YouTube app
				PlayActivity.this.showUpdateDialog();
			}
			else {
                if(!s_msg.isEmpty()){
                    Toast.makeText(PlayActivity.this, s_msg, Toast.LENGTH_LONG).show();
                }
            }
		}
	};

	YouTubePlayer.PlayerStateChangeListener stateListener = new YouTubePlayer.PlayerStateChangeListener()
	{
		@Override
		public void onLoading()
		{

		}

		@Override
		public void onLoaded(String videoId)
		{
			// Playback starts automatically as soon as a cued video has loaded.
			player.play();
		}

		@Override
		public void onAdStarted()
		{

		}

		@Override
		public void onVideoStarted()
		{
			// Record play start time
			playStartTime = AppUtils.now();
		}

		@Override
		public void onVideoEnded()
		{
			// Each finished video advances the list, or stops it, according to the repeat mode.
			playNext();
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason reason)
		{

		}
	};

	YouTubePlayer.OnFullscreenListener fullscreenListener = new YouTubePlayer.OnFullscreenListener()
	{
		@Override
		public void onFullscreen(boolean b_fullscreen)
		{
			fullscreen = b_fullscreen;
			if (fullscreen)
			{
				// The orientation follows the player's fullscreen state, and a request is made
				// only when the current one differs.
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else
			{
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			}
		}
	};

	void showUpdateDialog(){
		// Any earlier dialog is closed first, so only one update dialog is ever held in
		// updateDialog.
		dismissUpdateDialog();

		AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
		builder.setMessage(R.string.youtube_update);
		builder.setTitle(getResources().getString(R.string.msg_notice));
		// The dialog cannot be dismissed with back; the user must choose one of the two buttons.
		builder.setCancelable(false);

		builder.setPositiveButton(getResources().getString(R.string.btn_update), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Opens the YouTube app's store listing so the user can update it.
				AppUtils.openUrl(PlayActivity.this, "market://details?id=com.google.android.youtube");
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		updateDialog = builder.create();
		updateDialog.show();
	}

	void dismissUpdateDialog(){
		if(updateDialog != null){
			try {
				updateDialog.dismiss();
			}
			catch (Exception e){
				;
			}
			// The field is cleared even if dismiss throws, so the next call starts fresh.
			updateDialog = null;
		}
	}
}
//===========================================================================
