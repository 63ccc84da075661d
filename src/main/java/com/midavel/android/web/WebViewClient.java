/*
 * Drives page loading for the app's Cordova web views: it routes link taps, serves local content,
 * and keeps the hosting fragment's progress and error state in step with each load. A tapped link
 * stays in the view, opens a new navigator page, or goes to another app by intent. Requests for
 * embedded scripts and offline files are answered from assets and from the offline production
 * directory, with file paths confined to that directory. A failed load sets the view's error flag;
 * the page-finished handler then loads the unreachable page, whose own start clears the flag.
 */
package com.midavel.android.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import com.midavel.android.AppActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.misc.TestSite;
import com.midavel.android.offline.OfflineManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebViewClient;

public class WebViewClient extends CordovaWebViewClient {

    /**
     * Each pattern captures only up to the first '?', so group 1 never holds a query string.
     */
    private static final Pattern EMBEDDED_SCRIPT_URL_PATTERN = Pattern.compile("__deviceload__/([^?]*)");
    private static final Pattern OFFLINE_PROTOCOL_PATTERN = Pattern.compile("bxlocal://([^?]*)");
    private static final Pattern URL_QUERY = Pattern.compile("([^?]*)\\?([^?]*)");
    private static int embeddedScriptCounter;
    private final CordovaInterface cordovaInterface;
    /**
     * When true, every known-protocol link stays in the app, even when it is not the app host or
     * is a service URL.
     */
    private boolean mIgnoreAppHost;
    private WebViewFragment mFragment;
    private OnPageStartListener onPageStartListener = null;

    public WebViewClient(CordovaInterface cordova) {
        super(cordova);
        cordovaInterface = cordova;
    }

    public WebViewClient(CordovaInterface cordova, WebViewFragment webViewFragment, boolean ignoreAppHost) {
        super(cordova, webViewFragment.getWeb());
        cordovaInterface = cordova;
        mFragment = webViewFragment;
        mIgnoreAppHost = ignoreAppHost;
    }



    @Override
    public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error) {
        // Every load with an SSL error is cancelled and its page is not shown.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
        UrlRecognizer urlRecognizer = UrlRecognizer.get(url);
        String finalUrl = urlRecognizer.getFinalUrl();
        // about:blank clears the view first and is then loaded as is.
        if(finalUrl.equalsIgnoreCase("about:blank")) {
            webView.clearView();
            webView.loadUrl(urlRecognizer.getFinalUrl());
        } else if (urlRecognizer.isValid()) {
            // && binds tighter, so this reads: known protocol and (ignore host, or app host that
            // is not a service URL). A valid URL that fails it, such as one with an unknown
            // scheme, is handed to another app through ACTION_VIEW.
            if (urlRecognizer.hasKnownProtocol && (mIgnoreAppHost || !urlRecognizer.isServiceUrl() && urlRecognizer.isAppHost())) {
               if(urlRecognizer.isAppHost() || mIgnoreAppHost) {
                   // A click opens the target in a new fragment pushed onto the navigator; any
                   // other navigation loads it in this view.
                   if(urlRecognizer.isClick()) {
                       WebViewFragment fragment = new WebViewFragment(urlRecognizer.getFinalUrl(), AppActivity.instance);
                       WebViewPage page = new WebViewPage(fragment);
                       AppActivity.instance.getNavigator().addPage(page);
                   } else {
                       webView.loadUrl(url);
                   }
                }
            } else {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Always true, so the base WebView never loads a URL by itself, and invalid URLs are
        // dropped.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
        Matcher embeddedScriptPathMatcher = EMBEDDED_SCRIPT_URL_PATTERN.matcher(url);
        Matcher offlineProtocolMatcher = OFFLINE_PROTOCOL_PATTERN.matcher(url);
        InputStream contentStream;
        String pathToContent;
        String pathWithoutQuery;
        try {
            // Example: .../__deviceload__/app.js?v=2 gives 'app.js', served from the assets file
            // scripts/app.js as JavaScript.
            if (embeddedScriptPathMatcher.find()) {
                pathToContent = embeddedScriptPathMatcher.group(1);
                // Отображение встроенных скриптов
                Log.d(WebViewClient.class.getSimpleName(), String.format("[%d] loading embedded script '%s'", embeddedScriptCounter++, pathToContent));
                contentStream = cordovaInterface.getActivity().getAssets().open("scripts/" + pathToContent);
                return new WebResourceResponse("application/x-javascript", "utf-8", contentStream);
            } else if (offlineProtocolMatcher.find()) {
                // Отображение загруженных файлов: bxlocal:///assets/img/cat.png?time=15565156575
                pathToContent = offlineProtocolMatcher.group(1);
                Matcher queryMatcher = URL_QUERY.matcher(pathToContent);
                if (queryMatcher.find()) {
                    pathWithoutQuery = queryMatcher.group(1);
                } else {
                    pathWithoutQuery = pathToContent;
                }
                contentStream = new FileInputStream(resolveOfflineFile(pathToContent));
                return createResponse(pathWithoutQuery, contentStream);
            } else if (url.contains(OfflineManager.OFFLINE_VIRTUAL_FOLDER)) {
                // Отображение загруженных файлов: /__bxoffline__/assets/img/cat.png?time=15565156575
                Matcher queryMatcher = URL_QUERY.matcher(url);
                if (queryMatcher.find()) url = queryMatcher.group(1);
                pathToContent = url.replaceAll("([^?]*)/__bxoffline__" + File.separator, "");
                contentStream = new FileInputStream(resolveOfflineFile(pathToContent));

                return createResponse(pathToContent, contentStream);
            }
        } catch (IOException e) {
            // A missing asset or file, or a path outside the offline directory, ends here and
            // returns null, letting the WebView fetch the URL itself.
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        ((InputMethodManager) cordovaInterface.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            view.getWindowToken(), 0);

        // Clears the error flag for bundled pages such as PAGE_UNREACHABLE, so that page finishes
        // normally instead of loading itself again.
        if (url.startsWith("file://")) mFragment.getWeb().setIsLoadError(false);

        mFragment.mJsCallBack = "";

        if (onPageStartListener != null) onPageStartListener.onPageStarted(url);

        // No progress view is shown while a pull-to-refresh is running.
        if(!mFragment.isPullRunning()) mFragment.showProgress();


       // Reset on each load; if it is still false at finish, the page HTML goes to a script
       // instead of progress being hidden.
       mFragment.isLoadSuccess = false;
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        super.onPageFinished(view, url);

        Calendar cal = Calendar.getInstance();
        cal.getTime();
        if (mFragment.getPull() != null) mFragment.getPull().setRefreshing(false);
        // While the error flag is set, the finished page is replaced with PAGE_UNREACHABLE.
        if (!((WebView) view).isLoadError()) {
            // data:text/html pages, or loads already marked successful, clear the flag and stop
            // the spinner or hide progress; any other page gets a javascript: URL that passes its
            // outer HTML to a page-side parse function.
            if (url.startsWith("data:text/html") || mFragment.isLoadSuccess) {
                mFragment.isLoadSuccess = false;
                if ( mFragment != null && mFragment.getPull() != null) {
                    if (mFragment.getPull().isRefreshing()) {
                        mFragment.getPull().setRefreshing(false);
                    } else {
                        mFragment.hideProgress();
                    }
                }
            } else view.loadUrl("javascript:BitrixPageContent.parse(document.documentElement.outerHTML);");
        } else mFragment.getWeb().loadUrl(WebView.PAGE_UNREACHABLE);
        // The fragment's finish listener runs on every finish, error or not.
        if(mFragment != null && mFragment.getOnLoadFinishListener() != null) mFragment.getOnLoadFinishListener().onLoadFinish(mFragment.getWeb());

        final WebViewFragment leftFragment = AppActivity.instance.drawerController.getLeft();
        // Postponed push notifications are processed only when the left drawer's web view
        // finishes; with no left fragment the comparison is against null and fails.
        if (view == (leftFragment == null ? null : leftFragment.getWeb())) PushNotifications.processPostponed();

        //ready to work with test server
        if (AppActivity.instance.getResources().getBoolean(R.bool.enableTestSite)) TestSite.show();
    }

    @Override
    public void onReceivedError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
        // Only flags the error; the reaction to it happens in onPageFinished.
        if (webView instanceof WebView) {
            ((WebView) webView).setIsLoadError(true);
        }
    }

    /**
     * Listener calls on page start
     */
    public interface OnPageStartListener {
        public void onPageStarted(String url);
    }

    public void setOnPageStartListener(OnPageStartListener listener) {
        onPageStartListener = listener;
    }

    /**
     * Resolve a relative path inside the offline production directory
     */
    private static File resolveOfflineFile(String pathToContent) throws IOException {
        // Both paths are canonical, so '..' segments and symbolic links are resolved before the
        // prefix check.
        File baseDir = new File(OfflineManager.getProductionDir().toString()).getCanonicalFile();
        File file = new File(baseDir.getPath() + File.separator + pathToContent).getCanonicalFile();
        String basePath = baseDir.getPath();
        // The trailing separator stops a sibling directory whose name merely extends the base name
        // from passing; e.g. 'base/../x' resolves outside base and throws FileNotFoundException.
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!file.getPath().startsWith(basePath)) {
            throw new FileNotFoundException(pathToContent);
        }
        return file;
    }

    /**
     * Create WebResourceResponse for offline content
     */
    private WebResourceResponse createResponse(String pathToContent, InputStream contentStream) {
        // An unknown extension gives a null MIME type.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FilenameUtils.getExtension(pathToContent)
                        .toLowerCase());
        WebResourceResponse resp = new WebResourceResponse(mimeType, "utf-8", contentStream);
        // The status and header setters exist only from Lollipop on; there the response is sent as
        // 200 OK with caching disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Pragma", "no-cache");
            headers.put("Cache-Control", "no-cache, no-store, must-revalidate");
            resp.setStatusCodeAndReasonPhrase(200, "OK");
            resp.setResponseHeaders(headers);
        }
        return resp;
    }
}
