/*
 * Bridge from page JavaScript to the app's pending getVar requests: passVar takes the pending
 * entry out of the map, parses the value and hands it to the asking page's callback on the UI
 * thread.
 */
package com.midavel.android.classes;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.midavel.android.Utils;
import com.midavel.android.context.SliderContext;
import com.midavel.android.controllers.PassVarConroller;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The object pages reach as "Bitrix24Android" (WebViewFragment adds it to every page's web view).
 * A page asked by the getVar action answers through passVar.
 */
public class JSInterface {

    private final Context context;

    public JSInterface(Context context) {
        this.context = context;
    }

    /**
     * The answer to app.passVar(name, code): the value (JSON text) goes to the callback of the
     * page that asked under that code. An unknown or already answered code does nothing.
     */
    @JavascriptInterface
    public void passVar(String code, String json) throws JSONException {
        // Removing the entry instead of only reading it makes each code answerable once. The
        // context must be both a SliderContext and an Activity.
        PassVarConroller.VarMap asking = ((SliderContext) context).mPassVarConroller.getPassVarMap().remove(code);
        if (asking != null) {
            // nextValue accepts any JSON value, so "5" gives an Integer and "null" gives
            // JSONObject.NULL, which is passed on as Java null.
            Object value = new JSONTokener(json).nextValue();
            ((Activity) context).runOnUiThread(() ->
                    Utils.executeJsFunction(asking.webView, "window.app.CallBackExecute", asking.callback, value == JSONObject.NULL ? null : value));
        }
    }
}
