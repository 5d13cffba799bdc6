package com.milavio.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page at URL_KEY under the title TITLE_KEY.
 */
public class WebActivity extends BaseActivity {

    public static final String URL_KEY = "url_key";
    public static final String TITLE_KEY = "title_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(TITLE_KEY));

        WebView webView = new WebView(this);
        // Links open inside this screen rather than in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(URL_KEY));
    }
}
