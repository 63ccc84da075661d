/*
 * Captures a message and, when applied to a WebViewFragment, passes message then fragment to
 * BitrixMobile._lambda$showPopupLoader$16; each factory call makes a new instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class ShowPopupLoaderAction implements Fn.VoidUnary {
    private final String message;

    private ShowPopupLoaderAction(String message) {
        this.message = message;
    }

    private static Fn.VoidUnary get$Lambda(String message) {
        return new ShowPopupLoaderAction(message);
    }

    public static Fn.VoidUnary lambdaFactory$(String message) {
        return new ShowPopupLoaderAction(message);
    }

    @Override
    public void apply(Object o) {
        // The same message is used every time this instance is applied.
        BitrixMobile._lambda$showPopupLoader$16(message, (WebViewFragment) o);
    }
}
