/*
 * Drives the main browsing WebView and its progress bar for the hosting Activity. The
 * WebViewClient shows the bar when a page starts and hides it when the page finishes or fails. It
 * also pushes a title to MainActivity: a loading string first, then the page title or URL. Every
 * http or https page start stores its URL as "last_used", and a flag raised in
 * shouldOverrideUrlLoading makes the next http start or finish call ApiClient.loadComments once. A
 * failed load is replaced by an inline error page whose link returns to "last_used".
 */
package com.telvalor.telvalor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * MainWebController class to handle MainWebView
 */
public class MainWebController {

    private Context context;

    private CustomWebView webView;
    private ProgressBar progressBar;
    /**
     * Static, so all instances share it and each constructor reassigns it; the client callbacks
     * read it through the class name.
     */
    private static SharedPreferences prefs;

    /**
     * Set when a navigation passes through shouldOverrideUrlLoading. It is cleared by the first
     * http page start or finish that follows, so loadComments runs once per such navigation.
     * Calling loadUrl from outside the client leaves it unchanged.
     */
    private boolean navigating = false;

    public MainWebController(Context context) {
        this.context = context;

        this.webView = ((Activity) this.context).findViewById(R.id.webview);
        this.progressBar = ((Activity) this.context).findViewById(R.id.bar);

        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        this.progressBar.getIndeterminateDrawable().setColorFilter(0xFF50D2CA, PorterDuff.Mode.SRC_IN);

        setupWebView();
    }

    /**
     * The page title is not used here. This only chooses between the WebView's current URL and the
     * callback URL, and takes the callback URL just when the WebView has neither a title nor a
     * URL.
     */
    private void updateTitle(WebView webview, String url) {
        if ((webview.getTitle() == null || webview.getTitle().equals("")) && (webview.getUrl() == null || webview.getUrl().equals(""))) { // neither title nor url known
            MainActivity.setPageTitle(url);
        } else { // use the page's current url
            MainActivity.setPageTitle(webview.getUrl());
        }

    }

    /**
     * Fills %err% with the network error text when MainActivity reports no network and with the
     * generic load error text otherwise, then fills %click%. The link target "reload:page" is
     * caught by the "reload" branch of shouldOverrideUrlLoading.
     */
    private String buildErrorHtml() {

        String errorTemplate = "<html><head><style>a { font-family:\"source_sans_prolight\", Helvetica, Arial, sans-serif; color:rgb(80, 210, 202); font-size: 1em; text-decoration: none; }</style></head><body><center><br/><br/><br/><br/><a href=\"reload:page\">%err%<br/>%click%<a/></center></body>";

        // choose what type of error based on network availability
        String errorHTML = errorTemplate.replace("%err%", this.context.getResources().getString(R.string.load_error));

        if (!MainActivity.isNetworkAvailable()) {
            // network not available error
            errorHTML = errorTemplate.replace("%err%", this.context.getResources().getString(R.string.network_error));
        }

        errorHTML = errorHTML.replace("%click%", this.context.getResources().getString(R.string.click_try));

        return errorHTML;

    }

    private void setupWebView() {

        // text autosizing and software rendering where available
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setDisplayZoomControls(false);

        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(false);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setGeolocationEnabled(false);
        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.getSettings().setLoadsImagesAutomatically(true);

        // The listener consumes every long press, and long clicks are also turned off, so the page
        // gets no long-press action.
        this.webView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        this.webView.setLongClickable(false);

        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView webview, final String url) {
                super.onPageFinished(webview, url);

                // As in onPageStarted, only an http or https page is stored, never the error page.
                if (MainWebController.this.navigating && url.startsWith("http")) {
                    MainWebController.prefs.edit().putString("last_used", url).apply();
                    MainWebController.this.navigating = false;

                    // Reached only when onPageStarted has not already cleared the flag for an http
                    // URL.
                    ApiClient.loadComments(url);
                }

                // use JS to get title if available
                // otherwise use WebView functions
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The script yields the text of the page's single title element, or an empty
                    // string when there are none or several. evaluateJavascript returns the value
                    // JSON-encoded, so a title Home arrives wrapped in quotes.
                    MainWebController.this.webView.evaluateJavascript("(function() { var titles = document.getElementsByTagName(\"title\");" +
                            "if (titles == null || titles.length != 1) return \"\";" +
                            "return titles[0].textContent; })();",
                            new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                    // Removes every double quote, including any inside the title
                                    // itself; an empty result falls back to updateTitle.
                                    s = s.replace("\"", "");

                                    if (s != null && s.length() > 0) {
                                        MainActivity.setPageTitle(s);
                                    } else {
                                        updateTitle(webview, url);
                                    }
                                }
                            });
                } else {
                    updateTitle(webview, url);
                }

                MainWebController.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView webview, String url, Bitmap icon) {
                super.onPageStarted(webview, url, icon);

                MainWebController.this.progressBar.setVisibility(View.VISIBLE);

                if (url.startsWith("http")) {

                    // Stored on every http or https start, whether or not the navigating flag is
                    // set.
                    MainWebController.prefs.edit().putString("last_used", url).apply();

                    if (MainWebController.this.navigating) {
                        MainWebController.this.navigating = false;

                        ApiClient.loadComments(url);
                    }
                }

                MainActivity.setPageTitle(MainWebController.this.context.getResources().getString(R.string.loading));

            }

            @Override
            public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
                // The error page has an empty base URL, so its URL does not start with http and
                // never overwrites "last_used"; the reload link therefore returns to the last real
                // page.
                webview.loadDataWithBaseURL("", buildErrorHtml(), "text/html", "UTF-8", "");
                MainWebController.this.progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {

                if (url.startsWith("browser")) {
                    url = url.replace("browser://", "http://").replace("browsers://", "https://");

                    MainActivity.showWebView();
                    MainWebController.this.loadUrl(url);

                    MainWebController.this.navigating = true;

                    return true;
                } else if (url.startsWith("reload")) {
                    // When nothing is stored, the default empty string makes loadUrl do nothing.
                    MainWebController.this.loadUrl(prefs.getString("last_used", ""));

                    return true;
                }

                MainWebController.this.navigating = true;
                // Returning false lets the WebView load the URL itself, and the flag marks the
                // load as a navigation whose comments should be fetched.
                return false;
            }

        });
    }

    public void clearCache() {
        this.webView.clearCache(true);
    }

    public void loadUrl(String url) {

        if (!url.isEmpty()) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }

            if (this.webView.getUrl() == null || !url.equals(prefs.getString("last_used", "")) || !this.webView.getUrl().equals(url)) {
                this.webView.loadUrl(url);
            }
        }
    }

    public void stop() {
        this.webView.stopLoading();
    }

}
