/*
 * A Robolectric WebView shadow that records page loads and scripts. loadUrl sends javascript: URLs
 * to scripts and any other URL to page and pageLoads. getUrl returns page, and evaluateJavascript
 * adds its script too. Each override calls the ShadowWebView behaviour first.
 */
package ru.lorvario.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView runs no JavaScript; this shadow (robolectric.properties) keeps every script
 * the app sends into a page, by javascript: URL or evaluateJavascript, so tests can read them.
 */
@Implements(WebView.class)
public class ScriptRecordingWebView extends ShadowWebView {

    /**
     * Scripts keep the order they were sent in; a javascript: URL is stored without its prefix.
     */
    public final List<String> scripts = new ArrayList<>();
    /** The last page (not javascript:) URL loaded, and how many page loads there were. */
    public String page;
    public int pageLoads;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // A null URL counts as a page load and sets page to null.
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url.substring("javascript:".length()));
        } else {
            page = url;
            pageLoads++;
        }
    }

    /** Like a real web view, getUrl reports the page, not a javascript: URL loaded into it. */
    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }
}
