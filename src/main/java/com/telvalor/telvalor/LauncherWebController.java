/*
 * Wraps the launcher WebView found in the hosting Activity's layout. The constructor looks the
 * view up and configures it once, and loadUrl then starts a page in it. The attached WebViewClient
 * keeps every navigation inside this controller, so the page can only end its own display by
 * failing to load or by following a "telvalor:" link.
 */
package com.telvalor.telvalor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Runs the launcher page in R.id.web_launch; the page is hidden on any load error or when it
 * navigates to a "telvalor:" URL, which also records "launcher_set".
 */
public class LauncherWebController {

    private Context context;

    private CustomWebView webView;
    private SharedPreferences prefs;

    public LauncherWebController(Context context) {
        this.context = context;

        // The context must be an Activity whose current layout contains R.id.web_launch; the cast
        // fails for any other Context, and the view has to be found before setupWebView runs.
        this.webView = ((Activity) this.context).findViewById(R.id.web_launch);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        setupWebView();
    }

    private void setupWebView() {

        // text autosizing and software rendering where available
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // SDK_INT greater than JELLY_BEAN_MR2 means API level 19 and above.
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(false);
        // Unlike the main web view, DOM storage stays off here while JavaScript is on.
        this.webView.getSettings().setDomStorageEnabled(false);
        this.webView.getSettings().setGeolocationEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setLoadsImagesAutomatically(true);

        this.webView.setBackgroundColor(0xFF46B2A8);

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                super.onPageFinished(webView, url);

            }

            @Override
            public void onPageStarted(WebView webview, String url, Bitmap icon) {
                super.onPageStarted(webview, url, icon);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, final String description, final String failingUrl) {
                System.out.println("error");
                LauncherWebController.this.webView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error response reported here hides the launcher in the same way as a
                // failed load.
                super.onReceivedHttpError(webView, request, errorResponse);
                System.out.println("error");
                LauncherWebController.this.webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // A "telvalor:" link marks the launcher as finished; the preference remembers that
                // across launches.
                if (url.startsWith("telvalor:")) {
                    LauncherWebController.this.prefs.edit().putBoolean("launcher_set", true).apply();
                    LauncherWebController.this.webView.setVisibility(View.GONE);
                }

                // Returning true for every URL means the WebView never navigates by itself; links
                // other than "telvalor:" are consumed without any effect.
                return true;
            }

        });
    }

    public void loadUrl(String url) {
        // The URL is passed through unchanged, with no scheme added.
        this.webView.loadUrl(url);
    }

}
