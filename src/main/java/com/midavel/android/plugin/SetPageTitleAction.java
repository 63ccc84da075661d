/*
 * Passes a String and a WebViewPage, in that order, to BitrixMobile._lambda$setPageTitle$11
 * through one shared stateless Fn.VoidBinary.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;

final class SetPageTitleAction implements Fn.VoidBinary {
    private static final SetPageTitleAction instance = new SetPageTitleAction();

    private SetPageTitleAction() {}

    public static Fn.VoidBinary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o, Object o1) {
        // Reversed arguments make the casts throw ClassCastException.
        BitrixMobile._lambda$setPageTitle$11((String) o, (WebViewPage) o1);
    }
}
