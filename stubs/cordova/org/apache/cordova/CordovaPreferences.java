// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

/**
 * Preferences handed to plugins on initialisation. The app only creates empty ones, and no
 * plugin reads them.
 */
public class CordovaPreferences {
}
