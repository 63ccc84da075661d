/*
 * Adapts Utils.yesOrTrue to the Callable1 interface, so a String can be mapped to its result. The
 * object holds no state, so one instance is shared.
 */
package com.midavel.android.plugin;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$36 implements Callable1 {
    private static final BitrixMobile$$Lambda$36 instance;

    private BitrixMobile$$Lambda$36() {}

    static {
        instance = new BitrixMobile$$Lambda$36();
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // If the argument is not a String, the cast throws ClassCastException before yesOrTrue
        // runs.
        return Utils.yesOrTrue((String) obj);
    }
}
