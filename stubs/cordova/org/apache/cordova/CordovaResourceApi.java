// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the app's hook for opening HTTP connections (an app-specific addition to Cordova, set in
 * AppActivity with the app's trust settings). No part of this stand-in opens URLs, so the factory
 * is not kept.
 */
public class CordovaResourceApi {

    /**
     * The factory is dropped, not kept, so no connection is ever opened with it.
     */
    public static void setUrlConnectionFactory(UrlConnectionFactory factory) {
    }

    /** Opens the connection for a URL that Cordova would load. */
    public interface UrlConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }
}
