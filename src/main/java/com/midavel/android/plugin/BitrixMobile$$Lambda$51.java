/*
 * Runnable that holds a NavigationLayer, a WebViewPage and a JSONObject. When run, it passes all
 * three, in that order, to BitrixMobile._lambda$null$21.
 */
package com.midavel.android.plugin;

import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.web.WebViewPage;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class BitrixMobile$$Lambda$51 implements Runnable {
    /**
     * The three fields are fixed at construction. Running the same object more than once repeats
     * the call with identical references.
     */
    private final NavigationLayer arg$1;
    private final WebViewPage arg$2;
    private final JSONObject arg$3;

    private BitrixMobile$$Lambda$51(NavigationLayer navigationLayer, WebViewPage webViewPage, JSONObject jsonObject) {
        this.arg$1 = navigationLayer;
        this.arg$2 = webViewPage;
        this.arg$3 = jsonObject;
    }

    private static Runnable get$Lambda(NavigationLayer navigationLayer, WebViewPage webViewPage, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$51(navigationLayer, webViewPage, jsonObject);
    }

    /**
     * Every call builds a fresh Runnable bound to the three given values; nothing is shared
     * between instances.
     */
    public static Runnable lambdaFactory$(NavigationLayer navigationLayer, WebViewPage webViewPage, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$51(navigationLayer, webViewPage, jsonObject);
    }

    @LambdaForm$Hidden
    public void run() {
        BitrixMobile._lambda$null$21(this.arg$1, this.arg$2, this.arg$3);
    }
}
