// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.webkit.WebViewClient;

/**
 * Base of the app's web view client. The bridge does not go through it (see CordovaWebView), so
 * the android.webkit.WebViewClient behaviour is kept as it is.
 */
public class CordovaWebViewClient extends WebViewClient {

    /**
     * Both arguments are dropped, unlike Cordova's client, which keeps them.
     */
    public CordovaWebViewClient(CordovaInterface cordova) {
    }

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
