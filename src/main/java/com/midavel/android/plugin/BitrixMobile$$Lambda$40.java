/*
 * Passes each WebViewFragment given to apply to BitrixMobile._lambda$enableCaptureKeyboard$28. The
 * object is stateless, so lambdaFactory$ always returns the one instance created in the static
 * block.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$40 implements Fn.VoidUnary {
    private static final BitrixMobile$$Lambda$40 instance;

    private BitrixMobile$$Lambda$40() {}

    static {
        instance = new BitrixMobile$$Lambda$40();
    }

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public void apply(Object obj) {
        // An argument of any other type throws ClassCastException here.
        BitrixMobile._lambda$enableCaptureKeyboard$28((WebViewFragment) obj);
    }
}
