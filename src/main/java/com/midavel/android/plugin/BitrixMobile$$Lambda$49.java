/*
 * Captures a WebViewFragment and an Authorization.Response as an Fn.VoidUnary. Each String given
 * to apply is passed, with both captured values, into BitrixMobile._lambda$null$30.
 */
package com.midavel.android.plugin;

import com.midavel.android.auth.Authorization;
import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$49 implements Fn.VoidUnary {
    private final WebViewFragment arg$1;
    private final Authorization.Response arg$2;

    private BitrixMobile$$Lambda$49(WebViewFragment webViewFragment, Authorization.Response response) {
        this.arg$1 = webViewFragment;
        this.arg$2 = response;
    }

    private static Fn.VoidUnary get$Lambda(WebViewFragment webViewFragment, Authorization.Response response) {
        return new BitrixMobile$$Lambda$49(webViewFragment, response);
    }

    /**
     * Builds a new object on every call, since the captured fragment and response can change
     * between uses.
     */
    public static Fn.VoidUnary lambdaFactory$(WebViewFragment webViewFragment, Authorization.Response response) {
        return new BitrixMobile$$Lambda$49(webViewFragment, response);
    }

    @LambdaForm$Hidden
    public void apply(Object obj) {
        // The argument order is fragment, response, then the String. An argument that is not a
        // String throws ClassCastException.
        BitrixMobile._lambda$null$30(this.arg$1, this.arg$2, (String) obj);
    }
}
