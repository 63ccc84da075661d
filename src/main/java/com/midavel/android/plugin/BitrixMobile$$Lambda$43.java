/*
 * Captures a JSONArray and, for each WebViewPage passed to apply, hands both to
 * BitrixMobile._lambda$visibleToolBar$29, with the array first.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;

import java.lang.invoke.LambdaForm$Hidden;

import org.json.JSONArray;

final /* synthetic */ class BitrixMobile$$Lambda$43 implements Fn.VoidUnary {
    /**
     * The same array reference is forwarded on every call. Any change made to that array elsewhere
     * is therefore seen by later calls.
     */
    private final JSONArray arg$1;

    private BitrixMobile$$Lambda$43(JSONArray jsonArray) {
        this.arg$1 = jsonArray;
    }

    private static Fn.VoidUnary get$Lambda(JSONArray jsonArray) {
        return new BitrixMobile$$Lambda$43(jsonArray);
    }

    public static Fn.VoidUnary lambdaFactory$(JSONArray jsonArray) {
        return new BitrixMobile$$Lambda$43(jsonArray);
    }

    @LambdaForm$Hidden
    public void apply(Object obj) {
        // An argument that is not a WebViewPage throws ClassCastException before the target runs.
        BitrixMobile._lambda$visibleToolBar$29(this.arg$1, (WebViewPage) obj);
    }
}
