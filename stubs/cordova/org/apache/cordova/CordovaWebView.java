// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * A WebView with the Cordova bridge. JavaScript is enabled, and the page reaches plugins through
 * the JavaScript interface object {@value #BRIDGE_NAME}:
 * <pre>
 *   cordovaBridge.exec(service, action, callbackId, argsJson)   // argsJson: a JSON array text
 * </pre>
 * The service names are those of res/xml/config.xml (see PluginManager). The call runs the
 * plugin's execute on the UI thread, and the result sent through its CallbackContext comes back
 * to the page through loadUrl as
 * <pre>
 *   javascript:cordova.callbackFromNative(callbackId, success, status, message);
 * </pre>
 * with callbackId a JS string, success true for Status.OK, status the Status ordinal (OK 0,
 * ERROR 1) and message the result's JSON value (null when there is none). The page must define
 * cordova.callbackFromNative.
 */
public class CordovaWebView extends WebView {

    public static final String BRIDGE_NAME = "cordovaBridge";

    public final PluginManager pluginManager = new PluginManager(this);

    public CordovaWebView(Context context) {
        super(context);
        setup();
    }

    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CordovaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public CordovaWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        setup();
    }

    private void setup() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        if (shouldRequestFocusOnInit()) {
            requestFocusFromTouch();
        }
    }

    /** Whether the view takes the focus when it is created. */
    protected boolean shouldRequestFocusOnInit() {
        return true;
    }

    /** Runs a JavaScript statement in the page (through loadUrl, on the UI thread). */
    public void sendJavascript(String statement) {
        // Loads the statement at once as a javascript: URL. Cordova's own sendJavascript adds it
        // to its native-to-JavaScript message queue instead.
        final String url = "javascript:" + statement;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadUrl(url);
            }
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** The object the page sees as {@value #BRIDGE_NAME}. */
    public class Bridge {

        @JavascriptInterface
        public void exec(final String service, final String action, final String callbackId, final String argsJson) {
            // Moves the call to the UI thread and returns nothing to the page. Cordova's own
            // bridge runs the plugin's execute on the WebView's JavaScript thread and returns its
            // queued messages.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pluginManager.exec(service, action, callbackId, argsJson);
                }
            });
        }
    }
}
