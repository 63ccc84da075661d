// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import org.json.JSONObject;

/**
 * The page callback of one call. The first result sent finishes it and goes to the page as
 * cordova.callbackFromNative(callbackId, success, status, message) (see CordovaWebView); later
 * results are dropped.
 */
public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                LOG.d("CallbackContext", "result dropped, callback " + callbackId + " already answered");
                return;
            }
            // Every result finishes the callback here, unlike Cordova, which keeps it open when
            // the result asks to keep the callback.
            finished = true;
        }
        String message = pluginResult.getMessage();
        webView.sendJavascript(String.format("cordova.callbackFromNative(%s,%s,%d,%s);", JSONObject.quote(callbackId),
                pluginResult.getStatus() == PluginResult.Status.OK.ordinal(), pluginResult.getStatus(),
                message != null ? message : "null"));
    }
}
