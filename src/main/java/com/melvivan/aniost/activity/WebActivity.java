/*
 * Shows a help page in a portrait-only WebView window with no title bar. The start page is one of
 * two fixed pages, picked by Settings.useFirstHelpPage. Every link navigation is loaded back into
 * the same WebView, and JavaScript alerts become native dialogs. The back key walks the WebView
 * history before closing the activity with the AppUtils close animation.
 */
package com.melvivan.aniost.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvivan.aniost.R;
import com.melvivan.aniost.util.AppUtils;
import com.melvivan.aniost.util.Settings;
import com.melvivan.aniost.xwlib.AppLog;

public class WebActivity extends AppCompatActivity {
    private static final String TAG = "WebActivity";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set; here it comes before
        // super.onCreate and before setContentView in initWebView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initWebView(this);
        // findViewById works only after initWebView has called setContentView, so this line must
        // stay after it.
        findViewById(R.id.btnBack).setOnClickListener(backClickListener);

    }

    /**
     * The context parameter is not used; settings are read with this activity.
     */
    private void initWebView(Context context)
    {
        setContentView(R.layout.activity_web);

        webView = (WebView)findViewById(R.id.webView);
        String startUrl;
        if (Settings.useFirstHelpPage(this))
            startUrl = "https://help.example/help/help_jp_1.html";
        else
            startUrl = "https://help.example/help/help_jp_2.html";

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSaveFormData(true);
        webView.setWebViewClient(new WebPageClient());
        webView.setWebChromeClient(new AlertChromeClient());
        // Together with the wide viewport and overview mode, this makes the page open zoomed out
        // to its overview.
        webView.setInitialScale(1);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        webView.loadUrl(startUrl);

    }

    @Override
    public void onBackPressed()
    {
        boolean quit = true;
        WebBackForwardList backForwardList = webView.copyBackForwardList();
        // Back goes to the previous page whenever history exists; only on the first page does it
        // finish the activity.
        if (backForwardList.getCurrentIndex() > 0 || webView.canGoBack())
        {
            webView.goBack();
            quit = false;
        }

        if (quit) {
            finish();
            AppUtils.applyCloseAnimation(this);
        }
    }

    class WebPageClient extends WebViewClient
    {
        /**
         * True from onPageStarted to onPageFinished; onLoadResource logs only the resources loaded
         * outside that span.
         */
        boolean loading = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps every navigation inside this WebView.
            view.loadUrl(url); /* load HTML from URL */
            AppLog.log(TAG, url);
            return true; /* then the host application handles the url */
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            AppLog.log(TAG, "onPageStarted : " + url);
            loading = true;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            AppLog.log(TAG, "onPageFinished : " + url);
            loading = false;

            super.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            if (!loading)
                AppLog.log(TAG, "onLoadResource(finished) : " + url);
            super.onLoadResource(view, url);
        }

    } /* class WebPageClient */

    class AlertChromeClient extends WebChromeClient
    {
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result)
        {
            // The dialog cannot be cancelled, so the page's alert is released only through OK,
            // which calls result.confirm().
            new AlertDialog.Builder(WebActivity.this)
                    .setTitle("AlertDialog")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();

            // Returning true tells the WebView the alert is handled here, so it shows no dialog of
            // its own.
            return true;
        }
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id)
            {
                case R.id.btnBack:
                    closeActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same closing path as the back key on the first page: finish, then the close animation.
     */
    void closeActivity()
    {
        finish();
        AppUtils.applyCloseAnimation(this);
    }

}
