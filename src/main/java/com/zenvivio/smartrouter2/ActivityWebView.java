/*
 * Shows a web page in a WebView under a toolbar. The address comes from the launching intent's
 * data and an optional toolbar title from its "title" string extra. Both are read once in
 * onCreate, and the toolbar's home button leaves the screen through onBackPressed.
 */
package com.zenvivio.smartrouter2;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvivio.smartrouter.R;

/**
 * Shows the page of the intent's data URI, with the "title" extra as the title.
 */
public class ActivityWebView extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);
        String title = getIntent().getStringExtra("title");
        // Without the extra, the toolbar keeps whatever title the activity already has.
        if (title != null)
            actionBar.a(title);

        WebView webView = (WebView) findViewById(R.id.webview);
        // Installing a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        webView.setWebViewClient(new WebViewClient());
        // With no data URI nothing is loaded and the WebView stays blank.
        if (getIntent().getData() != null)
            webView.loadUrl(getIntent().getData().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
