package com.melvivan.aniost.activity;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.GenreItem;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.util.AppPrefs;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** The start-up (splash answer, version dialogs, self update, list download) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Rule public StandInServer server = new StandInServer();
	static final String C = "config.json";
	/**
	 * One week in milliseconds, 604800000.
	 */
	static final long WEEK = 7 * 24 * 3600 * 1000L;
	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void splashSavesTheAnswerAndOpensMainWhenTimerOrTapAndAnswerAreIn() throws Exception {
		set(C, "sp_type", "2", "sp_pitv", 7, "sp_am_pop1", "p1", "sp_am_pop2", "p2",
				"sp_am_ban1", "b1", "val1", "v1", "review", 1, "dpmode", 1);
		SplashActivity s = start();
		// The answer alone does not open main; the 3 s timer must also have passed.
		assertNull(next(s));
		idleFor(3);
		assertMain(s);
		assertEquals(2, AppPrefs.getAdType(app));
		// sp_pitv is given in seconds and saved in milliseconds: 7 becomes 7000.
		assertEquals(7000, AppPrefs.getMinInterval(app));
		assertEquals("p1 p2 b1 v1", AppPrefs.getPrimaryUrl(app) + " " + AppPrefs.getSecondaryUrl(app) + " "
				+ AppPrefs.getBannerUnit(app) + " " + Settings.getPlayerUrl(app));
		assertTrue(Settings.isFourTabs(app) && Settings.isHitSend(app) && !Settings.useFirstHelpPage(app));
		assertEquals(1, Settings.getDpmode(app));

		// A tap after the answer opens main without waiting for the timer.
		s = start();	// a tap after the answer
		tap(s);
		assertMain(s);
		// A tap or the timer that comes before the answer still opens main once the answer
		// arrives.
		assertMain(held(StartupTest::tap));	// a tap before the answer
		assertMain(held(x -> idleFor(3)));	// the timer before the answer
		// Back finishes the splash, and even after the 3 s main is never started.
		s = held(SplashActivity::onBackPressed);	// back leaves without main
		idleFor(3);
		assertTrue(s.isFinishing());
		assertNull(next(s));
	}

	@Test
	public void splashErrorsShowADialogWhoseButtonClosesTheApp() throws Exception {
		set(C, "res_code", 5, "res_msg", "Server busy");
		// A non-zero res_code shows res_msg; res_code 0 without first_login (org.json put with
		// null removes the key) shows err_comm; a stopped server shows err_network.
		expectError("Server busy");
		set(C, "res_code", 0, "first_login", null);
		expectError(app.getString(R.string.err_comm));
		server.server.stop(0);
		expectError(app.getString(R.string.err_network));
	}

	@Test
	public void lowVersionDialogExitsOrUpdates() throws Exception {
		set(C, "min_ver_code", 11);
		// min_ver_code 11 brings up the low-version dialog; its negative button finishes without
		// starting anything.
		SplashActivity s = start();
		assertEquals(app.getString(R.string.low_version_msg), msg(dlg()));
		click(dlg(), BUTTON_NEGATIVE);
		assertTrue(s.isFinishing());
		assertNull(next(s));
		s = start();	// update type 1: the market url opens
		click(dlg(), BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.server_url) + "files/aniost.apk", next(s).getDataString());
		assertTrue(s.isFinishing());

		set(C, "update_type", 2);	// any file but this app signed as installed is deleted
		// The served file is plain text, not an archive.
		Files.write(server.data.resolve("files/aniost.apk"), "not an apk".getBytes());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "aniost.apk");
		// With no archive info the downloaded file is deleted and the update fails.
		updateFails(apk);
		PackageManager pm = app.getPackageManager();
		PackageInfo a = new PackageInfo();
		a.packageName = app.getPackageName();
		a.signatures = new Signature[] {new Signature("0c0d")};
		// Archive info with the app's package but a signature that differs from the installed one
		// still fails.
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), a);
		updateFails(apk);
		// Giving the installed package and the archive the same signature lets the install intent
		// start with the downloaded file kept as it was.
		a.signatures = shadowOf(pm).getInternalMutablePackageInfo(a.packageName).signatures =
				new Signature[] {new Signature("0a0b")};
		s = start();
		click(dlg(), BUTTON_POSITIVE);
		StandInServer.idleUntil(s::isFinishing);
		Intent i = next(s);
		assertEquals(Uri.fromFile(apk), i.getData());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals("not an apk", new String(Files.readAllBytes(apk.toPath())));
	}

	@Test
	public void newVersionDialogClosesToMainOrUpdates() throws Exception {
		set(C, "app_ver_code", 11, "market_url", "market://x");
		SplashActivity s = start();
		assertEquals(app.getString(R.string.new_version_msg), msg(dlg()));
		click(dlg(), BUTTON_NEGATIVE);
		assertNull(next(s));
		idleFor(3);
		assertMain(s);

		set(C, "allup", 1);	// notified just now, but forced
		s = start();
		click(dlg(), BUTTON_POSITIVE);
		assertEquals("market://x", next(s).getDataString());
		assertTrue(s.isFinishing());
	}

	@Test
	public void newVersionNoticeRepeatsOnlyAfterSevenDays() throws Exception {
		set(C, "app_ver_code", 11);
		Settings.setNotifiedVerCode(app, 11);
		// Notified one minute short of a week: no dialog; one minute past a week: the dialog shows
		// again.
		Settings.setNotifiedTime(app, AppUtils.now() - WEEK + 60000);
		SplashActivity s = start();
		assertNull(dlg());
		idleFor(3);
		assertMain(s);
		Settings.setNotifiedTime(app, AppUtils.now() - WEEK - 60000);
		start();
		assertEquals(app.getString(R.string.new_version_msg), msg(dlg()));
	}

	@Test
	public void popupWithNoAdGoesOnToMain() throws Exception {
		set(C, "sp_sptype", 2, "sp_type", "2", "sp_am_pop3", "pop");
		// A popup setting with no ad to show goes straight on to main, and no popup stays showing.
		SplashActivity s = start();
		assertMain(s);
		assertFalse(s.popupShowing);
	}

	@Test
	public void mainDownloadsFiltersAndSavesTheListsThenReusesThem() throws Exception {
		String all = "[101, 102, 103, 104, 105, 201, 202, 203, 204, 205]";
		// Ten links across two groups are downloaded.
		MainActivity m = main();
		assertEquals("[1, 2]", ids(m.groupList));
		assertEquals(all, ids(((HitFragment) m.tabFragments[0]).links));
		// a failed download keeps the saved lists, and the hit tab shows them
		set("listconfig.json", "list_url", "{base}files/none.zip");
		// A list_url to a missing file still leaves the hit tab with the ten saved links.
		MainActivity failed = Robolectric.buildActivity(MainActivity.class).setup().get();
		StandInServer.idleUntil(() -> ((HitFragment) failed.tabFragments[0]).links.size() == 10);
		set("listconfig.json", "update", 0);
		set("list.json", "list", new org.json.JSONArray());
		// With update 0 and an empty list on the server, main reuses the saved lists; the second
		// tab holds four of them.
		m = main();
		assertEquals("[1, 2]", ids(m.groupList));
		assertEquals(all, ids(((HitFragment) m.tabFragments[0]).links));
		assertEquals("[101, 104, 202, 203]", ids(((HitFragment) m.tabFragments[1]).links));
	}

	@Test
	public void listConfigFailures() throws Exception {
		MainActivity m = main();
		// parseConfig is false for a non-zero res_code (keeping its message), an answer without
		// list fields (err_comm), a missing zip, a file that is not a zip, and a list without grp.
		assertFalse(m.parseConfig("{res_code:3,res_msg:busy}"));
		assertEquals("busy", m.errorMessage);
		assertFalse(m.parseConfig("{res_code:0,res_msg:''}"));
		assertEquals(app.getString(R.string.err_comm), m.errorMessage);
		String base = app.getString(R.string.server_url);
		assertFalse(m.parseConfig(list(base + "files/none.zip")));
		assertFalse(m.parseConfig(list(base + "files/event.html")));
		set("list.json", "grp", null);
		assertFalse(m.parseConfig(list(base + "list.zip")));
		// The receive error dialog appears only once the looper runs.
		idle();
		assertEquals(app.getString(R.string.msg_receive_error), msg(dlg()));
	}

	void set(String file, Object... kv) throws Exception {
		// Pairs of key and value; an odd count throws on the last key.
		for (int i = 0; i < kv.length; i += 2)
			server.set(file, (String) kv[i], kv[i + 1]);
	}

	void updateFails(File apk) {
		SplashActivity s = start();
		AlertDialog d = dlg();
		click(d, BUTTON_POSITIVE);
		// Waits for a dialog other than the update one: the failure message.
		StandInServer.idleUntil(() -> dlg() != d);
		assertTrue(msg(dlg()).startsWith("업데이트"));
		assertFalse(apk.exists());
		assertNull(next(s));
	}

	void expectError(String text) {
		SplashActivity s = start();
		assertEquals(text, msg(dlg()));
		click(dlg(), BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	static SplashActivity build() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	static void tap(SplashActivity s) {
		s.findViewById(R.id.ivSplash).performClick();
		idle();
	}

	// first runs while the answer is held back
	static SplashActivity held(Consumer<SplashActivity> first) {
		// A task waiting on the latch fills the serial AsyncTask executor, so work the splash
		// queues there cannot run until countDown.
		CountDownLatch gate = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException x) {
			}
		});
		SplashActivity s = build();
		first.accept(s);
		assertNull(next(s));
		gate.countDown();
		answer(s);
		return s;
	}

	static void answer(SplashActivity s) {
		StandInServer.idleUntil(() -> s.dataLoaded);
	}

	static SplashActivity start() {
		// The latest dialog survives across starts, so it is noted first; waiting stops on a
		// loaded answer or on a new dialog, as on the error paths.
		AlertDialog prev = dlg();
		SplashActivity s = build();
		StandInServer.idleUntil(() -> s.dataLoaded || dlg() != prev);
		return s;
	}

	static MainActivity main() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the hit tab has a load pending, then idles so it runs.
		StandInServer.idleUntil(() -> m.tabFragments[0].pendingLoad);
		idle();
		return m;
	}

	static String list(String url) {
		// org.json accepts the single quotes and bare keys; update 1 asks for the list at url.
		return "{res_code:0,res_msg:'',update:1,list_url:'" + url + "'}";
	}

	static String ids(List<?> l) {
		// Maps links and groups to their ids and sorts them so download order does not matter; any
		// other element type throws.
		return l.stream().map(o -> o instanceof TbLink ? ((TbLink) o).id : ((GenreItem) o).id).sorted()
				.collect(Collectors.toList()).toString();
	}

	static AlertDialog dlg() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String msg(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		idle();
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static void assertMain(Activity a) {
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
