/*
 * Forwards a WebViewFragment to BitrixMobile._lambda$pullDownLoadingStart$10 as a Fn.VoidUnary,
 * held in one shared stateless instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class PullDownLoadingStartAction implements Fn.VoidUnary {
    private static final PullDownLoadingStartAction instance = new PullDownLoadingStartAction();

    private PullDownLoadingStartAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o) {
        // Any other argument type fails the cast with ClassCastException.
        BitrixMobile._lambda$pullDownLoadingStart$10((WebViewFragment) o);
    }
}
