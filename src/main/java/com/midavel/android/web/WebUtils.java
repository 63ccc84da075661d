package com.midavel.android.web;

import android.annotation.TargetApi;
import android.os.Build;

import com.midavel.android.Utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

import flexjson.JSONSerializer;

public class WebUtils {

    /**
     * Calls back the page of webView for a numeric callback id it handed to a native action:
     * runs {@code window.<namespace>.CallBackExecute(<callbackId>,<data[0]>,<data[1]>,...);}.
     * For namespace "app" this is the page's window.app.CallBackExecute, the function that
     * WebViewFragment.executeCallback calls for string ids; "webrtc" pages define
     * window.webrtc.CallBackExecute for the ids they registered with setEventListeners.
     * Each data item is one JS argument: a JSONObject or JSONArray as its JSON text, anything else
     * serialised deeply by flexjson without "class" properties. For example
     * executeBxCallback(view, "app", 7, map {index: 0}) runs
     * {@code window.app.CallBackExecute(7,{"index":0});}. The script runs on the UI thread.
     */
    public static void executeBxCallback(final CordovaWebView webView, String namespace, int callbackId, Object... data) {
        String[] arguments = new String[data.length + 1];
        arguments[0] = String.valueOf(callbackId);
        for (int i = 0; i < data.length; i++) {
            arguments[i + 1] = toJson(data[i]);
        }
        final String jsCode = String.format("window.%s.CallBackExecute(%s);", namespace, StringUtils.join(arguments, ","));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Utils.UI_HANDLER.post(new Runnable() {
                @Override
                @TargetApi(Build.VERSION_CODES.KITKAT)
                public void run() {
                    webView.evaluateJavascript(jsCode, null);
                }
            });
        } else {
            webView.sendJavascript(jsCode);
        }
    }

    private static String toJson(Object value) {
        return value instanceof JSONObject || value instanceof JSONArray ? value.toString() :
                new JSONSerializer().exclude("*.class").deepSerialize(value);
    }
}
