// Stands in for Apache Cordova's old (3.x) Android API (camera plugin), written from the app's callers.
package org.apache.cordova.camera;

/** File path helpers of the camera plugin. */
public class FileHelper {

    /** The path of a file:// URI; other strings come back unchanged. */
    public static String stripFileProtocol(String uriString) {
        return uriString.startsWith("file://") ? uriString.substring("file://".length()) : uriString;
    }
}
