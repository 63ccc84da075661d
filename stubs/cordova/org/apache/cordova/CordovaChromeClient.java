// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.webkit.WebChromeClient;

/**
 * Base of the app's chrome client (web.CordovaChromeClient). The bridge does not go through it
 * (see CordovaWebView), so the android.webkit.WebChromeClient behaviour is kept as it is.
 */
public class CordovaChromeClient extends WebChromeClient {

    /**
     * Both arguments are dropped, unlike Cordova, whose chrome client keeps them.
     */
    public CordovaChromeClient(CordovaInterface cordova, CordovaWebView view) {
    }
}
