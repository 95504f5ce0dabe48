package com.weldanor.h5game;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldanor.h5game.utils.Constants;
import com.weldanor.h5game.utils.UpdateUtil;

/**
 * The game screen: a WebView that runs the HTML5 game site given as the extra "URL". Starts the
 * update check when it opens.
 */
public class WebViewActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(settings.getUserAgentString() + " " + Constants.WEB_USER_AGENT);
        // Keeps the game's links inside this view instead of handing them to a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("URL"));

        UpdateUtil.getInstance(this).checkUpdate();
    }
}
