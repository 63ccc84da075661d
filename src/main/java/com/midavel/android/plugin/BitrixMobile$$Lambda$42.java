/*
 * Calls hideProgress on the WebViewFragment passed to apply, packaged as a stateless Fn.VoidUnary.
 * Its single instance is created once in the static block and reused.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$42 implements Fn.VoidUnary {
    private static final BitrixMobile$$Lambda$42 instance;

    private BitrixMobile$$Lambda$42() {}

    static {
        instance = new BitrixMobile$$Lambda$42();
    }

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    /**
     * The argument is cast to WebViewFragment. Any other type throws ClassCastException, and null
     * throws NullPointerException on the call.
     */
    @LambdaForm$Hidden
    public void apply(Object obj) {
        ((WebViewFragment) obj).hideProgress();
    }
}
