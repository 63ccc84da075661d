/*
 * Forwards a WebViewFragment to BitrixMobile._lambda$hideInput$13 as a Fn.VoidUnary, using one
 * shared instance since it keeps no state.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class HideInputAction implements Fn.VoidUnary {
    private static final HideInputAction instance = new HideInputAction();

    private HideInputAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o) {
        // The cast fails with ClassCastException on any other type.
        BitrixMobile._lambda$hideInput$13((WebViewFragment) o);
    }
}
