/*
 * Shows one web page in a WebView that fills the screen: loadWeb puts the URL into the starting
 * Intent, and onCreate reads it back under the same key, so the activity expects to be started
 * through loadWeb or with that extra set.
 */
package com.mellera.z4mobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (help, FAQ, password reset); its links open in the same screen.
 */
public class WebViewActivity extends Activity {

    private static final String URL = "url";

    public static void loadWeb(Activity context, String url) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra(URL, url));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(URL));
    }
}
