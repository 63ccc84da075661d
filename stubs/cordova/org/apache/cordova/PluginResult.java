// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import org.json.JSONObject;

/**
 * A plugin's answer to one page call: a status and an optional message, kept JSON-encoded (a
 * String message is stored as a quoted JSON string).
 */
public class PluginResult {

    /**
     * There are only two statuses here. Cordova's enum begins with NO_RESULT, so its OK has
     * ordinal 1, not 0.
     */
    public enum Status { OK, ERROR }

    private final Status status;
    private final String encodedMessage;

    public PluginResult(Status status) {
        this.status = status;
        this.encodedMessage = null;
    }

    public PluginResult(Status status, String message) {
        this.status = status;
        this.encodedMessage = JSONObject.quote(message);
    }

    /** The status as its ordinal. */
    public int getStatus() {
        return status.ordinal();
    }

    /** The message as JSON text, or null when the result carries none. */
    public String getMessage() {
        return encodedMessage;
    }
}
