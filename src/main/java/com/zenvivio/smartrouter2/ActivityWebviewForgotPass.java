/*
 * Opens the account service's password-reset page in a WebView under a toolbar titled with the
 * forgot_password string. Unlike the general web screen, it ignores the intent and always loads
 * the fixed RESET_URL. The home button goes back through onBackPressed.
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
 * The account service's password-reset page.
 */
public class ActivityWebviewForgotPass extends BaseActivity {
    /**
     * Loaded as it stands, with no query or account details appended.
     */
    private static final String RESET_URL = "https://cloud.example/1/user/password/reset/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.b(true);
        actionBar.a(R.string.forgot_password);

        WebView webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps links followed from the reset page inside this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(RESET_URL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the toolbar's home button as Back and consumes the event; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
