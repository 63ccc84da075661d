// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.util.Log;

/** Cordova's log helper: writes to the Android log. */
public class LOG {

    public static void d(String tag, String message) {
        // Always writes, whereas Cordova's LOG.d first checks its log level.
        Log.d(tag, message);
    }
}
