// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of a plugin. The PluginManager of a web view creates it (no-argument constructor), hands
 * it the CordovaInterface and the web view through privateInitialize, and calls execute for each
 * page call.
 */
public class CordovaPlugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    public void privateInitialize(CordovaInterface cordova, CordovaWebView webView, CordovaPreferences preferences) {
        // The preferences are ignored here, unlike Cordova, which stores them and then calls the
        // plugin's initialize hooks.
        this.cordova = cordova;
        this.webView = webView;
    }

    /**
     * Runs an action called by the page. Returning false makes the caller report an invalid
     * action to the page.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Result of an activity started through CordovaInterface.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
