/*
 * A java.net CookieManager that keeps no cookies of its own and forwards everything to the
 * WebView's shared cookie manager. As a result, HTTP code that uses java.net cookie handling and
 * the app's WebViews see the same cookies. get turns the stored cookie string for a URL into a
 * request header, and put writes Set-Cookie response headers back.
 */
package com.telvalor.telvalor;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewCookieManager extends CookieManager {

    private android.webkit.CookieManager webCookieManager;

    public WebViewCookieManager(CookieStore store, CookiePolicy cookiePolicy) {
        // The store argument is not passed on, and the overrides below don't consult the policy;
        // cookies live only in the WebView manager.
        super(null, cookiePolicy);

        this.webCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        if (uri == null || requestHeaders == null) {
            throw new IllegalArgumentException("Argument is null");
        }

        String url = uri.toString();
        Map<String, List<String>> stringListMap = new HashMap<>();

        // All cookies for the URL come back as one string, so they are sent as a single Cookie
        // header value; if there are none, the map stays empty.
        String cookie = this.webCookieManager.getCookie(url);

        if (cookie != null) {
            stringListMap.put("Cookie", Arrays.asList(new String[]{cookie}));
        }

        return stringListMap;
    }

    @Override
    public CookieStore getCookieStore() {
        // There is no local store to return, so callers must not ask for one.
        throw new UnsupportedOperationException();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        if (uri == null || responseHeaders == null) {
            return;
        }

        String url = uri.toString();

        for (String headerKey : responseHeaders.keySet()) {
            // Null keys, such as the status-line entry, are skipped, as is any header other than
            // Set-Cookie or Set-Cookie2 in any letter case.
            if (headerKey == null
                    || !(headerKey.equalsIgnoreCase("Set-Cookie2") || headerKey.equalsIgnoreCase("Set-Cookie"))) {
                continue;
            }

            for (String headerValue : responseHeaders.get(headerKey)) {
                this.webCookieManager.setCookie(url, headerValue);
            }
        }
    }
}
