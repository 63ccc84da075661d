/*
 * Runnable that holds a String, a WebViewPage and an AppActivity. When run, it passes them, in
 * that order, to BitrixMobile._lambda$titleAction$7.
 */
package com.midavel.android.plugin;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebViewPage;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$9 implements Runnable {
    /**
     * Passed first, ahead of the page and activity, on every run.
     */
    private final String arg$1;
    private final WebViewPage arg$2;
    private final AppActivity arg$3;

    private BitrixMobile$$Lambda$9(String str, WebViewPage webViewPage, AppActivity appActivity) {
        this.arg$1 = str;
        this.arg$2 = webViewPage;
        this.arg$3 = appActivity;
    }

    private static Runnable get$Lambda(String str, WebViewPage webViewPage, AppActivity appActivity) {
        return new BitrixMobile$$Lambda$9(str, webViewPage, appActivity);
    }

    public static Runnable lambdaFactory$(String str, WebViewPage webViewPage, AppActivity appActivity) {
        // Each call builds a new Runnable bound to the given three values, so separate uses never
        // share captured state.
        return new BitrixMobile$$Lambda$9(str, webViewPage, appActivity);
    }

    @LambdaForm$Hidden
    public void run() {
        BitrixMobile._lambda$titleAction$7(this.arg$1, this.arg$2, this.arg$3);
    }
}
