/*
 * Hosts the forum login page in a WebView, with a close button, Back handling and page file
 * uploads. When the login page finishes loading, or a link heads to a forum page, it starts a
 * LoginTask against the token endpoint. Forum links then tear down the WebView and finish the
 * activity, and a login-success page is sent back to the login page. An upload request opens a
 * system content chooser whose result comes back through onActivityResult to the pending callback.
 * onActivityResult also sets a flag so the following onResume keeps the current page instead of
 * reloading the login page.
 */
package com.telvalor.telvalor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class AccountLogin extends Activity {

    /**
     * Null once closeLogin has destroyed the view; onKeyDown checks for this before using it.
     */
    private CustomWebView webView;
    /**
     * Always this activity once onCreate has run; openFileChooser skips starting the chooser while
     * it is still null.
     */
    private Activity activity;
    // Set when a file chooser result arrives, so onResume does not reload the login page
    private boolean returningFromChooser = false;
    /**
     * Pending answer to a page's file request; openFileChooser answers any earlier one with null
     * before replacing it, so no request is left unanswered.
     */
    protected ValueCallback<Uri> singleFileCallback;
    protected ValueCallback<Uri[]> multiFileCallback;
    /**
     * Tags the chooser launch so onActivityResult can recognise its result.
     */
    protected int fileChooserRequestCode = 91327;
    protected String mimeType = "image/*";

    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Applies view settings, installs the chrome and page clients, then enables cookies, all
     * before onResume first loads the login page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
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

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Only the array callback is kept (the single one becomes null); returning true
                // tells the WebView the app will answer filePathCallback.
                AccountLogin.this.openFileChooser(null, filePathCallback);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Exact match, so the same page with a query string does not count; every finished
                // load of it, including reloads from onResume and Back, starts another token
                // request.
                if (url.equals("https://www.webforum.example/Account/Login")) {
                    System.out.println("request token...");
                    new LoginTask(activity).execute("https://www.webforum.example/api/token");
                }

                // The success page is followed by a reload of the login page, whose finish then
                // triggers the token request above.
                if (url.startsWith("https://www.webforum.example/Account/LoginSuccess")) {
                    webView.loadUrl("https://www.webforum.example/Account/Login");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Forum links are not opened here: a token is requested, the activity closes, and
                // returning true cancels this navigation.
                if (url.startsWith("https://www.webforum.example/Forum")) {
                    new LoginTask(activity).execute("https://www.webforum.example/api/token");
                    closeLogin();
                    return true;
                }
                // Any other link is loaded in this same WebView rather than handed to another app.
                webView.loadUrl(url);
                return true;
            }
        });
        setupCookies();
    }

    /**
     * Clients are detached before destroy so no callback reaches a destroyed view; a failure in
     * teardown is only printed and the activity still finishes with the fade transition.
     */
    public void closeLogin() {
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
     * Called from onShowFileChooser with uploadMsg null, so after it only multiFileCallback is
     * pending.
     */
    protected void openFileChooser(ValueCallback<Uri> uploadMsg, ValueCallback<Uri[]> filePathCallback) {
        if (singleFileCallback != null) {
            singleFileCallback.onReceiveValue(null);
        }

        singleFileCallback = uploadMsg;

        if (multiFileCallback != null) {
            multiFileCallback.onReceiveValue(null);
        }

        multiFileCallback = filePathCallback;

        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to content that can be
        // opened as a stream, filtered by mimeType.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mimeType);

        if (activity != null) {
            activity.startActivityForResult(Intent.createChooser(i, "Choose a file"), fileChooserRequestCode);
        }
    }

    /**
     * Enables WebView cookies and replaces the process-wide default CookieHandler on every call.
     */
    public void setupCookies() {
        CookieManager.getInstance().setAcceptCookie(true);

        CookieHandler.setDefault(new WebViewCookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Set before the request code is checked, so any activity result, not only the chooser's,
        // stops the next onResume from reloading the login page.
        returningFromChooser = true;
        if (requestCode == fileChooserRequestCode) {
            // A success with no result intent is answered like a cancel.
            if (resultCode == RESULT_OK && intent != null) {
                // The single callback takes precedence: it receives the Uri, is cleared, and the
                // method returns early.
                if (singleFileCallback != null) {
                    Uri result = intent.getData();
                    singleFileCallback.onReceiveValue(result);
                    singleFileCallback = null;
                    return;
                } else if (multiFileCallback != null) {
                    Uri[] result = null;
                    try {
                        // If building the array throws, the callback receives null instead of an
                        // array.
                        result = new Uri[]{Uri.parse(intent.getDataString())};
                    } catch (Exception ignored) {
                    }
                    multiFileCallback.onReceiveValue(result);
                } else {
                    return;
                }
            } else {
                if (singleFileCallback != null) {
                    singleFileCallback.onReceiveValue(null);
                    singleFileCallback = null;
                    return;
                } else if (multiFileCallback != null) {
                    multiFileCallback.onReceiveValue(null);
                } else {
                    return;
                }
            }
            // Reached only through the multi-file branches, which have already answered the
            // callback.
            multiFileCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.account_login);
        webView = findViewById(R.id.loginView);
        // Tablets get 100 pixels of padding on every side of the root view.
        if (MainActivity.isTablet) {
            webView.getRootView().setPadding(100, 100, 100, 100);
        }

        TextView closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeLogin();
            }
        });

        setupWebView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeated Back after closeLogin finds the WebView gone and goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null) {
            // getUrl() is null before the first load, which counts as not on the login page.
            // Returning false with no super call means Back only navigates or closes.
            if (!"https://www.webforum.example/Account/Login".equals(webView.getUrl())) {
                webView.loadUrl("https://www.webforum.example/Account/Login");
            } else {
                closeLogin();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();

        // Normally each resume reloads the login page; right after a chooser result it skips the
        // reload once and clears the flag, keeping the page that asked for the file.
        if (!returningFromChooser) {
            webView.loadUrl("https://www.webforum.example/Account/Login");
        } else {
            returningFromChooser = false;
        }
    }
}
