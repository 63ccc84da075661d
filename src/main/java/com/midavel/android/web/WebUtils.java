/*
 * Static helpers that link native code with pages: one calls a page's callback function, the other
 * drops a list's cached data and reloads it.
 */
package com.midavel.android.web;

import android.content.Context;

import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.android.fragments.ListFragment;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.CordovaWebView;

public class WebUtils {

    /**
     * Calls back the page of webView for a numeric callback id it handed to a native action:
     * runs {@code window.<namespace>.CallBackExecute(<callbackId>,<data[0]>,<data[1]>,...);}
     * through Utils.executeJsFunction, which writes each data item as one JS argument.
     * For namespace "app" this is the page's window.app.CallBackExecute, the function that
     * WebViewFragment.executeCallback calls for string ids; "webrtc" pages define
     * window.webrtc.CallBackExecute for the ids they registered with setEventListeners.
     * For example executeBxCallback(view, "app", 7, map {index: 0}) runs
     * {@code window.app.CallBackExecute(7,{"index":0});}.
     */
    public static void executeBxCallback(CordovaWebView webView, String namespace, int callbackId, Object... data) {
        // ArrayUtils.insert puts the id in front of the data, so it becomes the first JS argument:
        // id 7 with data {x, y} gives {7, x, y}.
        Utils.executeJsFunction(webView, "window." + namespace + ".CallBackExecute", ArrayUtils.insert(0, data, callbackId));
    }

    /**
     * Drops the cached data of the table with that id (a list caches its data under its URL), so
     * that its next opening downloads afresh, and reloads the lists that show it now.
     */
    public static void removeTableCache(Context context, String tableId) {
        String url = ListFragment.getDataUrl(tableId);
        // A table without a data URL has nothing cached to remove, but its reload still runs.
        if (url != null) {
            CacheManager.getMemDiskStorage().remove(url);
        }
        ListFragment.reloadData(tableId);
    }
}
