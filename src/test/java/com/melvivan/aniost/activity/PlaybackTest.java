package com.melvivan.aniost.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.melvivan.aniost.activity.StandInServer.startApp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayerView;
import com.melvivan.aniost.R;
import com.melvivan.aniost.db.LinkRecords;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.dialog.ChoiceDialog;
import com.melvivan.aniost.dialog.StopTimerDialog;
import com.melvivan.aniost.ui.TubePlayer2;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import stubserver.ApiServer;

/** Playback, from the hit tab's play button: confirming, both players, counting plays. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Copies the server data before each test, so server.set edits only this test's copy.
	 */
	@Rule public StandInServer server = new StandInServer();

	@After public void serviceBack() {
		// The service result is static state, so it is put back to SUCCESS after every test rather
		// than carrying a failure into the next one.
		YouTubePlayerView.setServiceResult(YouTubeInitializationResult.SUCCESS);
	}

	// Hit tab rows: 0 city lights, 1 Blue River Dance, 2 Morning Song, 4 SUMMER RAIN, 5 moonlight Walk.
	@Test public void playAsksFirstUnlessSkippedAndNeedsANetwork() {
		MainActivity m = startApp();
		ConnectivityManager cm = m.getSystemService(ConnectivityManager.class);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, play shows the network toast, opens no confirmation dialog and
		// starts nothing (press returns null).
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(press(m, 0, 1));
		assertEquals(m.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ChoiceDialog);
		shadowOf(cm).setActiveNetworkInfo(net);
		// With the network back, pressing play without clicking more rows brings up the
		// confirmation dialog instead of starting the player.
		assertNull(press(m));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ChoiceDialog && d.isShowing());
		// Cancel closes the dialog and starts no activity.
		d.findViewById(R.id.btnCancel).performClick();
		assertFalse(d.isShowing());
		assertNull(shadowOf(m).getNextStartedActivity());
		assertNull(press(m, 0, 1));
		d = ShadowDialog.getLatestDialog();
		// OK closes the dialog and starts PlayActivity.
		d.findViewById(R.id.btnOk).performClick();
		assertFalse(d.isShowing());
		assertEquals(PlayActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// Once confirmation is skipped, play starts PlayActivity at once and creates no new
		// dialog, so the latest dialog is still the one from before.
		Settings.setSkipPlayConfirm(m, true);
		assertEquals(PlayActivity.class.getName(), press(m, 2).getComponent().getClassName());
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test public void youTubePlayerPlaysTheListInTurn() {
		MainActivity m = startApp();
		Settings.setSkipPlayConfirm(m, true);
		// Three selected rows travel as one TbLinkArray of three links under the "LINK" extra.
		Intent i = press(m, 0, 1, 2);
		assertEquals(3, ((TbLinkArray) i.getParcelableExtra("LINK")).size());
		PlayActivity a = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
		idle(0);
		assertEquals("city lights", lit(a.listView));
		assertTrue(a.player.isPlaying());
		// Each 90 s of looper time moves the highlight to the next row in list order.
		idle(90000);
		assertEquals("Blue River Dance", lit(a.listView));
		idle(90000);
		assertEquals("Morning Song", lit(a.listView));
		idle(90000);
		// After the last link, with repeat off, the index is -1 and the player stops.
		assertEquals(-1, a.currentIndex);
		assertFalse(a.player.isPlaying());
		a.findViewById(R.id.btnRepeat).performClick();
		assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_repeat_sel, shadowOf(a.repeatButton.getBackground()).getCreatedFromResId());
		// Picking the last row with repeat on: when it ends, play wraps round to row 0.
		a.listView.performItemClick(null, 2, 2);
		idle(90000);
		assertEquals("city lights", lit(a.listView));
		// Repeat outlives the activity: a fresh one from the same intent has it on after create
		// alone.
		assertTrue(Robolectric.buildActivity(PlayActivity.class, i).create().get().repeat);
		// START_POS 2 begins at the third link instead of the first.
		PlayActivity from = Robolectric.buildActivity(PlayActivity.class, new Intent(i).putExtra("START_POS", 2)).setup().get();
		idle(0);
		assertEquals("Morning Song", lit(from.listView));
		PlayActivity one = Robolectric.buildActivity(PlayActivity.class, press(m, 1)).setup().get();
		idle(0);
		idle(90000);	// repeat on: the only link plays again
		assertEquals("Blue River Dance", lit(one.listView));
		assertTrue(one.player.isPlaying());
		// Fullscreen asks for landscape; the first back only leaves fullscreen and returns to
		// portrait, the second finishes.
		a.player.setFullscreen(true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		a.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test public void youTubeServiceFailureShowsItsToastOrTheUpdateDialog() {
		MainActivity m = startApp();
		Settings.setSkipPlayConfirm(m, true);
		Intent i = press(m, 0);
		// SERVICE_MISSING gives a toast and leaves player null; SERVICE_VERSION_UPDATE_REQUIRED
		// shows the update dialog instead.
		YouTubePlayerView.setServiceResult(YouTubeInitializationResult.SERVICE_MISSING);
		PlayActivity a = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
		idle(0);
		assertEquals("Youtube service missing", ShadowToast.getTextOfLatestToast());
		assertNull(a.player);
		YouTubePlayerView.setServiceResult(YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED);
		a = Robolectric.buildActivity(PlayActivity.class, i).setup().get();
		idle(0);
		assertTrue(a.updateDialog.isShowing());
		assertEquals(m.getString(R.string.youtube_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test public void webPlayerFollowsThePageAndTheStopTimerEndsIt() throws Exception {
		// dpmode 1 in the config selects the web player, built here as PlayActivity2.
		server.set("config.json", "dpmode", 1);
		MainActivity m = startApp();
		Settings.setSkipPlayConfirm(m, true);
		PlayActivity2 a = Robolectric.buildActivity(PlayActivity2.class, press(m, 0, 1, 2)).setup().get();
		ShadowWebView w = shadowOf((WebView) a.tubePlayer);
		// The WebView loads player.html from server_url.
		assertEquals(m.getString(R.string.server_url) + "player.html", w.getLastLoadedUrl());
		// The page calls back through the JavaScript interface named "Android"; the test calls its
		// Bridge methods directly in the page's place.
		TubePlayer2.Bridge js = (TubePlayer2.Bridge) w.getJavascriptInterface("Android");
		// onReady makes the activity load the first link's video into the page.
		js.onReady();
		idle(0);
		assertEquals("javascript:player.loadVideoById('Qw3rTy8uIo1')", w.getLastLoadedUrl());
		assertEquals("city lights", lit(a.listView));
		// State 1 (playing) with duration 90 and position 5 shows the pause drawable, sets the
		// seek bar to 5 of 90, and formats the times as 00:05 and 01:30.
		js.onStateChanged(1, 90, 5);
		idle(0);
		assertEquals(R.drawable.cbar_pause, shadowOf(a.playButton.getBackground()).getCreatedFromResId());
		assertEquals(90, a.seekBar.getMax());
		assertEquals(5, a.seekBar.getProgress());
		assertEquals("00:05 01:30", times(a));
		// Over an hour the duration gains an hour field: 3725 s is 1:02:05, while 125 s stays
		// 02:05.
		js.onDuration(3725);
		js.onPosition(125);
		idle(0);
		assertEquals("02:05 1:02:05", times(a));
		// The play button while playing sends pauseVideo; state 2 then shows the play drawable,
		// and the next press sends playVideo.
		click(a, R.id.btnControlPlay);
		assertEquals("javascript:player.pauseVideo()", w.getLastLoadedUrl());
		js.onStateChanged(2, 90, 5);
		idle(0);
		assertEquals(R.drawable.cbar_play, shadowOf(a.playButton.getBackground()).getCreatedFromResId());
		click(a, R.id.btnControlPlay);
		assertEquals("javascript:player.playVideo()", w.getLastLoadedUrl());
		// Prev from the first row loads another link's video, and Next brings the highlight back
		// to city lights.
		click(a, R.id.btnControlPrev);
		assertEquals("javascript:player.loadVideoById('aB3dE5gH7jK')", w.getLastLoadedUrl());
		click(a, R.id.btnControlNext);
		assertEquals("city lights", lit(a.listView));
		// State 0 (ended) moves on to the next row.
		js.onStateChanged(0, 90, 90);
		idle(0);
		assertEquals("Blue River Dance", lit(a.listView));
		// Only the end of a drag sends a seek, using the bar's progress at that moment (40).
		SeekBar.OnSeekBarChangeListener drag = shadowOf(a.seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(a.seekBar);
		a.seekBar.setProgress(40);
		drag.onStopTrackingTouch(a.seekBar);
		assertEquals("javascript:player.seekTo(40)", w.getLastLoadedUrl());
		// The max button goes landscape and hides the list; back restores portrait and the list
		// without finishing.
		click(a, R.id.btnControlMax);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertEquals(View.GONE, a.listView.getVisibility());
		a.onBackPressed();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, a.listView.getVisibility());
		assertFalse(a.isFinishing());
		// A touch down shows the controls.
		touch(a, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, a.controlView.getVisibility());
		touch(a, MotionEvent.ACTION_UP);
		idle(2999);
		// Runs the single task that falls due after the lift, so the fade begins.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// A touch as they start to fade keeps them; they go 3 s after it ends.
		touch(a, MotionEvent.ACTION_DOWN);
		idle(500);
		touch(a, MotionEvent.ACTION_UP);
		idle(2999);
		// 2999 ms after the second lift the controls are still visible; by 3499 ms they are
		// invisible.
		assertEquals(View.VISIBLE, a.controlView.getVisibility());
		idle(500);
		assertEquals(View.INVISIBLE, a.controlView.getVisibility());
		click(a, R.id.btnStopTimer);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof StopTimerDialog && d.isShowing());
		String offered = "";
		// Reads the label of each of the five timer buttons in order, joined with a trailing
		// comma.
		for (int id : new int[] {R.id.btnTimer15, R.id.btnTimer30, R.id.btnTimer60, R.id.btnTimer90, R.id.btnTimerOff})
			offered += ((TextView) d.findViewById(id)).getText() + ",";
		assertEquals("15 min,30 min,60 min,90 min,Timer off,", offered);
		d.findViewById(R.id.btnTimer15).performClick();
		assertFalse(d.isShowing());
		// 15 min stores a stop time 900000 ms ahead; the lower bound leaves 10 s for the time
		// taken since the click.
		long left = Settings.getStopTime(a) - AppUtils.now();
		assertTrue(left > 890000 && left <= 900000);
		// A stop time already reached makes the activity finish within one second of looper time.
		Settings.setStopTime(a, AppUtils.now());
		idle(1000);
		assertTrue(a.isFinishing());
	}

	@Test public void removingRowsBeforeAtOrAfterThePlayingOne() throws Exception {
		MainActivity m = startApp();
		Settings.setSkipPlayConfirm(m, true);
		// Rows 0, 1, 2, 4 and 5 give the five-link list that removals expects; the same steps then
		// run on the web player.
		PlayActivity a = Robolectric.buildActivity(PlayActivity.class, press(m, 0, 1, 2, 4, 5)).setup().get();
		idle(0);
		removals(a, a.listView);
		server.set("config.json", "dpmode", 1);
		m = startApp();
		PlayActivity2 b = Robolectric.buildActivity(PlayActivity2.class, press(m, 0, 1, 2, 4, 5)).setup().get();
		((TubePlayer2.Bridge) shadowOf((WebView) b.tubePlayer).getJavascriptInterface("Android")).onReady();
		idle(0);
		removals(b, b.listView);
	}

	@Test public void aMinuteOfPlayingSendsOneHitPerLinkUnlessHitSendIsOff() throws Exception {
		// With hit_send 0 the link is only counted locally, and no request reaches the server.
		server.set("config.json", "hit_send", 0);
		MainActivity m = startApp();
		Settings.setSkipPlayConfirm(m, true);
		PlayActivity a = Robolectric.buildActivity(PlayActivity.class, press(m, 2)).setup().get();
		idle(0);
		// 59 s moved back in all: not yet counted; 61 s in all: counted.
		a.playStartTime -= 59000;
		idle(1000);
		assertFalse(LinkRecords.isPlayCounted(a, 101));
		a.playStartTime -= 2000;
		idle(1000);
		assertTrue(LinkRecords.isPlayCounted(a, 101));
		server.set("config.json", "hit_send", 1);
		m = startApp();
		// With hit_send 1, a minute on row 0 sends one hit for 102.
		a = Robolectric.buildActivity(PlayActivity.class, press(m, 0, 1)).setup().get();
		idle(0);
		a.playStartTime -= 61000;
		idle(1000);
		StandInServer.idleUntil(() -> ApiServer.hits(102) == 1);
		// Going to row 1 and back to row 0 and playing it another minute must not send a second
		// hit for 102.
		a.listView.performItemClick(null, 1, 1);
		a.listView.performItemClick(null, 0, 0);
		idle(0);
		a.playStartTime -= 61000;
		idle(1000);
		server.set("config.json", "dpmode", 1);
		m = startApp();
		PlayActivity2 b = Robolectric.buildActivity(PlayActivity2.class, press(m, 1)).setup().get();
		TubePlayer2.Bridge js = (TubePlayer2.Bridge) shadowOf((WebView) b.tubePlayer).getJavascriptInterface("Android");
		js.onReady();
		js.onStateChanged(1, 90, 0);
		idle(0);
		// The web player times a play by watchStartTime, which is set once state 1 arrives.
		b.watchStartTime -= 61000;
		idle(1000);
		StandInServer.idleUntil(() -> ApiServer.hits(104) == 1);
		assertTrue(LinkRecords.isPlayCounted(b, 104));
		// Pause first, so the end state comes from a paused player.
		click(b, R.id.btnControlPlay);
		js.onStateChanged(0, 90, 90);	// the only link ended: it plays again
		idle(0);
		assertEquals("javascript:player.loadVideoById('Lk8jH6gF4dS')", shadowOf((WebView) b.tubePlayer).getLastLoadedUrl());
		// Requests go out one at a time: one for 101 or a second one for 102 came before 104's.
		assertEquals(1, ApiServer.hits(102));
		assertEquals(0, ApiServer.hits(101));
	}

	// Rows Ci Bl Mo Su Mw, Bl playing: after, at, before, at the last (wraps), and the only one.
	static void removals(Activity a, ListView lv) {
		// Clicking row 1 plays Blue River Dance; removing row 4, after it, keeps the highlight.
		lv.performItemClick(null, 1, 1);
		remove(lv, 4);
		assertEquals("Blue River Dance", lit(lv));
		// Removing the playing row moves play to the row that slides into its place, Morning Song.
		remove(lv, 1);
		assertEquals("Morning Song", lit(lv));
		// Removing a row before the playing one keeps the same song lit though its index drops to
		// 0.
		remove(lv, 0);
		assertEquals("Morning Song", lit(lv));
		// With Mo Su left, play Su and remove it: as the last row, play wraps to row 0.
		lv.performItemClick(null, 1, 1);
		remove(lv, 1);
		assertEquals("Morning Song", lit(lv));
		assertEquals(1, lv.getCount());
		// Removing the only row finishes the activity.
		remove(lv, 0);
		assertTrue(a.isFinishing());
	}

	static void idle(long ms) {
		// Advances the main looper clock by ms and runs what falls due; idle(0) runs only tasks
		// already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Selects rows of the hit tab, presses its play button and gives the activity started, if any. */
	static Intent press(MainActivity m, int... rows) {
		// Tab fragment 0 is the hit tab.
		View tab = m.tabFragments[0].getView();
		ListView lv = tab.findViewById(R.id.lvItem);
		for (int r : rows)
			lv.performItemClick(null, r, r);
		tab.findViewById(R.id.btnSelPlay).performClick();
		idle(0);
		Intent i = shadowOf(m).getNextStartedActivity();
		// Null when the press started nothing, as when the network check failed or the
		// confirmation dialog is showing.
		if (i == null)
			return null;
		// Parcelled, as startActivity hands it to the new activity.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(p);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle(0);
	}

	static void remove(ListView lv, int row) {
		// Builds a fresh row view from the adapter and clicks its remove button, so any row works
		// whether or not it is laid out on screen.
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.btnRemove).performClick();
		idle(0);
	}

	/** The title of the highlighted row, "" when none is. */
	static String lit(ListView lv) {
		String s = "";
		for (int r = 0; r < lv.getCount(); r++) {
			View row = lv.getAdapter().getView(r, null, lv);
			// A row counts as lit when its background colour equals row_selected; several lit rows
			// would join their titles.
			if (((ColorDrawable) row.findViewById(R.id.llRow).getBackground()).getColor() == lv.getContext().getColor(R.color.row_selected))
				s += ((TextView) row.findViewById(R.id.tvTitle)).getText();
		}
		return s;
	}

	static void touch(PlayActivity2 a, int action) {
		// Down and event times are 0; the point (9, 9) lies inside the player view.
		a.tubePlayer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9, 9, 0));
	}

	static String times(PlayActivity2 a) {
		// Current position, a space, then duration, as in "00:05 01:30".
		return a.curPosView.getText() + " " + a.durationView.getText();
	}
}
