/*
 * Maps a WebView to its parent fragment as a Callable1 by calling getParentFragment. One shared
 * stateless instance is reused by every lambdaFactory$ call.
 */
package com.midavel.android.plugin;

import com.midavel.android.web.WebView;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$47 implements Callable1 {
    private static final BitrixMobile$$Lambda$47 instance;

    private BitrixMobile$$Lambda$47() {}

    static {
        instance = new BitrixMobile$$Lambda$47();
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // A non-WebView argument throws ClassCastException, and null throws NullPointerException.
        return ((WebView) obj).getParentFragment();
    }
}
