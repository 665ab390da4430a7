/*
 * Shows a Reddit submit page in a WebView for a link passed as the "url" intent extra, wrapped in
 * the forum's preview address. onCreate inflates the login screen's layout, configures the WebView
 * and enables cookies. Then onResume builds the submit URL and loads it on every resume. The close
 * button and Back both destroy the WebView and finish with a fade transition.
 */
package com.telvalor.telvalor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class RedditShare extends Activity {

    private CustomWebView webView;
    private Activity activity;
    /**
     * Stays empty until onResume finds a url extra; onResume loads whatever value it holds.
     */
    private String shareUrl = "";

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupWebView() {
        // Text autosizing and the software layer are applied only above API 18; the other settings
        // apply on every version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        // This client only logs each page as it starts; no chrome client is installed, so pages
        // get no file chooser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);                
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                System.out.println("redshare: " + url);
            }
        });
        setupCookies();
    }

    /**
     * Same teardown as AccountLogin.closeLogin: detach clients, destroy, null the field, then
     * finish with a fade.
     */
    public void closeActivity() {
        webView.stopLoading();
        try {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        activity.finish();
        activity.overridePendingTransition(R.anim.detail_fade_in, R.anim.detail_fade_out);
    }

    /**
     * Enables WebView cookies and replaces the process-wide default CookieHandler.
     */
    public void setupCookies() {
        CookieManager.getInstance().setAcceptCookie(true);

        CookieHandler.setDefault(new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Reuses the login layout, so it relies on that layout's loginView and closeButton ids.
        setContentView(R.layout.account_login);
        webView = findViewById(R.id.loginView);
        if (MainActivity.isTablet) {
            webView.getRootView().setPadding(100, 100, 100, 100);
        }

        TextView closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeActivity();
            }
        });

        setupWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity, once: a repeated key finds the WebView already gone. Every key
        // is then passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();

        if (getIntent().getStringExtra("url") != null) {
            // The extra is encoded into the preview link, and that link into the submit URL, so a
            // query of the shared address stays part of it.
            this.shareUrl = "https://www.reddit.com/submit?url=" + Uri.encode("https://www.webforum.example/Preview?url=" + Uri.encode(getIntent().getStringExtra("url")));
        }
        // Loaded on every resume, so coming back to this activity reloads the submit page.
        webView.loadUrl(shareUrl);
    }
}
