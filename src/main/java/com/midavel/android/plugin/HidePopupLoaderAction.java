/*
 * Calls hidePopupLoader on the WebViewFragment it is applied to, through one shared stateless
 * Fn.VoidUnary instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class HidePopupLoaderAction implements Fn.VoidUnary {
    private static final HidePopupLoaderAction instance = new HidePopupLoaderAction();

    private HidePopupLoaderAction() {}

    public static Fn.VoidUnary lambdaFactory$() {
        return instance;
    }

    /**
     * The argument must be a WebViewFragment, or the cast throws ClassCastException.
     */
    @Override
    public void apply(Object o) {
        ((WebViewFragment) o).hidePopupLoader();
    }
}
