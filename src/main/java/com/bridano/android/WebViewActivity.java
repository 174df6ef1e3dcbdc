/*
 * Shows one web page, whose URL and title come from the launching intent's extras, in a WebView
 * under a custom action bar. onCreate builds the action bar: its up button steps back through the
 * WebView's history before closing, and it holds a badge button. It then ties a progress bar to
 * load progress, turns on JavaScript, DOM storage and zoom, and loads the page. The activity
 * registers with Global.eventListener for unread-message changes in onCreate and unregisters in
 * onDestroy. onPause and onResume switch the shared Global.isAppVisible flag.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class WebViewActivity extends Activity implements EventObserver {
    private WebView mWeb;
    private ProgressBar mProgress;
    private Button mBadge;
    private String mUrl = "";
    private String mHost = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this check returns false, setup stops here, so the views, mWeb and the observer
        // registration below are never set up.
        if (!MiscUtils.checkNormalStartAndFinish(this)) {
            return;
        }

        // While this activity is in front, the hardware volume keys change the ringer stream.
        setVolumeControlStream(AudioManager.STREAM_RING);
        setContentView(R.layout.web_view);

        ActionBar actionBar = getActionBar();
        // With only DISPLAY_SHOW_CUSTOM set, the standard title and home views are hidden and the
        // inflated custom layout takes their place.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View v = getLayoutInflater().inflate(R.layout.actionbar, null);
        actionBar.setCustomView(v);

        TextView tvTitle = (TextView) PlatformUtils.findView(v, R.id.title);
        // The intent must carry an extras bundle; the same bundle supplies "url" further down.
        tvTitle.setText(getIntent().getExtras().getString("title"));
        ImageView ivIcon = (ImageView) PlatformUtils.findView(v, R.id.icon);
        ivIcon.setImageDrawable(null);

        // this is our up arrow
        ImageButton homeBtn = (ImageButton) PlatformUtils.findView(v, android.R.id.home);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Up first walks back through pages opened inside the WebView and closes the
                // activity only when there is no history left.
                if (mWeb.canGoBack()) {
                    mWeb.goBack();
                } else {
                    finish();
                }
            }
        });

        mBadge = (Button) PlatformUtils.findView(v, R.id.badge);
        mBadge.setOnClickListener(MiscUtils.badgeClick(this));
        // Sets the badge's starting state; onEvent below is empty, so unread-message events do not
        // refresh it from this class.
        MiscUtils.updateBadge(mBadge);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        mUrl = getIntent().getExtras().getString("url");
        mHost = Uri.parse(mUrl).getHost();
        mWeb = (WebView) findViewById(R.id.webview);
        mWeb.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                Debug.log("onProgressChanged progress=" + progress);
                // The bar is visible only while a load is in progress, strictly between 0 and 100.
                // For example, 45 shows it at 45%, while 0 and 100 hide it.
                mProgress.setVisibility(((progress > 0) && (progress < 100)) ? View.VISIBLE : View.GONE);
                mProgress.setProgress(progress);
            }
        });

        WebSettings webSettings = mWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Makes the page use its viewport width, not the screen width, as the layout width.
        webSettings.setUseWideViewPort(true);
        // zoom
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);

        mWeb.loadUrl(mUrl);
        // Installs the client that shows load errors as a toast and lets links open inside this
        // WebView.
        mWeb.setWebViewClient(new MyWebViewClient());

        // Paired with removeObserver in onDestroy.
        Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Global.eventListener.removeObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Shared app-wide flag: it is false while this screen is paused and true again on resume.
        Global.isAppVisible = false;
        mIsResumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Global.isAppVisible = true;
        mIsResumed = true;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(WebViewActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Leaves SSL errors to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Follows onResume/onPause; it is set here but not read in this class.
     */
    private boolean mIsResumed;

    @Override
    public void onEvent(int event, String param, Bundle args) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
