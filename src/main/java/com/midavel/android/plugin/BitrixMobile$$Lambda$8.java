/*
 * Captures a WebViewPage and acts as a Callable1. It maps each String to the result of
 * BitrixMobile._lambda$titleAction$6, called with that page and the String.
 */
package com.midavel.android.plugin;

import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$8 implements Callable1 {
    private final WebViewPage arg$1;

    private BitrixMobile$$Lambda$8(WebViewPage webViewPage) {
        this.arg$1 = webViewPage;
    }

    private static Callable1 get$Lambda(WebViewPage webViewPage) {
        return new BitrixMobile$$Lambda$8(webViewPage);
    }

    public static Callable1 lambdaFactory$(WebViewPage webViewPage) {
        return new BitrixMobile$$Lambda$8(webViewPage);
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Any Throwable from the target is routed through rethrow$, so it leaves call as the same
        // object, unwrapped.
        try {
            return BitrixMobile._lambda$titleAction$6(this.arg$1, (String) obj);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, keeping its original type
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable itself is thrown. The
        // RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }
}
