// Stands in for Apache Cordova's old (3.x) Android API, written from the app's callers.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The plugins of one web view. Service names map to plugin classes through the app's XML resource
 * "config" (res/xml/config.xml):
 * {@code <feature name="SERVICE"><param name="android-package" value="CLASS"/></feature>}.
 * The file is read once, on the first call to a service. A plugin is created on the first call
 * to its service, once per web view, and given the web view's context (the activity, a
 * CordovaInterface) and the web view.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    /** Service name → plugin class name, from res/xml/config.xml; null until first read. */
    private static Map<String, String> pluginClasses;

    private final CordovaWebView webView;
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView webView) {
        this.webView = webView;
    }

    /**
     * Runs one page call on the calling (UI) thread. An unknown service, an action the plugin
     * does not take (execute returns false) or bad arguments are answered with an ERROR result.
     */
    void exec(String service, String action, String callbackId, String argsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, webView);
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            // Cordova's PluginManager answers an unknown service with the status
            // CLASS_NOT_FOUND_EXCEPTION; this stub uses ERROR.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "unknown service: " + service));
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(argsJson != null ? argsJson : "[]"), callbackContext)) {
                // Cordova answers an action that execute refuses with INVALID_ACTION, not ERROR.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "invalid action: " + action));
            }
        } catch (JSONException e) {
            // Cordova answers bad argument JSON with JSON_EXCEPTION, not ERROR.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "JSON error: " + e.getMessage()));
        }
    }

    /** The plugin of a service, created on first use; null when the service is unknown. */
    synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            String className = pluginClasses(webView.getContext()).get(service);
            if (className == null || !(webView.getContext() instanceof CordovaInterface)) {
                return null;
            }
            try {
                plugin = (CordovaPlugin) Class.forName(className).newInstance();
            } catch (Exception e) {
                Log.e(TAG, "cannot create plugin " + className, e);
                return null;
            }
            plugin.privateInitialize((CordovaInterface) webView.getContext(), webView, new CordovaPreferences());
            plugins.put(service, plugin);
        }
        return plugin;
    }

    private static synchronized Map<String, String> pluginClasses(Context context) {
        if (pluginClasses == null) {
            pluginClasses = readConfig(context);
        }
        return pluginClasses;
    }

    private static Map<String, String> readConfig(Context context) {
        Map<String, String> classes = new HashMap<String, String>();
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            Log.e(TAG, "no res/xml/config.xml");
            return classes;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            String feature = null;
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if ("feature".equals(xml.getName())) {
                    feature = xml.getAttributeValue(null, "name");
                } else if ("param".equals(xml.getName()) && feature != null
                        && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    classes.put(feature, xml.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
        return classes;
    }

    /** Drops the plugin objects; the next call to a service creates its plugin again. */
    public synchronized void clearPluginObjects() {
        plugins.clear();
    }

    /** No plugin here has work of its own to do when the activity resumes. */
    public void onResume(boolean multitasking) {
    }

    /** No plugin here has work of its own to do when the web view is destroyed. */
    public void onDestroy() {
    }
}
