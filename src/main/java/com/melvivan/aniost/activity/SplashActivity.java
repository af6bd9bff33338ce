/*
 * Startup screen that requests a configuration from the server, stores its values in Settings and
 * AppPrefs, and then opens MainActivity, possibly after an update prompt or a popup ad. Two events
 * must both happen before leaving: the 3-second timer message, or a tap on the image, sets
 * timerDone, and a successful parse, or closing the optional update dialog, sets dataLoaded;
 * whichever comes second calls goToMain, and the exited flag lets that run only once. When the
 * configuration schedules a popup, pendingNext makes the end of loading show the ad instead, and
 * the popup listener moves on when the ad closes or fails. A version below the minimum stops
 * startup behind a dialog, and updates are either opened from the market URL or downloaded,
 * checked against this app's package name and signatures, and handed to the package installer.
 */
package com.melvivan.aniost.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvivan.aniost.R;
import com.melvivan.aniost.ads.PopupAd;
import com.melvivan.aniost.net.ApiClient;
import com.melvivan.aniost.net.ApiRequest;
import com.melvivan.aniost.util.AppPrefs;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;
import com.melvivan.aniost.xwlib.HttpUtil;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class SplashActivity extends Activity
{
	ApiClient apiClient;
	PopupAd adManager;
	ImageView splashImage;
	PopupAd popupAd;

	boolean dataLoaded = false;
	boolean timerDone = false;
    boolean exited = false;
    /**
     * Set from sp_sptype; the value 2 is one of the conditions for scheduling the popup.
     */
    int targetMode = 1;
	/**
	 * True once the configuration schedules a popup; while it is set, a tap on the image after
	 * loading does not navigate, so the popup listener decides when to leave.
	 */
	boolean pendingNext = false;
	
	// popup ad is being shown
	boolean popupShowing = false;

	/**
	 * Handles message 0, sent 3 s after onCreate: if the configuration has loaded it navigates,
	 * otherwise it records that the wait is over so the end of parsing navigates. goToMain,
	 * onBackPressed and showPopupAd remove the message so that a pending one cannot fire later.
	 */
	Handler timerHandler = new Handler()
	{
		@Override
	    public void handleMessage(Message msg)
		{
			if (dataLoaded)
				goToMain();
			else
				timerDone = true;
		}
	};

	View.OnClickListener imageClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Before loading completes, a tap counts as the timer having run out and shortens the
			// wait; after loading it navigates at once unless a popup is pending.
			if (v.getId() == R.id.ivSplash)
			{
				if (dataLoaded)
				{
					if (! pendingNext)
						goToMain();
				}
				else
				{
					timerDone = true;
				}
			}
		}
	};
	
	ApiRequest.ApiListener apiListener = new ApiRequest.ApiListener()
	{
		@Override
		public void onResult(ApiRequest request, int actionId, String resultData)
		{
			// Responses to any other request are ignored here.
			if (actionId == 1)
			{
				// resultData may be null or empty after a network failure; parseConfig turns that
				// into an error dialog.
				parseConfig(resultData);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// On an unsupported device the activity finishes and returns before the timer or request
		// start, so nothing navigates.
		if (! AppUtils.isSupportedDevice(this))
		{
        	finish();
			Toast.makeText(this, 
					getResources().getString(R.string.not_supported_device),
							Toast.LENGTH_LONG).show();
			return;
		}

		// Firebase
		com.google.firebase.FirebaseApp.initializeApp(this);

		// The popup time is cleared at each start and set to the current time only after a popup
		// has closed.
		AppPrefs.setPopupTime(this, 0L);

		// Api Access
		apiClient = new ApiClient(this);

		adManager = new PopupAd();

		// Splash
		splashImage = (ImageView) findViewById(R.id.ivSplash);
		splashImage.setOnClickListener(imageClick);
		splashImage.setScaleType(ImageView.ScaleType.FIT_XY);

		// A stored value of 0 means no first-run time yet, so it is recorded once, on the first
		// launch.
		long firstRunTime = Settings.getFirstRunTime(this);
		if (firstRunTime == 0)
			Settings.setFirstRunTime(this, AppUtils.now());

		// The timer and the request start together; the order in which they finish decides which
		// path calls goToMain.
		timerHandler.sendEmptyMessageDelayed(0, 3000L);
		requestConfig();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored while a popup is up; otherwise exited is set so that a late timer
		// message or configuration result cannot start MainActivity after the user has left.
		if (popupShowing)
			return;
		
        // finish app
		this.exited = true;
		timerHandler.removeMessages(0);
		super.onBackPressed();
	}

    @Override
    public void onResume()
	{
		super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

	private void goToMain()
	{
        // Guards against a second start of MainActivity when the timer, a tap and the popup
        // listener race.
        if (this.exited)
            return;
		timerHandler.removeMessages(0);
		
        this.exited = true;
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
			android.R.anim.fade_out);
		finish();
	}

	// ===========================================================================
	// Check App Version and Configuration
	// ===========================================================================

	void requestConfig()
	{
		// Action id 1 ties the reply to the check in apiListener; the request carries the user,
		// device and locale values below.
		ApiRequest request = apiClient.createRequest(1, apiListener);
		request.addParam("user_id", AppUtils.encodeValue(AppUtils.getUserId(this)));
		request.addParam("mac", AppUtils.getMacAddress(this));
		request.addParam("lang", AppUtils.getLanguage(this));
		request.addParam("country", AppUtils.getCountry(this));
		request.addParam("os_ver", AppUtils.getOsVersion());
		request.addParam("model", AppUtils.getModel());
		request.execute(new String[0]);
	}

	void parseConfig(String retData)
	{
		int resCode = 1;
		String resMsg = "";
    	try
    	{
    		// An empty reply shows a network error dialog whose only button closes the activity.
    		if (retData == null || retData.length() == 0)
    		{
    			String errMsg = getResources().getString(R.string.err_network);
    			showErrorDialog(errMsg);
    			return;
    		}

    		JSONObject json = new JSONObject(retData);
    		resCode = json.getInt("res_code");
    		resMsg = json.getString("res_msg");
    		// A non-zero res_code shows the server's own message and stops startup.
    		if (resCode != 0) // error
    		{
        		showErrorDialog(resMsg);
        		return;
    		}

            // ============================================================
            // Response Data in case of succeed
            // ============================================================
            // basic info
    		final String key = json.getString("user_key");
    		final int verCode = json.getInt("app_ver_code");
    		final String verName = json.getString("app_ver_name");
    		final int minVerCode = json.getInt("min_ver_code");
    		json.getInt("first_login");
    		final String apkUrl = json.getString("market_url");
    		final int rmode = json.getInt("rmode");
    		final boolean hitSend = (json.getInt("hit_send")==1);
    		final String spType = json.getString("sp_type");
    		final int spSpType = json.getInt("sp_sptype");
    		final String spExt = json.getString("sp_ext");
    		final String spAmId = json.getString("sp_am_id");
    		final String spAmBan1 = json.getString("sp_am_ban1");
    		final String spAmBan2 = json.getString("sp_am_ban2");
    		final String spAmPop1 = json.getString("sp_am_pop1");
    		final String spAmPop2 = json.getString("sp_am_pop2");
    		final String spAmPop3 = json.getString("sp_am_pop3");
    		final String spAmNat1 = json.getString("sp_am_nat1");
    		final String spAmNat2 = json.getString("sp_am_nat2");
    		final String spAnPop1 = json.getString("sp_an_pop1");
    		final String spAnPop2 = json.getString("sp_an_pop2");
    		final String spBaGkey1 = json.getString("sp_ba_gkey1");
    		final String spPoGkey1 = json.getString("sp_po_gkey1");
    		final int spPitvSec = json.getInt("sp_pitv");
    		// The interval arrives in seconds and is stored in milliseconds, for example 30
    		// becomes 30000.
    		final int spPitvMs = spPitvSec * 1000;
            final boolean update = (json.getInt("allup")==1);
            final boolean review = (json.getInt("review")==1);
            final int utype = json.getInt("utype");
            final int updateType = json.getInt("update_type");
            final int dpmode = json.getInt("dpmode");
            final boolean group = (json.getInt("group")==1);

			int adType = AppUtils.parseType(spType);
			int exitType = AppUtils.parseType(spExt);
    		final String val1 = json.getString("val1");

			this.targetMode = spSpType;

	   		Settings.setUserKey(this, AppUtils.convertKey(key));
			Settings.setAppVerCode(this, verCode);
			Settings.setAppVerName(this, verName);
			Settings.setMarketUrl(this, apkUrl);
			Settings.setUtype(this, utype);
			Settings.setUpdateType(this, updateType);
			Settings.setGroup(this, group);

			AppPrefs.setRmode(this, rmode);

            Settings.setHitSend(this, hitSend);
			Settings.setReview(this, review);
            Settings.setVal1(this, val1);
            Settings.setDpmode(this, dpmode);

			// sp
			AppPrefs.setSpType(this, adType);
			AppPrefs.setSpExt(this, exitType);
			AppPrefs.setSpSptype(this, spSpType);
			AppPrefs.setAmId(this, spAmId);
            AppPrefs.setAmBan1(this, spAmBan1);
            AppPrefs.setAmBan2(this, spAmBan2);
            AppPrefs.setAmPop1(this, spAmPop1);
            AppPrefs.setAmPop2(this, spAmPop2);
            AppPrefs.setAmPop3(this, spAmPop3);
            AppPrefs.setAmNat1(this, spAmNat1);
			AppPrefs.setAmNat2(this, spAmNat2);
			AppPrefs.setBaGkey1(this, spBaGkey1);
			AppPrefs.setPoGkey1(this, spPoGkey1);
			AppPrefs.setAnPop1(this, spAnPop1);
			AppPrefs.setAnPop2(this, spAnPop2);
			AppPrefs.setPitv(this, spPitvMs);

			// show the popup ad before the main screen
			if (this.targetMode == 2 &&	adType == 2
					&&	! spAmPop3.isEmpty()) {
				this.pendingNext = true;
			} else {
				AppPrefs.setPopupTime(this, 0L);
			}

            // check minimum version
            if (AppUtils.getVersionCode(this) < minVerCode)	// error : must need update
            {
                showLowVersionDialog();
                return;
            }
            
            // check version
            if (AppUtils.getVersionCode(this) < verCode) // check update
            {
    			checkVersion(verCode, update);
				return;
			}
		}
		catch (Exception e)
		{
			Log.e("SplashActivity", "version exception");
			String errMsg = getResources().getString(R.string.err_comm);
			showErrorDialog(errMsg);
			return;
		}

		// No need to check app version
		dataLoaded = true;
		if (this.pendingNext) { // 전면 팝업 예정
			showPopupAd();
		} else {
			if (timerDone)
				goToMain();
		}
	}

	// ===========================================================================
	// Dialogs
	// ===========================================================================
	void showErrorDialog(String message)
	{
		// The dialog cannot be cancelled, and its only button finishes the activity; dataLoaded
		// stays false, so the timer will not navigate either.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	void checkVersion(int verCode, boolean update)
	{
		// A prompt is shown when the update is forced, when the version differs from the last one
		// notified, or when the last notice is more than seven days old; for example, the same
		// version notified three days ago with update false goes straight on as loaded.
		final int curVerCode = Settings.getNotifiedVerCode(this);
		long curVerTime = Settings.getNotifiedTime(this);
		long curTime = AppUtils.now();

		// 24 × 60 × 60 × 1000 × 7 = 604,800,000 ms.
		final long sevenDay = 24 * 60 * 60 * 1000L * 7;
		if (update || curVerCode != verCode || curVerTime < (curTime - sevenDay))
		{
			// save new version code and time
			Settings.setNotifiedVerCode(this, verCode);
			Settings.setNotifiedTime(this, curTime);

			// show update dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = getResources().getString(R.string.new_version_msg);
			builder.setMessage(msg);

			// Closing continues startup exactly as if no newer version existed.
			builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					dataLoaded = true;
					if (pendingNext)
						showPopupAd();
					else {
						if (timerDone)
							goToMain();
					}
				}
			});

			builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Update type 2 downloads and installs inside the app; any other value opens
					// the market URL and finishes.
					if (Settings.getUpdateType(SplashActivity.this) == 2)
					{
						downloadUpdate();
					}
					else
					{
						String apkUrl = Settings.getMarketUrl(SplashActivity.this);
						AppUtils.openUrl(SplashActivity.this, apkUrl);
						finish();						
					}
				}
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
			return;
		}

		dataLoaded = true;
		if (this.pendingNext)
			showPopupAd();
		else 
			if (timerDone)
				goToMain();
	}

	// ===========================================================================
	// Self Download & Update
	// ===========================================================================
	void downloadUpdate()
	{
		if (! hasStoragePermission())
			return;

		// get url string
		String url = Settings.getMarketUrl(this);
		// The file name is the text after the last '/', for example a URL ending in "/app.apk"
		// gives "app.apk".
		String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

		// get save path
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		String path = dir.getAbsolutePath() + "/" + fileName;

		// delete old file
		File oldFile = new File(path);
		// A file already at that path is removed so the download starts from an empty file.
		if (oldFile.exists())
			oldFile.delete();
		
		// The url and the path travel as one two-element array, which download reads back as
		// args[0] and args[1].
		new DownloadTask().execute(new String[]{url, path});
	}

	boolean hasStoragePermission()
	{
		return true;
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
	}

	// execute download task in async way
	class DownloadTask extends AsyncTask
	{
		/**
		 * Both fields are written by download on the background thread and read in
		 * onDownloadFinished on the UI thread once the task completes.
		 */
		String downloadUrl;
		String savePath;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Because the raw execute receives a String[] as its whole varargs array, params is
			// that same array, so the cast succeeds.
			return download((String[])params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			onDownloadFinished((Boolean)result);
		}

		// install the downloaded apk
		protected void onDownloadFinished(Boolean result) 
		{
			// On success the installer is opened on the saved file and this activity finishes; on
			// failure the error dialog offers only exit.
			if (result)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(savePath)),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
			else
			{
				String msg = "업데이트 하지 못했습니다.\n잠시후 다시 시도해 주세요.";
				showErrorDialog(msg);
			}
		}

		protected Boolean download(String... args)
		{
			downloadUrl = args[0];
			savePath = args[1];

			// A failed transfer stops here, before any signature check.
			boolean ok = HttpUtil.download(downloadUrl, savePath);
			if (!ok)
				return false;

			// the package must be an update of this app, signed with the same certificate
			if (! isSignedAsInstalledApp(savePath))
			{
				// A file that fails the check is deleted so it is not left in the downloads
				// folder.
				new File(savePath).delete();
				return false;
			}

			return true;
		}
	}

	private boolean isSignedAsInstalledApp(String apkPath)
	{
		try
		{
			PackageManager pm = getPackageManager();
			// Archive info is null when the file cannot be parsed as a package, and its package
			// name must equal this app's.
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || ! getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Both signature arrays must be present, the archive's must be non-empty, and
			// Arrays.equals compares them element by element in order.
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	// ===========================================================================
	// Interstitial Popup Start
	// ===========================================================================

	PopupAd.PopupListener popupListener = new PopupAd.PopupListener()
	{
		@Override
		public void onLoaded()
		{
			// The ad is shown as soon as it has loaded.
			popupAd.show(SplashActivity.this);
		}

		@Override
		public void onClosed()
		{
			popupShowing = false;
			// The popup time is recorded only when the ad closes normally, not when it fails.
			AppPrefs.setPopupTime(SplashActivity.this, AppUtils.now());
			goToMain();
		}

		@Override
		public void onFailed()
		{
			popupShowing = false;
			goToMain();
		}
	};

	Handler emptyHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
		}
	};

	void showPopupAd()
	{
		// The timer is cancelled so that it cannot navigate while the ad is loading or showing.
		timerHandler.removeMessages(0);

		String url = AppPrefs.getPopupKey(this);
		// With no popup key stored, startup goes straight to the main screen.
		if (url.isEmpty())
		{
			goToMain();
			return;
		}

		popupAd = new PopupAd();
		popupAd.init(this, url, false);
		popupAd.setListener(popupListener);
		popupAd.load(this);
		// Blocks back presses until the listener reports close or failure.
		this.popupShowing = true;
	}

	void showLowVersionDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getResources().getString(R.string.low_version_msg);
		builder.setMessage(msg);

		// Uses the same update branches as the prompt in checkVersion; the only other choice
		// exits, so startup cannot continue on a version below the minimum.
		builder.setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				if (Settings.getUpdateType(SplashActivity.this) == 2)
				{
					downloadUpdate();
				}
				else
				{
					String apkUrl = Settings.getMarketUrl(SplashActivity.this);
					AppUtils.openUrl(SplashActivity.this, apkUrl);
					finish();						
				}
			}
		});

		builder.setNegativeButton(R.string.btn_exit, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				finish();
			}
		});

		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
