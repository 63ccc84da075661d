/*
 * Binds a JSONObject of parameters and, when applied to a WebViewPage and a NavigationLayer,
 * passes all three to BitrixMobile._lambda$closeController$22; each factory call returns a new
 * instance holding the given params.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.navigation.NavigationLayer;
import com.midavel.android.web.WebViewPage;

import org.json.JSONObject;

final class CloseControllerAction implements Fn.VoidBinary {
    private final JSONObject params;

    private CloseControllerAction(JSONObject params) {
        this.params = params;
    }

    private static Fn.VoidBinary get$Lambda(JSONObject params) {
        return new CloseControllerAction(params);
    }

    public static Fn.VoidBinary lambdaFactory$(JSONObject params) {
        return new CloseControllerAction(params);
    }

    @Override
    public void apply(Object o, Object o1) {
        // Argument order matters: the first must be a WebViewPage and the second a
        // NavigationLayer, otherwise the casts throw ClassCastException.
        BitrixMobile._lambda$closeController$22(params, (WebViewPage) o, (NavigationLayer) o1);
    }
}
