/*
 * Forwards a WebViewFragment to BitrixMobile._lambda$clearInput$12 as a Fn.VoidUnary, reusing one
 * stateless shared instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class ClearInputAction implements Fn.VoidUnary {
    /**
     * Holds no state, so one instance serves every caller.
     */
    private static final ClearInputAction instance = new ClearInputAction();

    private ClearInputAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o) {
        BitrixMobile._lambda$clearInput$12((WebViewFragment) o);
    }
}
