/*
 * put and get are overridden so that they write and read the WebView's cookie store instead of the
 * superclass's own store, which these overrides never touch. Every cookie an HttpURLConnection
 * receives is therefore visible to the web views, and the reverse.
 */
package com.midavel.android.web;

import android.os.Build;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The java.net cookie handler of the app (CookieHandler.setDefault): it keeps the cookies in
 * android.webkit.CookieManager, so HttpURLConnection requests and the web views share one
 * session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager;

    public WebkitCookieManagerProxy() {
        super(null, CookiePolicy.ACCEPT_ALL);
        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Stores the Set-Cookie and Set-Cookie2 headers of a response for its URI.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // Cookies are keyed by the full URI string, and the WebView store works out domain and
        // path from it and from the cookie's attributes.
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            // Header names compare without case. The null key, which HttpURLConnection uses for
            // the status line, is skipped.
            if (name != null && (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    /**
     * @return a "Cookie" header with the cookies stored for the URI, or no header if there are none
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        // All cookies for the URI come back as one "a=1; b=2" string, so one header value holds
        // them all.
        String cookie = webkitCookieManager.getCookie(uri.toString());
        if (cookie != null && !cookie.isEmpty()) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }

    public void removeAllCookies() {
        // From API 21 the asynchronous removeAllCookies replaces removeAllCookie; a null callback
        // means the result is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webkitCookieManager.removeAllCookies(null);
        } else {
            webkitCookieManager.removeAllCookie();
        }
    }
}
