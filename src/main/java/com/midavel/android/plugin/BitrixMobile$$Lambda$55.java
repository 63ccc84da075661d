/*
 * Fn.VoidUnary that forwards an Integer, together with a captured JSONObject, to _lambda$null$1 on
 * a captured BitrixMobile instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONObject;

final /* synthetic */ class BitrixMobile$$Lambda$55 implements Fn.VoidUnary {
    private final BitrixMobile arg$1;
    /**
     * Passed first on every call, ahead of the Integer argument.
     */
    private final JSONObject arg$2;

    private BitrixMobile$$Lambda$55(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        this.arg$1 = bitrixMobile;
        this.arg$2 = jsonObject;
    }

    private static Fn.VoidUnary get$Lambda(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$55(bitrixMobile, jsonObject);
    }

    public static Fn.VoidUnary lambdaFactory$(BitrixMobile bitrixMobile, JSONObject jsonObject) {
        return new BitrixMobile$$Lambda$55(bitrixMobile, jsonObject);
    }

    @LambdaForm$Hidden
    public void apply(Object obj) {
        // A null argument passes the cast and reaches _lambda$null$1 as null. An argument of any
        // non-Integer type throws ClassCastException.
        this.arg$1._lambda$null$1(this.arg$2, (Integer) obj);
    }
}
