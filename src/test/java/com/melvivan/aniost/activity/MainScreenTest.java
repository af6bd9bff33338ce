/*
 * Drives the main screen, the search screen, the help page and the back dialogs under Robolectric.
 * Each case starts from the splash against StandInServer's JSON files, which some tests change
 * first through server.set. Rows are compared as StandInServer.rows strings, with titles joined by
 * "|", where * marks a selected row and + a favourite. The helpers at the end click views and let
 * the main looper run, tap list rows, read started intents, and play the selection through the
 * confirm dialog. Activities that the app starts are built by the tests from the intent that next
 * returns.
 */
package com.melvivan.aniost.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melvivan.aniost.activity.StandInServer.rows;
import static com.melvivan.aniost.activity.StandInServer.startApp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.dialog.ConfirmDialog;
import com.melvivan.aniost.dialog.UpdateDialog;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.StringJoiner;

/** The main screen, from the splash on, against the server stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own rule object.
	 */
	@Rule public StandInServer server = new StandInServer();

	/** The hit tab as the stand-in's list gives it for version 10, by ld. */
	static final String HIT = "city lights|Blue River Dance|Morning Song|Spring Event|SUMMER RAIN"
			+ "|moonlight Walk|Evening Waltz|SILENT harbor|Old Piano Tune|New Songs Soon";

	@Test
	public void hitTabSelectsPlaysAndAddsFavourites() {
		MainActivity m = startApp();
		View hit = tab(m, 0);
		assertEquals(HIT, rows(hit));
		// Play with nothing selected only shows a toast.
		click(hit, R.id.btnSelPlay);
		assertEquals("Select the videos to play.", ShadowToast.getTextOfLatestToast());
		tap(hit, 0, 3);	// row 3 has type 99: it opens its page
		assertTrue(next().getDataString().endsWith("/files/event.html"));
		// Row 0 is now selected, while row 3 stays unmarked because its tap opened a page instead.
		assertTrue(rows(hit).startsWith("city lights*|Blue River Dance|Morning Song|Spring Event|"));
		click(hit, R.id.btnSelAll);
		assertEquals("Unselect all", text(hit, R.id.btnSelAll));
		// Select all skips Spring Event and New Songs Soon, the rows with types 99 and 98, which
		// open pages rather than play.
		assertEquals("city lights*|Blue River Dance*|Morning Song*|Spring Event|SUMMER RAIN*|moonlight Walk*"
				+ "|Evening Waltz*|SILENT harbor*|Old Piano Tune*|New Songs Soon", rows(hit));
		click(hit, R.id.btnSelAll);
		assertEquals("Select all", text(hit, R.id.btnSelAll));
		assertEquals(HIT, rows(hit));
		tap(hit, 1, 4);
		// Playing clears the selection, as the next line checks.
		assertEquals("Blue River Dance|SUMMER RAIN", play(hit));
		assertEquals(HIT, rows(hit));
		tap(hit, 0, 1);
		click(hit, R.id.btnAddFav);
		// Adding marks both rows here and also reaches the rank and favourites tabs.
		assertTrue(rows(hit).startsWith("city lights+|Blue River Dance+|Morning Song|"));
		// Only Blue River Dance is in the rank list, so it alone gets the mark there.
		assertEquals("moonlight Walk|Blue River Dance+|Morning Song|Old Piano Tune", rows(tab(m, 1)));
		assertEquals("city lights+|Blue River Dance+", rows(tab(m, 3)));
	}

	@Test
	public void rankTabPlaysItsType2LinksInScoreOrder() {
		MainActivity m = startApp();
		click(screen(m), R.id.btnTab2);
		View rank = tab(m, 1);
		// Rank rows follow the list's score rather than title or ld order.
		assertEquals("moonlight Walk|Blue River Dance|Morning Song|Old Piano Tune", rows(rank));
		tap(rank, 0, 2);
		// With rows 0 and 2 selected, the play list follows row order.
		assertEquals("moonlight Walk|Morning Song", play(rank));
	}

	@Test
	public void genreTabSearchesItsGroupAndTheGroupFlagPicksTheTabs() throws Exception {
		MainActivity m = startApp();
		assertEquals("Hit|Rank|Genre|Favorites", tabs(m));
		click(screen(m), R.id.btnTab3);
		assertEquals("Pop Hits|Quiet Classics", rows(tab(m, 2)));
		ListView g = tab(m, 2).findViewById(R.id.lvItem);
		// getCreatedFromResId tells which drawable resource made row 1's background.
		assertEquals(R.drawable.genre_list_bg2, shadowOf(g.getAdapter().getView(1, null, g).getBackground()).getCreatedFromResId());
		tap(tab(m, 2), 1);
		// The search screen built from the genre tap's intent is limited to that group, whose name
		// shows in tvDesc.
		View s = screen(Robolectric.buildActivity(SearchActivity.class, next()).setup().get());
		assertEquals("Quiet Classics", text(s, R.id.tvDesc));
		search(s, "l");
		// Matching ignores case, so SILENT harbor matches "l".
		assertEquals("moonlight Walk|Evening Waltz|SILENT harbor|Old Piano Tune", rows(s));

		// With group set to 0 the genre tab goes away and favourites move to index 2.
		server.set("config.json", "group", 0);
		m = startApp();
		assertEquals("Hit|Rank|Favorites", tabs(m));
		assertTrue(m.tabFragments[2] instanceof FavoriteFragment);
	}

	@Test
	public void favouritesTabFollowsTheOtherScreensAndSurvivesARestartApp() {
		MainActivity m = startApp();
		View hit = tab(m, 0), fav = tab(m, 3);
		tap(hit, 0, 1, 9);	// row 9 has type 98
		click(hit, R.id.btnAddFav);
		assertEquals("city lights+|Blue River Dance+|New Songs Soon+", rows(fav));
		click(screen(m), R.id.llFav);
		// llFav moves the pager to the favourites page at index 3.
		assertEquals(3, m.pager.getCurrentItem());
		click(fav, R.id.btnSelAll);
		// On the favourites tab, select all still leaves out the type 98 row.
		assertEquals("city lights*+|Blue River Dance*+|New Songs Soon+", rows(fav));
		tap(fav, 1);
		click(fav, R.id.btnAddFav);	// deletes here
		assertEquals("Blue River Dance+|New Songs Soon+", rows(fav));
		// Deleting in favourites also clears the mark in the hit tab.
		assertTrue(rows(hit).startsWith("city lights|Blue River Dance+|"));
		tap(fav, 0);
		assertEquals("Blue River Dance", play(fav));
		click(screen(m), R.id.llSearch);	// search marks from the store: the deleted one, then added back
		View s = screen(Robolectric.buildActivity(SearchActivity.class, next()).setup().get());
		search(s, "c");
		assertEquals("city lights|Blue River Dance+", rows(s));
		tap(s, 0);
		click(s, R.id.btnAddFav);
		assertEquals("city lights+|Blue River Dance+", rows(s));
		// Adding from the search screen also reaches the main screen's favourites tab.
		assertEquals("city lights+|Blue River Dance+|New Songs Soon+", rows(fav));

		// A new start reads the favourites back from the store.
		MainActivity again = startApp();
		assertEquals("city lights+|Blue River Dance+|New Songs Soon+", rows(tab(again, 3)));
		again.refreshTabs(true);	// shown a second time, every tab keeps one copy of its rows
		assertEquals("city lights+|Blue River Dance+|New Songs Soon+", rows(tab(again, 3)));
		assertEquals("Pop Hits|Quiet Classics", rows(tab(again, 2)));
		// The counts show the hit and rank tabs were not doubled by the refresh either.
		assertEquals(10, count(tab(again, 0)));
		assertEquals(4, count(tab(again, 1)));
	}

	@Test
	public void searchScreenFindsActsOnItsResultsAndCloses() {
		MainActivity m = startApp();
		click(screen(m), R.id.llSearch);
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, next()).setup().get();
		View s = screen(a);
		assertEquals("Searching all groups", text(s, R.id.tvDesc));
		search(s, "R");
		// Lower-case r in Morning Song and SILENT harbor matches the keyword R, so matching
		// ignores case.
		assertEquals("Blue River Dance|Morning Song|SUMMER RAIN|SILENT harbor", rows(s));
		tap(s, 1);
		assertEquals("Blue River Dance|Morning Song*|SUMMER RAIN|SILENT harbor", rows(s));
		click(s, R.id.btnSelAll);
		assertEquals("Unselect all", text(s, R.id.btnSelAll));
		// Play takes all four selected rows and returns every title.
		assertEquals("Blue River Dance|Morning Song|SUMMER RAIN|SILENT harbor", play(s));
		tap(s, 0, 3);
		click(s, R.id.btnAddFav);
		assertEquals("Blue River Dance+|Morning Song|SUMMER RAIN|SILENT harbor+", rows(s));
		assertEquals("Blue River Dance+|SILENT harbor+", rows(tab(m, 3)));
		// An empty keyword empties the results and shows the description line again.
		search(s, "");
		assertEquals("", rows(s));
		assertEquals(View.VISIBLE, s.findViewById(R.id.tvDesc).getVisibility());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void noticeBarShowsTheServersNoticeAndHidesAnEmptyOne() throws Exception {
		View n = startApp().findViewById(R.id.tvNotice);
		assertEquals(View.VISIBLE, n.getVisibility());
		assertEquals("Welcome to the stand-in server. New songs every week!", ((TextView) n).getText().toString());
		n.performClick();
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/files/event.html"));
		// An empty notice string hides the bar, as GONE, on the next start.
		server.set("notice.json", "notice", "");
		assertEquals(View.GONE, startApp().findViewById(R.id.tvNotice).getVisibility());
	}

	@Test
	public void drawerSharesRatesAndOpensHelp() {
		MainActivity m = startApp();
		((DrawerLayout) m.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		Menu menu = ((NavigationView) m.findViewById(R.id.nav_view)).getMenu();
		// The katalk and player choice items are absent from the menu with this config.
		assertNull(menu.findItem(R.id.nav_katalk));
		assertNull(menu.findItem(R.id.nav_set_player));
		String market = "market://details?id=com.melvivan.aniost";
		menu.performIdentifierAction(R.id.nav_share, 0);
		Intent share = next();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		// The share goes through a chooser, and the real share intent is carried in EXTRA_INTENT.
		assertEquals(market, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		menu.performIdentifierAction(R.id.nav_rating, 0);
		assertEquals(market, next().getDataString());
		menu.performIdentifierAction(R.id.nav_help, 0);
		WebActivity w = Robolectric.buildActivity(WebActivity.class, next()).setup().get();
		ShadowWebView web = shadowOf(w.webView);
		assertTrue(web.getLastLoadedUrl().endsWith("/help_jp_1.html"));
		web.pushEntryToHistory("page1");	// the page engine's history: three pages
		web.pushEntryToHistory("page2");
		web.pushEntryToHistory("page3");
		// Back moves to the previous page while the web view has history, and finishes only from
		// the first page.
		w.onBackPressed();
		assertEquals("page2", w.webView.getUrl());
		w.onBackPressed();
		assertEquals("page1", w.webView.getUrl());
		assertFalse(w.isFinishing());
		w.onBackPressed();
		assertTrue(w.isFinishing());

		// review true switches the help page to the second one.
		Settings.setReview(m, true);
		w = Robolectric.buildActivity(WebActivity.class).setup().get();
		assertTrue(shadowOf(w.webView).getLastLoadedUrl().endsWith("/help_jp_2.html"));
	}

	@Test
	public void backOffersAKnownUpdateOnceAWeekElseTheExitDialog() {
		MainActivity m = startApp();
		Dialog d = back(m);
		assertEquals(ConfirmDialog.class, d.getClass());
		d.findViewById(R.id.btnOk).performClick();
		assertTrue(m.isFinishing());

		m = startApp();	// the second start keeps the market url (the first clears it as a new install)
		// A server version of 11, above the installed 10, makes back offer the update.
		Settings.setAppVerCode(m, 11);
		d = back(m);
		assertEquals(UpdateDialog.class, d.getClass());
		d.findViewById(R.id.btnCancel).performClick();	// update
		Intent view = next();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/files/aniost.apk"));
		assertEquals(ConfirmDialog.class, back(m).getClass());	// dismissed
		Settings.setUpdateDismissed(m, false);
		assertEquals(ConfirmDialog.class, back(m).getClass());	// shown less than a week ago
		// Eight days back passes the one-week gap, so the update dialog returns, and its ok button
		// exits.
		Settings.setUpdateShownTime(m, AppUtils.now() - Duration.ofDays(8).toMillis());
		d = back(m);
		assertEquals(UpdateDialog.class, d.getClass());
		d.findViewById(R.id.btnOk).performClick();
		assertTrue(m.isFinishing());
	}

	@Test
	public void playGoesOnAtOnceWhenTheSecondAdHasNoAdReady() throws Exception {
		// sp_type 2 with two popup units makes the main screen create the second downloader, which
		// the next assert checks.
		server.set("config.json", "sp_type", "2");
		server.set("config.json", "sp_am_pop1", "unit1");
		server.set("config.json", "sp_am_pop2", "unit2");
		MainActivity m = startApp();
		assertNotNull(m.secondaryDownloader);
		tap(tab(m, 0), 0);
		// Play still reaches the player even though no ad was loaded.
		assertEquals("city lights", play(tab(m, 0)));
	}

	@Test
	public void favouritesAreAddedAndDeletedAtMost50AtOnce() throws Exception {
		JSONArray list = server.json("list.json").getJSONArray("list");
		// 43 more links in group 1 with an open version window bring the hit list to 53 rows.
		for (int i = 0; i < 43; i++)
			list.put(link(400 + i, 1, 1, 0));
		server.set("list.json", "list", list);
		MainActivity m = startApp();
		View hit = tab(m, 0), fav = tab(m, 3);
		click(hit, R.id.btnSelAll);	// 51 rows: all but types 98 and 99
		click(hit, R.id.btnAddFav);
		// 51 rows are over the limit, so nothing is added.
		assertEquals("You can add at most 50 favorites at once.", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(fav));
		// Unselecting row 0 leaves 50, which is accepted.
		tap(hit, 0);
		click(hit, R.id.btnAddFav);
		assertEquals(50, count(fav));
		// Adding row 0 on its own afterwards makes 51 favourites.
		tap(hit, 0);
		click(hit, R.id.btnAddFav);
		click(fav, R.id.btnSelAll);
		click(fav, R.id.btnAddFav);
		assertEquals("You can delete at most 50 favorites at once.", ShadowToast.getTextOfLatestToast());
		assertEquals(51, count(fav));
		tap(fav, 0);
		// Unselecting row 0 leaves 50 to delete, so only city lights remains.
		click(fav, R.id.btnAddFav);
		assertEquals("city lights+", rows(fav));
	}

	@Test
	public void groupsAndLinksAreKeptOnlyWhenTheirVersionWindowHolds10() throws Exception {
		JSONObject l = server.json("list.json");
		// Unquoted keys and single-quoted strings, which org.json's parser accepts.
		String g = "{skey:'',mtype:1,smode:0,";
		// Edge's window of 10 to 10 holds version 10, so Edge is kept; Next starts at 11 and Old
		// ends at 9, so both are dropped; a max of 0 leaves the top open.
		JSONArray grp = l.getJSONArray("grp").put(new JSONObject(g + "id:4,name:Edge,min:10,max:10}"))
				.put(new JSONObject(g + "id:5,name:Next,min:11,max:0}"))
				.put(new JSONObject(g + "id:6,name:Old,min:1,max:9}"));
		server.set("list.json", "grp", grp);
		// Only 401, with window 10 to 10 in group Edge, survives: 402 starts at 11, 403 ends at 9,
		// and 404 belongs to the dropped group Next.
		server.set("list.json", "list", l.getJSONArray("list").put(link(401, 4, 10, 10))
				.put(link(402, 1, 11, 0)).put(link(403, 1, 1, 9)).put(link(404, 5, 1, 0)));
		MainActivity m = startApp();
		assertEquals("Pop Hits|Quiet Classics|Edge", rows(tab(m, 2)));
		assertEquals(HIT + "|T401", rows(tab(m, 0)));
	}

	static JSONObject link(int id, int grp, int min, int max) throws Exception {
		// ld equals id and the title is T plus the id, so 401 gives T401.
		return new JSONObject("{id:" + id + ",grp:" + grp + ",ld:" + id + ",icon:'',title:T" + id
				+ ",mtype:1,ptype:1,stype:0,link:v" + id + ",time:'',score:0,min:" + min + ",max:" + max + ",cmode:0}");
	}

	static Intent next() {
		// Robolectric records activity starts instead of running them; this reads the next
		// recorded one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static View screen(Activity a) {
		// The decor view, so findViewById searches the whole window, tab bar included.
		return a.getWindow().getDecorView();
	}

	static View tab(MainActivity m, int t) {
		return m.tabFragments[t].getView();
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void click(View screen, int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper runs work the click posted before the test checks the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(View screen, int... rows) {
		ListView l = screen.findViewById(R.id.lvItem);
		// No row view is passed; position and id are both the row number, which matches getItemId.
		for (int r : rows)
			l.performItemClick(null, r, r);
	}

	static void search(View s, String keyword) {
		((TextView) s.findViewById(R.id.etSearch)).setText(keyword);
		click(s, R.id.btnSearch);
	}

	static int count(View screen) {
		return ((ListView) screen.findViewById(R.id.lvItem)).getCount();
	}

	static Dialog back(MainActivity m) {
		m.onBackPressed();
		// ShadowDialog's latest dialog, so a dialog left from an earlier back press is returned if
		// this one showed none.
		return ShadowDialog.getLatestDialog();
	}

	/** The shown tab buttons' titles. */
	static String tabs(MainActivity m) {
		StringJoiner out = new StringJoiner("|");
		for (int id : new int[] {R.id.btnTab1, R.id.btnTab2, R.id.btnTab3, R.id.btnTab4})
			if (m.findViewById(id).getVisibility() == View.VISIBLE)
				out.add(text(screen(m), id));
		return out.toString();
	}

	/** Presses play, answers the play question and gives the titles the player (PlayActivity) got. */
	static String play(View screen) {
		click(screen, R.id.btnSelPlay);
		// Ok on the play question starts the player.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		Intent i = next();
		assertEquals(PlayActivity.class.getName(), i.getComponent().getClassName());
		StringJoiner out = new StringJoiner("|");
		// The links arrive as a TbLinkArray parcelable under the LINK key, read in play order.
		for (TbLink link : i.<TbLinkArray>getParcelableExtra("LINK"))
			out.add(link.title);
		return out.toString();
	}
}
