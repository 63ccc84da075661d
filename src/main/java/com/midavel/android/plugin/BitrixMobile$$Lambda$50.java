/*
 * Runnable that holds a WebViewFragment and, when run, passes it to BitrixMobile._lambda$null$26.
 * The fragment is bound now and acted on whenever the Runnable runs.
 */
package com.midavel.android.plugin;

import com.midavel.android.web.WebViewFragment;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$50 implements Runnable {
    private final WebViewFragment arg$1;

    private BitrixMobile$$Lambda$50(WebViewFragment webViewFragment) {
        this.arg$1 = webViewFragment;
    }

    private static Runnable get$Lambda(WebViewFragment webViewFragment) {
        return new BitrixMobile$$Lambda$50(webViewFragment);
    }

    public static Runnable lambdaFactory$(WebViewFragment webViewFragment) {
        // Each call creates a new Runnable bound to the given fragment; instances share nothing.
        return new BitrixMobile$$Lambda$50(webViewFragment);
    }

    @LambdaForm$Hidden
    public void run() {
        BitrixMobile._lambda$null$26(this.arg$1);
    }
}
