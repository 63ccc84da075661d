// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;

/**
 * What plugins reach of their host activity. In this app the activity itself implements it
 * (context.CordovaContext), so a CordovaWebView's context is its CordovaInterface.
 */
public interface CordovaInterface {

    /** Starts an activity whose result goes back to the plugin's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    /** Sets the plugin that receives the next activity result. */
    void setActivityResultCallback(CordovaPlugin plugin);

    Activity getActivity();

    Object onMessage(String id, Object data);

    ExecutorService getThreadPool();
}
