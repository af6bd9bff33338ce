/*
 * Runs the app's main screen: a navigation drawer, a ViewPager of three or four tab fragments, a
 * notice bar and an ad area chosen by the stored ad type. onCreate starts three independent jobs:
 * a notice request, a background config task and ad file downloads. The config task fetches the
 * config on a worker, may download and parse a zipped list, saves it, then always reloads the
 * group, special and link lists from storage before refreshing every tab on the UI thread.
 * parseRadioList, loadLists and openSearch are synchronized on the activity so the shared lists
 * are not read mid-rebuild. Tab switches requested by fragments pass through onTabRequested, which
 * may first open the secondary download and finish the switch later via pendingFromTab and
 * pendingToTab.
 */
package com.melvivan.aniost.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvivan.aniost.R;
import com.melvivan.aniost.ads.AdHelper;
import com.melvivan.aniost.ads.AdBanner;
import com.melvivan.aniost.ads.FallbackAd;
import com.melvivan.aniost.ads.FileDownloader;
import com.melvivan.aniost.util.AppPrefs;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.NoticeInfo;
import com.melvivan.aniost.util.Settings;
import com.melvivan.aniost.dialog.BaseDialog;
import com.melvivan.aniost.dialog.ConfirmDialog;
import com.melvivan.aniost.dialog.SettingsDialog;
import com.melvivan.aniost.dialog.UpdateDialog;
import com.melvivan.aniost.net.ApiClient;
import com.melvivan.aniost.net.ApiRequest;
import com.melvivan.aniost.db.DatabaseHelper;
import com.melvivan.aniost.db.FavoriteDao;
import com.melvivan.aniost.db.GenreItem;
import com.melvivan.aniost.db.GroupStore;
import com.melvivan.aniost.db.LinkLookup;
import com.melvivan.aniost.db.SpecialItem;
import com.melvivan.aniost.db.SpecialList;
import com.melvivan.aniost.db.SpecialStore;
import com.melvivan.aniost.db.TbLink;
import com.melvivan.aniost.db.TbLinkArray;
import com.melvivan.aniost.system.MyApp;
import com.melvivan.aniost.system.StateReceiver;
import com.melvivan.aniost.ui.LoadingProgressMgr;
import com.melvivan.aniost.xwlib.AppLog;
import com.melvivan.aniost.xwlib.HttpUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {
	static public String logTag = "MainActivity";
	/**
	 * Read from Settings in onCreate before setupTabs, which sizes the tab arrays from it.
	 */
	static public boolean fourTabs;
	static public boolean useType1Links;

	public TbLinkArray allLinks = new TbLinkArray();			// raw link list (all genres)
	/**
	 * Sorted copy of allLinks built by loadLists; special items are resolved against it.
	 */
	public TbLinkArray filteredLinks = new TbLinkArray();
	/**
	 * The three type lists hold copies of links referenced by special items whose type is 1, 2 or
	 * 3.
	 */
	public TbLinkArray type1Links = new TbLinkArray();
	public TbLinkArray type2Links = new TbLinkArray();
	public TbLinkArray type3Links = new TbLinkArray();
	public TbLinkArray extraLinks1 = new TbLinkArray();
	public TbLinkArray extraLinks2 = new TbLinkArray();
	public TbLinkArray extraLinks3 = new TbLinkArray();
	/**
	 * Genres accepted for the running version code; link group names are looked up here by group
	 * id.
	 */
	public DatabaseHelper groupList = new DatabaseHelper();

	SpecialList specialList = new SpecialList();
	LoadingProgressMgr loadingIndicator;     	// 로딩 표시 ui
	UpdateDialog updateDialog = null;
	TabPagerAdapter pagerAdapter;
	ViewPager pager;
	TextView noticeView;

	StateReceiver stateReceiver;
	ApiClient dataLoader;
	ConfirmDialog confirmDialog;
	SettingsDialog settingsDialog;
	AdBanner bannerAd;
	FallbackAd fallbackAd;
	FileDownloader primaryDownloader;
	FileDownloader secondaryDownloader;

	/**
	 * Set to true as soon as the secondary download stage begins, whether or not a download is
	 * made.
	 */
	boolean downloadFinished = false;
	/**
	 * Changed only by highlightTab; onTabRequested takes it as the tab a request came from.
	 */
	int currentTab = 0;
	String noticeText = "";
	String noticeUrl = "";

	/**
	 * Either 3 or 4, set by setupTabs; sizes tabFragments and tabButtons and is the adapter's page
	 * count.
	 */
	int tabCount = 3;
	/**
	 * Set by parseConfig once a new list has parsed; the config task then persists the lists.
	 */
	boolean listUpdated = false;
	/**
	 * Holds res_msg from a non-zero res_code, or the communication error string when the config
	 * cannot be read.
	 */
	String errorMessage = "";
	String listJson = "";
	/**
	 * Filled from the list's "ukey" field and stored in Settings at the end of a successful
	 * parseRadioList.
	 */
	String userKey = "";

	/**
	 * The tab a switch request came from and the tab it asked for, kept so a switch delayed by the
	 * secondary download can be completed.
	 */
	int pendingFromTab = 0;
	int pendingToTab = 0;
	BaseFragment[] tabFragments;
	Button[] tabButtons;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		loadingIndicator = new LoadingProgressMgr();
		dataLoader = new ApiClient(this);
		fourTabs = Settings.isFourTabs(this);

		AppUtils.initialize(this);

		// When the installed version code differs from the stored one, the stored market URL is
		// cleared and the new code is saved.
		int nowVerCode = AppUtils.getVersionCode(this);
		int keepVerCode = Settings.getVersionCode(this);
		if (nowVerCode != keepVerCode) {	// 업데이트 한 경우
			Settings.setMarketUrl(this, "");
			Settings.setVersionCode(this, nowVerCode);
		}

		noticeView = (TextView) findViewById(R.id.tvNotice);
		noticeView.setVisibility(View.GONE);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		Menu menu = navigationView.getMenu();
		menu.removeItem(R.id.nav_katalk);
		menu.removeItem(R.id.nav_set_player);

		// Must run before the adapter is built and before highlightTab, since both read
		// tabFragments, tabButtons and tabCount.
		setupTabs();

		pager = (ViewPager) findViewById(R.id.pager);
		pager.addOnPageChangeListener(pageChangeListener);
		// Keeps every tab fragment alive (three or four), so onShow() and onFavoriteChanged() reach
		// all of them.
		pager.setOffscreenPageLimit(10);	// 4 fragments...

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		stateReceiver = new StateReceiver();
		stateReceiver.register(this);
		stateReceiver.setListener(stateListener);

		Button btn = (Button) findViewById(R.id.btnOpenDrawer);
		btn.setOnClickListener(tabClickListener);
		findViewById(R.id.llFav).setOnClickListener(tabClickListener);
		findViewById(R.id.llSearch).setOnClickListener(tabClickListener);

		// Ad type 1 shows nothing, type 2 initialises the ad SDK and loads a banner into llBanner,
		// and any other value creates a FallbackAd.
		ViewGroup bannerBox;
		int adType = AppPrefs.getAdType(this);
		switch (adType) {
			case 1:
				break;
			case 2:
				AdHelper.init(this);
				bannerBox = (ViewGroup) findViewById(R.id.llBanner);
				String admobBannerUnit = AppPrefs.getBannerUnit(this);
				bannerAd = new AdBanner();
				bannerAd.load(this, bannerBox, admobBannerUnit);
				break;
			default:
				fallbackAd = new FallbackAd(this);
				break;
		}
		highlightTab(0);

		// Both requests are asynchronous and each shows the loading indicator; whichever callback
		// runs first hides it.
		loadNotices();
		loadConfig();
		startDownloads();
	}

	/**
	 * In three-tab mode the third button takes the fourth button's title and the fourth button is
	 * hidden, so the favorites fragment is always the last index, which openFavorites relies on.
	 * Titles are read before any relabeling.
	 */
	void setupTabs() {
		if (fourTabs) {
			tabCount = 4;
		} else {
			tabCount = 3;
		}
		String[] tabTitle = new String[] {
				((Button)findViewById(R.id.btnTab1)).getText().toString(),
				((Button)findViewById(R.id.btnTab2)).getText().toString(),
				((Button)findViewById(R.id.btnTab3)).getText().toString(),
				((Button)findViewById(R.id.btnTab4)).getText().toString() };
		tabFragments = new BaseFragment[tabCount];

		tabButtons = new Button[tabCount];
		tabButtons[0] = (Button) findViewById(R.id.btnTab1);
		tabButtons[0].setOnClickListener(tabClickListener);
		tabButtons[1] = (Button) findViewById(R.id.btnTab2);
		tabButtons[1].setOnClickListener(tabClickListener);
		tabButtons[2] = (Button) findViewById(R.id.btnTab3);
		tabButtons[2].setOnClickListener(tabClickListener);
		if (fourTabs) {
			tabButtons[3] = (Button) findViewById(R.id.btnTab4);
			tabButtons[3].setOnClickListener(tabClickListener);
		}

		Button btn4 = (Button) findViewById(R.id.btnTab4);
		if (fourTabs) {
			tabButtons[3] = (Button) findViewById(R.id.btnTab4);
			tabButtons[3].setOnClickListener(tabClickListener);
			tabFragments[0] = HitFragment.newInstance(this);
			tabFragments[1] = RankFragment.newInstance(this);
			tabFragments[2] = GenreFragment.newInstance(this);
			tabFragments[3] = FavoriteFragment.newInstance(this);
		} else {
			tabFragments[0] = HitFragment.newInstance(this);
			tabFragments[1] = RankFragment.newInstance(this);
			tabFragments[2] = FavoriteFragment.newInstance(this);
			tabButtons[2].setText(tabTitle[3]); // Favorite
			btn4.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.resume();
		}
	}

	@Override
	public void onPause() {
		// The banner is paused before super.onPause and resumed after super.onResume.
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (bannerAd != null) {
			bannerAd.destroy();
		}
		// The null check skips unregistering when exitApp has already done it.
		if (stateReceiver != null) {
			stateReceiver.unregister(this);
			stateReceiver = null;
		}
		super.onDestroy();
	}

	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.nav_katalk) {
			AppUtils.openKatalk(this);
		} else if (id == R.id.nav_set_player) {
			showSettingsDialog();
		} else if (id == R.id.nav_share) {
			AppUtils.shareApp(this);
		} else if (id == R.id.nav_rating) {
			// Builds a market URI for this package so the store page opens for rating.
			String pkgName = "com.melvivan.aniost";
			String url = String.format("market://details?id=%s", pkgName);
			AppUtils.openUrl(this, url);
		} else if (id == R.id.nav_help) {		// 사용방법 클릭시
			Intent intent = new Intent(this, WebActivity.class);
			startActivity(intent);
			AppUtils.applyOpenAnimation(this);
		}

		// Every branch ends by closing the drawer and reporting the item as handled.
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
	@Override
	public void onBackPressed() {
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			handleBack();
		}
	}

	/**
	 * The do-while(false) is a breakable block: the update dialog is chosen only when an update is
	 * flagged, the user has not dismissed it, and at least a week (7*24*60*60*1000 = 604,800,000
	 * ms) has passed since it was last shown; otherwise the exit confirmation appears.
	 */
	void handleBack() {
		boolean showUpdate = false;

		do {
			if (!Settings.hasUpdate(this)) {
				break;
			}
			if (Settings.isUpdateDismissed(this)) {
				break;
			}
			long spanWeek = 1000L * 60 * 60 * 24 * 7;
			if (!AppUtils.isIntervalOver(AppUtils.now(), Settings.getUpdateShownTime(this), spanWeek)) {
				break;
			}
			showUpdate = true;
		} while (false);

		if (showUpdate) {
			showUpdateDialog();
		} else {
			showExitDialog();
		}
	}

	private void showExitDialog() {
		// Any earlier instance is dismissed first so at most one exit dialog exists; result id 1
		// means the user confirmed exit.
		dismissExitDialog();
		BaseDialog.ConfirmListener listener = new BaseDialog.ConfirmListener() {
			@Override
			public void onResult(BaseDialog dialog, int id, int extra) {
				dismissExitDialog();
				if (id == 1) {
					exitApp();
				}
			}
		};
		confirmDialog = new ConfirmDialog(this);
		confirmDialog.setListener(listener);
		confirmDialog.show();
	}

	// 알림 종료(Exit) 다이얼로그 닫기
	void dismissExitDialog() {
		// Exceptions from dismiss are swallowed and the field is cleared either way, so a later
		// show starts fresh.
		if (confirmDialog != null) {
			try {
				confirmDialog.dismiss();
			} catch (Exception ex) {};
			confirmDialog = null;
		}
	}

	// 환경설정 다이얼로그 열기
	private void showSettingsDialog() {
		dismissSettingsDialog();

		BaseDialog.ConfirmListener listener = new BaseDialog.ConfirmListener() {
			@Override
			public void onResult(BaseDialog dialog, int id, int extra) {
				dismissSettingsDialog();
			}
		};

		settingsDialog = new SettingsDialog(this);
		settingsDialog.setListener(listener);
		settingsDialog.show();
	}

	// 환경설정 다이얼로그 닫기
	void dismissSettingsDialog() {
		if (settingsDialog != null) {
			try {
				settingsDialog.dismiss();
			} catch (Exception ex) {};
			settingsDialog = null;
		}
	}

	// 완전 종료하기
	void exitApp() {
		// Releases the indicator and cancels pending API requests before finishing; the receiver
		// field is nulled so onDestroy does not unregister it twice.
		loadingIndicator.release();
		dataLoader.cancelAll();
		if (stateReceiver != null) {
			stateReceiver.unregister(this);
			stateReceiver = null;
		}
		finish();
	}

	void startDownloads() {
		int adType = AppPrefs.getAdType(this);
		int minInterval = AppPrefs.getMinInterval(this);
		String primaryUrl = AppPrefs.getPrimaryUrl(this);

		// Intervals below 5000 ms are replaced by ten minutes; a stored 0 becomes 600,000 ms.
		if (minInterval < 5000) {
			minInterval = 10 * 60 * 1000;
		}

		switch (adType) {
			// For ad type 2 the primary download runs only with a non-empty URL and once the
			// interval since the last stored time has passed; otherwise it goes straight to the
			// secondary stage.
			case 2:
				if (!primaryUrl.isEmpty() &&
						AppUtils.isIntervalOver(AppUtils.now(), AppPrefs.getLastTime(this), minInterval)) {
					primaryDownloader = new FileDownloader();
					primaryDownloader.init(this, primaryUrl, false);
					primaryDownloader.setListener(primaryDownloadListener);
					primaryDownloader.start(this);
				} else {
					startSecondaryDownload();
				}
				break;
			case 6:
				// Ad type 6 starts no download.
				break;
			default:
				// startSecondaryDownload itself only downloads for ad type 2, so for these types
				// it just sets downloadFinished.
				startSecondaryDownload();
				break;
		}
	}

	// 2 광고 다운로드 시작
	void startSecondaryDownload() {
		// A download is started only for ad type 2 with a non-empty secondary URL.
		downloadFinished = true;
		int adType = AppPrefs.getAdType(this);
		if (adType == 2) {
			String url = AppPrefs.getSecondaryUrl(this);
			if (url.length() > 0) {
				secondaryDownloader = new FileDownloader();
				secondaryDownloader.init(this, url, true);
				secondaryDownloader.setListener(secondaryDownloadListener);
				secondaryDownloader.start(this);
			}
		}
	}

	// 첫 번째 다운로드 이벤트
	FileDownloader.DownloadListener primaryDownloadListener = new FileDownloader.DownloadListener() {
		// Both readiness and failure lead into the secondary stage, so it begins once the primary
		// download resolves either way.
		public void onReady() {
			primaryDownloader.open(MainActivity.this);
			startSecondaryDownload();
		}
		public void onFinished() {
		}
		public void onFailed() {
			startSecondaryDownload();
		}
	};

	// 두 번째 다운로드 이벤트
	FileDownloader.DownloadListener secondaryDownloadListener = new FileDownloader.DownloadListener() {
		public void onReady() {
		}
		// Only completion matters here: it finishes the tab switch left pending by onTabRequested.
		public void onFinished() {
			onDownloadDone();
		}
		public void onFailed() {
		}
	};

	void onDownloadDone() {
		// Forwards the tab saved by the most recent onTabRequested call.
		if (pendingFromTab >= 0) {
			notifyTab(pendingToTab);
		}
	}

	/**
	 * The switch is passed on at once unless a secondary URL, a positive interval and a secondary
	 * downloader all exist, the interval since the last stored time has passed and the download is
	 * ready; in that case the downloaded item is opened and the switch waits for onDownloadDone.
	 */
	public void onTabRequested(int newTab) {
		String url2 = AppPrefs.getSecondaryUrl(this);
		int minInterval = AppPrefs.getMinInterval(this);

		pendingFromTab = currentTab;
		pendingToTab = newTab;

		if (url2.length() > 0 && minInterval > 0 && secondaryDownloader != null) {
			if (!AppUtils.isIntervalOver(AppUtils.now(), AppPrefs.getLastTime(this), minInterval)) {
				notifyTab(newTab);
				return;
			}
			if (!secondaryDownloader.isReady(this)) {
				notifyTab(newTab);
				return;
			}
			secondaryDownloader.open(this);
		} else {
			notifyTab(newTab);
		}
	}

	public void notifyTab(int newTab) {
		// Delivers the requested tab to the fragment the request came from, bounds-checked against
		// tabCount; the fragment decides what to do with it.
		if ((pendingFromTab >= 0) && (pendingFromTab < tabCount)) {
			tabFragments[pendingFromTab].onItemAction(newTab);
		}
	}


	void loadNotices() {
		// Action id 3 is the notice request; its reply arrives in fetchListener.
		dataLoader.createRequest(3, fetchListener).execute();
		loadingIndicator.show(this);
	}
	ApiRequest.ApiListener fetchListener = new ApiRequest.ApiListener() {
		@Override
		public void onResult(ApiRequest apiRequest, int actionId, String response) {
			// Replies are routed by action id: 3 is the notice and 4 the config; any other id is
			// ignored.
			switch (actionId) {
				case 3:		// notice
					handleNoticeResponse(response);
					break;
				case 4:		// config
					parseConfig(response);
					break;
			}
		}
	};

	void handleNoticeResponse(String response) {
		loadingIndicator.hide();
		NoticeInfo noticeItem = NoticeInfo.parse(response);
		// The text is stored and shown only when it parsed and its code is 0; empty text is still
		// stored but keeps the bar hidden.
		do {
			if (noticeItem == null) {
				break;
			}
			if (noticeItem.code != 0) {
				break;
			}
			Settings.setNotice(this, noticeItem.text);
			if (noticeItem.text.length() > 0) {
				showNotice(noticeItem.text, noticeItem.url);
			}
		} while (false);
	}

	void showNotice(String text, String url) {
		noticeText = text;
		noticeUrl = url;
		// A marquee scrolls only on a single-line view in the selected state; a click opens
		// noticeUrl through tabClickListener.
		noticeView.setSingleLine(true);
		noticeView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		noticeView.setSelected(true);
		if (noticeText.length() > 0) {
			noticeView.setText(noticeText);
			noticeView.setVisibility(View.VISIBLE);
			noticeView.setOnClickListener(tabClickListener);
		} else {
			noticeView.setVisibility(View.GONE);
		}
	}

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the UI thread, so the tab
	 * refresh happens after the lists are rebuilt.
	 */
	public class ConfigLoadTask extends AsyncTask<Void,Void,Boolean> {
		Context context;
		public ConfigLoadTask(Context context) {
			this.context = context;
		}
		protected Boolean doInBackground(Void... args) {
			return loadConfigInBackground(args);
		}
		protected void onPostExecute(Boolean isNew) {
			applyResult(isNew);
		}

		// The tabs are refreshed on failure too, so the lists loaded from the last save show.
		protected void applyResult(Boolean isNew) {
			refreshTabs(true);
		}

		protected Boolean loadConfigInBackground(Void... voids) {
			boolean retVal = false;
			String url = Settings.getConfigUrl(MainActivity.this);
			// A null response skips parsing; lists are saved only after a new list parsed, and
			// loadLists always runs so the tabs show whatever is in storage.
			do {
				String response = ApiRequest.fetch(MainActivity.this, url);
				if (response == null) {
					break;
				}
				retVal = parseConfig(response);
				if (listUpdated) {
					saveLists();
				}
			} while (false);

			loadLists();
			return retVal;
		}
	}
	void loadConfig() {
		new ConfigLoadTask(this).execute();
		loadingIndicator.show(this);
	}

	/**
	 * Returns false on a non-zero res_code, unreadable JSON, a failed download, an empty zip, a
	 * read error or a list parse failure. With "update" equal to 0 it returns true and leaves the
	 * lists and listUpdated untouched; for example {"res_code":0,"res_msg":"","update":0} yields
	 * true.
	 */
	boolean parseConfig(String json) {
		do {
			String url = null;
			try {
				JSONObject jo = new JSONObject(json);
				int resCode = jo.getInt("res_code");
				String resMsg = jo.getString("res_msg");
				if (resCode != 0) {
					errorMessage = resMsg;
					return false;
				}
				if (jo.getInt("update") == 0) {
					break;
				}
				url = jo.getString("list_url");
			} catch (Exception e) {
				errorMessage = getResources().getString(R.string.err_comm);
				return false;
			}

			// Any old temporary file is removed before downloading; only the first zip entry is
			// read, as UTF-8 text in 1024-char chunks.
			String localPath = AppUtils.getFilePath(this, "rlist");
			AppUtils.deleteFile(localPath);
			if (!HttpUtil.download(url, localPath)) {
				return false;
			}
			// Both streams are closed on every way out of the block.
			try (FileInputStream inputStream = new FileInputStream(localPath);
					ZipInputStream zis = new ZipInputStream(inputStream)) {
				StringBuffer buffer = new StringBuffer();
				char[] readBuffer = new char[1024];
				ZipEntry singleEntry = zis.getNextEntry();
				if (singleEntry == null) {
					return false;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(zis, "utf-8"));
				while (true) {
					int count = reader.read(readBuffer);
					if (count <= 0) {
						break;
					}
					buffer.append(readBuffer, 0, count);
				}
				reader.close();
				json = buffer.toString();
			} catch (Exception ex) {
				return false;
			}
			// The temporary file is deleted after a successful read and the raw list text is kept
			// in listJson.
			AppUtils.deleteFile(localPath);
			listJson = json;
			if (!parseRadioList(listJson)) {
				return false;
			}
			listUpdated = true;
		} while (false);
		return true;
	}

	/**
	 * The lists are cleared up front, so after a failed parse they hold only what was read before
	 * the error. Runs on the config task's worker, locked like loadLists and openSearch, so the
	 * screen never reads the lists half rebuilt.
	 */
	synchronized boolean parseRadioList(String json) {
		boolean result = true;

		userKey = "";
		groupList.clear();
		specialList.clear();
		allLinks.clear();

		do {
			try {
				JSONObject jo = new JSONObject(json);
				GenreItem group;
				TbLink item;

				int versionCode = AppUtils.getVersionCode(this);
				userKey = jo.getString("ukey");

				JSONArray jaGroup = jo.getJSONArray("grp");
				// An entry is kept when min is at most the version code and max is 0 or less, or
				// at least the version code; with version 30, min 20 and max 0 is kept while min
				// 20 and max 25 is dropped.
				for (int i1 = 0; i1 < jaGroup.length(); i1++) {
					JSONObject jo1 = jaGroup.getJSONObject(i1);
					group = new GenreItem();
					int vmin = jo1.getInt("min");
					int vmax = jo1.getInt("max");
					if (vmin <= versionCode) {
						if (vmax <= 0 || versionCode <= vmax) {
							group.id = jo1.getInt("id");
							group.name = jo1.getString("name");
							group.searchKey = jo1.getString("skey");
							group.mediaType = jo1.getInt("mtype");
							group.searchMode = jo1.getInt("smode");
							groupList.add(group);
						}
					}
				}

				JSONArray jaSpecial = jo.getJSONArray("spc");
				SpecialItem spc;
				for (int i1 = 0; i1 < jaSpecial.length(); i1++) {
					JSONObject jo1 = jaSpecial.getJSONObject(i1);
					spc = new SpecialItem();
					spc.id = jo1.getInt("id");
					spc.linkId = jo1.getInt("ad");
					spc.ld = jo1.getInt("ld");
					spc.type = jo1.getInt("st");
					spc.rank = jo1.getInt("rk");
					specialList.add(spc);
				}

				// Groups are parsed first because a link is kept only when getGroupName returns a
				// non-empty name for its group id.
				JSONArray jaList = jo.getJSONArray("list");
				for (int i1 = 0; i1 < jaList.length(); i1++) {
					JSONObject jo1 = jaList.getJSONObject(i1);
					item = new TbLink();
					int vmin = jo1.getInt("min");
					int vmax = jo1.getInt("max");
					if (vmin <= versionCode) {
						if (vmax <= 0 || versionCode <= vmax) {
							item.id = jo1.getInt("id");
							item.groupId = jo1.getInt("grp");
							item.ld = jo1.getInt("ld");
							item.icon = jo1.getString("icon");
							item.title = jo1.getString("title");
							item.mediaType = jo1.getInt("mtype");
							item.type = jo1.getInt("ptype");
							item.streamType = jo1.getInt("stype");
							item.link = jo1.getString("link");
							item.time = jo1.getString("time");
							item.score = jo1.getInt("score");
							item.minVersion = jo1.getInt("min");
							item.maxVersion = jo1.getInt("max");
							item.cmode = jo1.getInt("cmode");
							item.titleLower = item.title.toLowerCase();
							String grpname = groupList.getGroupName(item.groupId);
							if (!grpname.isEmpty()) {
								item.groupName = grpname;
								allLinks.add(item);
							}
						}
					}
				}

			} catch (Exception ex) {
				// On any parse error an alert is shown and false returned, and the user key is not
				// stored.
				String exmsg = ex.getMessage();
				AppLog.error(logTag, "doRadioListDownload() exception : " + exmsg);
				String msg = getResources().getString(R.string.msg_receive_error);
				AppUtils.showAlert(this, "", msg);
				return false;
			}
		} while (false);
		Settings.setUserKey(this, userKey);
		return result;
	}

	void openDrawer() {
		DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
		if (!drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.openDrawer(GravityCompat.START);
		}
	}

	void switchTab(int index) {
		if (currentTab == index) {
			return;
		}
		// setCurrentItem also fires onPageSelected, which highlights the tab again.
		pager.setCurrentItem(index);
		highlightTab(index);
	}

	void openFavorites() {
		// Favorites is the last fragment in both layouts.
		switchTab(tabCount - 1);
	}

	/**
	 * Synchronized with the list rebuilds so the search screen receives allLinks whole; the list
	 * goes through the application object, not the intent.
	 */
	synchronized void openSearch() {
		Intent intent = new Intent(this, SearchActivity.class);
		MyApp app = (MyApp)getApplication();
		app.setLinks(allLinks);
		startActivity(intent);
		AppUtils.applyOpenAnimation(this);
	}

	/**
	 * One listener serves the tab buttons, the drawer button, the favorites and search areas and
	 * the notice bar.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnTab1:
					switchTab(0);
					break;
				case R.id.btnTab2:
					switchTab(1);
					break;
				case R.id.btnTab3:
					switchTab(2);
					break;
				case R.id.btnTab4:
					switchTab(3);
					break;
				case R.id.btnOpenDrawer:
					openDrawer();
					break;
				case R.id.llFav:
					openFavorites();
					break;
				case R.id.llSearch:
					openSearch();
					break;
				case R.id.tvNotice:
					AppUtils.openUrl(MainActivity.this, noticeUrl);
					break;
			}
		}
	};

	/**
	 * Only selection is handled, so swiping keeps the tab highlight in step with the pager.
	 */
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int pos) {
			onPageChanged(pos);
		}
		public void onPageScrollStateChanged(int state) {
		}
	};

	void highlightTab(int pagePosition) {
		for (int i1 = 0; i1 < tabButtons.length; i1++) {
			if (i1 == pagePosition) {
				tabButtons[i1].setBackgroundResource(R.drawable.tab_button_sel);
			} else {
				tabButtons[i1].setBackgroundResource(R.drawable.tab_button);
			}
		}
		currentTab = pagePosition;
	}

	/**
	 * Hides the loading indicator and, when forced, has every fragment redraw from the current
	 * lists.
	 */
	void refreshTabs(boolean forced) {
		loadingIndicator.hide();
		if (forced) {
			for (int i = 0; i < tabCount; i++) {
				tabFragments[i].onShow();
			}
		}
	}

	/**
	 * Hands out the fragments built in setupTabs instead of creating new ones, so the activity
	 * keeps direct references to them.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return tabFragments[position];
		}
		@Override
		public int getCount() {
			return tabCount;
		}
	}

	/**
	 * Favorite state changes from the receiver are passed to every tab fragment.
	 */
	StateReceiver.StateListener stateListener = new StateReceiver.StateListener() {
		@Override
		public void onStateChanged(int linkId, boolean favorite, boolean batchDone) {
			notifyFragments(linkId, favorite, batchDone);
		}
	};

	/**
	 * Persists the freshly parsed lists; loadLists then reads them back from the same stores.
	 */
	void saveLists() {
		GroupStore.save(this, groupList);
		SpecialStore.save(this, specialList);
		LinkLookup.save(this, allLinks);
	}

	/**
	 * Rebuilds all lists from storage: favorites are marked, group names filled in, links sorted
	 * and copied into filteredLinks before refresh.
	 */
	synchronized void loadLists() {
		groupList.clear();
		specialList.clear();
		allLinks.clear();
		GroupStore.load(this, groupList);
		SpecialStore.load(this, specialList);
		LinkLookup.load(this, allLinks);

		FavoriteDao.markFavorites(this, allLinks);

		for (int i1 = 0; i1 < allLinks.size(); i1++) { // set group title
			TbLink item = allLinks.get(i1);
			item.groupName = groupList.getGroupName(item.groupId);
		}
		allLinks.sort();
		for (int i1 = 0; i1 < allLinks.size(); i1++) {
			TbLink item = allLinks.get(i1);
			filteredLinks.add(item);
		}
		filteredLinks.refresh();

		// Each special item is resolved to its link by id; missing links and types other than 1, 2
		// or 3 are skipped, and copies keep the type lists independent of filteredLinks.
		for (int i = 0; i < specialList.size(); i++) {
			SpecialItem spc = specialList.get(i);
			TbLink item = filteredLinks.findById(spc.linkId);
			if (item == null) {
				continue;
			}
			TbLink copy = new TbLink();
			copy.copyFrom(item);
			if (spc.type == 1) {
				type1Links.add(copy);
			} else if (spc.type == 2) {
				type2Links.add(copy);
			} else if (spc.type == 3) {
				type3Links.add(copy);
			}
		}
		type1Links.sort();
		type2Links.sort();
		type3Links.sort();
		// The second type list is sorted by score after the common sort.
		type2Links.sortByScore();
	}

	private void showUpdateDialog() {
		dismissUpdateDialog();
		BaseDialog.ConfirmListener listener = new BaseDialog.ConfirmListener() {
			@Override
			public void onResult(BaseDialog dialog, int id, int extra) {
				dismissUpdateDialog();
				// Id 1 exits; id 11 opens the stored market URL and marks the update dismissed so
				// handleBack stops offering it.
				if (id == 1) {		// 확인
					exitApp();
				} else if (id == 11) {
					String url = Settings.getMarketUrl(MainActivity.this);
					AppUtils.openUrl(MainActivity.this, url);
					Settings.setUpdateDismissed(MainActivity.this, true);
				}
			}
		};

		updateDialog = new UpdateDialog(this);
		updateDialog.setListener(listener);
		updateDialog.show();
		// Recording the shown time makes handleBack pick the exit dialog for the next week.
		Settings.setUpdateShownTime(this, AppUtils.now());
	}

	void dismissUpdateDialog() {
		if (updateDialog != null) {
			try {
				updateDialog.dismiss();
			} catch (Exception ex) {};
			updateDialog = null;
		}
	}

	void onPageChanged(int newTab) {
		highlightTab(newTab);
	}

	void notifyFragments(int linkId, boolean favorite, boolean batchDone) {
		// Every tab fragment receives each favorite change, which the offscreen limit keeps alive.
		for (int i = 0; i < tabCount; i++) {
			tabFragments[i].onFavoriteChanged(linkId, favorite, batchDone);
		}
	}
}
