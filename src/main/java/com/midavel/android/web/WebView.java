/*
 * Wraps the Cordova web view so that page loads fall back to a bundled offline page when there is
 * no active network and an optional cache checker does not report the page as cached. Both loadUrl
 * and reload apply this check, and a private helper reaches the base loader directly for URLs that
 * pass it. The view also keeps a load-error flag, which the web view client sets on errors and
 * reads when a page finishes, and it withholds back-key events from the base view.
 */
package com.midavel.android.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.midavel.android.offline.OfflineManager;

import java.util.ArrayList;

import org.apache.cordova.CordovaWebView;

public class WebView extends CordovaWebView {

    private WebViewFragment mParent;

    /**
     * Optional; while it is null no page counts as cached, so every checked load made without a
     * network goes to PAGE_OFFLINE.
     */
    private PageCacheChecker pageCacheChecker = null;
    public ArrayList<String> arSuccessAuthCallback = new ArrayList<String>();
    public ArrayList<String> arFailAuthCallback = new ArrayList<String>();

    /**
    * @param myPageCacheChecker Класс для проверки, находится ли страница уже в кеше приложения,
    * чтобы её можно было загрузить без сети
    */
    public void setPageCacheChecker(final PageCacheChecker myPageCacheChecker){
        pageCacheChecker = myPageCacheChecker;
    }

    /**
     * Bundled asset pages; their file: scheme lets loadUrl load them with no network check.
     */
    public static final String PAGE_UNREACHABLE = "file:///android_asset/www/unreach.html";
    public static final String PAGE_OFFLINE = "file:///android_asset/www/offline.html";

    private Boolean mIsLoadError = false;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Добавляет WebViewFragment, в котором находится WebView
     */
    public void setParentFragment(WebViewFragment parent) {
        mParent = parent;
    }

    /**
     * @return WebViewFragment, в котором находится данный WebView
     */
    public WebViewFragment getParentFragment() {
        return mParent;
    }

    /**
     * Проверка сети
     *
     * @return true if network is available and false otherwise
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Any active network counts, even one not yet connected; only a null active network means
        // offline.
        return activeNetworkInfo != null;
    }


    @Override
    public void reload() {
        final String url = this.getUrl();
        // A view with no current URL reloads nothing.
        if (url != null) {
            Handler handler = new Handler(Looper.getMainLooper());

            // With no network and the current URL not known as cached, the offline page loads at
            // once; otherwise the same URL is reloaded on the main thread.
            if (!isNetworkAvailable() && (pageCacheChecker == null || !pageCacheChecker.isPageInAppCache(url, getContext())))
                super.loadUrl(PAGE_OFFLINE);
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Goes through a helper because super inside the anonymous Runnable would
                        // not reach CordovaWebView, and calling loadUrl would repeat the network
                        // check.
                        superClassLoadUrl(url);
                    }
                });
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        if (
                !url.startsWith("file:") &&
                !url.startsWith("javascript:") &&
                !url.startsWith("bxlocal://") &&
                !url.contains(OfflineManager.OFFLINE_VIRTUAL_FOLDER) &&
                !isNetworkAvailable() && (pageCacheChecker == null  || !pageCacheChecker.isPageInAppCache(url, getContext()))) {
            super.loadUrl(PAGE_OFFLINE);
        } else {
            superClassLoadUrl(url);
        }
    }

    /**
     * Загружает url через базовую реализацию, минуя проверку сети
     */
    private void superClassLoadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false reports the back key as not handled, and it is never passed to the base
        // view.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    public Boolean isLoadError() {
        return mIsLoadError;
    }

    public void setIsLoadError(Boolean state) {
        mIsLoadError = state;
    }

    @Override
    protected boolean shouldRequestFocusOnInit() {
        return false;
    }

    public interface PageCacheChecker{
        public boolean isPageInAppCache(String url, Context context);
    }
}
