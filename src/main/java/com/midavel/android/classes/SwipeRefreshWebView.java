/*
 * Lets a SwipeRefreshLayout wrap a page whose web view sits deeper in the hierarchy, by sending
 * the scroll-up test to that web view.
 */
package com.midavel.android.classes;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import com.midavel.android.web.WebView;

/**
 * Pull-to-refresh around a page. The web view is not its direct child, so whether the content can
 * still scroll up is asked of the web view given with setWebView.
 */
public class SwipeRefreshWebView extends SwipeRefreshLayout {
    private WebView webView = null;

    public SwipeRefreshWebView(Context context) {
        super(context);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * A refresh can start only while the page is scrolled to its top.
     */
    @Override
    public boolean canChildScrollUp() {
        if (webView != null) {
            // Any vertical scroll offset counts as able to scroll up, so the refresh gesture is
            // left to the page until scrollY is back to 0.
            return webView.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}
