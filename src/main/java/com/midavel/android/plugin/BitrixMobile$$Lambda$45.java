/*
 * Predicate that matches a String exactly when it has zero length. The stateless single instance
 * is returned from every lambdaFactory$ call.
 */
package com.midavel.android.plugin;

import com.googlecode.totallylazy.Predicate;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$45 implements Predicate {
    private static final BitrixMobile$$Lambda$45 instance;

    private BitrixMobile$$Lambda$45() {}

    static {
        instance = new BitrixMobile$$Lambda$45();
    }

    public static Predicate lambdaFactory$() {
        return instance;
    }

    @LambdaForm$Hidden
    public boolean matches(Object obj) {
        // A null argument does not match; calling isEmpty on it throws NullPointerException.
        return ((String) obj).isEmpty();
    }
}
