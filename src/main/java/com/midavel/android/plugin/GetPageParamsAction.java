/*
 * Passes a String and a WebViewFragment, in that order, to BitrixMobile._lambda$getPageParams$17
 * through one shared stateless Fn.VoidBinary instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewFragment;

final class GetPageParamsAction implements Fn.VoidBinary {
    private static final GetPageParamsAction instance = new GetPageParamsAction();

    private GetPageParamsAction() {}

    public static Fn.VoidBinary lambdaFactory$() {
        return instance;
    }

    @Override
    public void apply(Object o, Object o1) {
        // Swapping the two arguments makes the casts throw ClassCastException.
        BitrixMobile._lambda$getPageParams$17((String) o, (WebViewFragment) o1);
    }
}
