/*
 * Maps a String through Utils.parseColor as a Callable1, returning the result as Object. One
 * shared stateless instance is handed out.
 */
package com.midavel.android.plugin;

import com.midavel.android.Utils;
import com.googlecode.totallylazy.Callable1;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$4 implements Callable1 {
    private static final BitrixMobile$$Lambda$4 instance;

    private BitrixMobile$$Lambda$4() {}

    static {
        instance = new BitrixMobile$$Lambda$4();
    }

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public Object call(Object obj) {
        // The cast fails with ClassCastException if the argument is not a String.
        return Utils.parseColor((String) obj);
    }
}
