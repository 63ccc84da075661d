/*
 * Captures an Authorization.Response and acts as a Callable1. It maps each WebViewFragment to the
 * result of BitrixMobile._lambda$null$31, called with the captured response and that fragment.
 */
package com.midavel.android.plugin;

import com.midavel.android.auth.Authorization;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$48 implements Callable1 {
    private final Authorization.Response arg$1;

    private BitrixMobile$$Lambda$48(Authorization.Response response) {
        this.arg$1 = response;
    }

    private static Callable1 get$Lambda(Authorization.Response response) {
        return new BitrixMobile$$Lambda$48(response);
    }

    public static Callable1 lambdaFactory$(Authorization.Response response) {
        return new BitrixMobile$$Lambda$48(response);
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // Any Throwable from the target, checked or not, goes through rethrow$. As a result, call
        // lets it out as the same object instead of a wrapper.
        try {
            return BitrixMobile._lambda$null$31(this.arg$1, (WebViewFragment) obj);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Rethrows any throwable unchecked, keeping its original type
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is erased at run time, so this throws the original object itself. The
        // RuntimeException return type is never produced; it only lets callers write throw.
        throw (T) thrown;
    }
}
