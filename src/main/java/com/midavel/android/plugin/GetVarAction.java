/*
 * Captures a name and, when applied to a WebViewPage, hands both to
 * BitrixMobile._lambda$getVar$20; each factory call creates a new instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;

final class GetVarAction implements Fn.VoidUnary {
    private final String name;

    private GetVarAction(String name) {
        this.name = name;
    }

    private static Fn.VoidUnary get$Lambda(String name) {
        return new GetVarAction(name);
    }

    public static Fn.VoidUnary lambdaFactory$(String name) {
        return new GetVarAction(name);
    }

    @Override
    public void apply(Object o) {
        // The name is fixed at construction, so one instance passes the same name on every call.
        BitrixMobile._lambda$getVar$20(name, (WebViewPage) o);
    }
}
