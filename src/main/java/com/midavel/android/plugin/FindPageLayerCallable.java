/*
 * Maps a WebViewPage to its layer by asking a captured Navigator, so it can serve as a Callable1
 * in totallylazy mapping; each factory call creates a new instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Callable1;

final class FindPageLayerCallable implements Callable1 {
    private final Navigator navigator;

    private FindPageLayerCallable(Navigator navigator) {
        this.navigator = navigator;
    }

    private static Callable1 get$Lambda(Navigator navigator) {
        return new FindPageLayerCallable(navigator);
    }

    public static Callable1 lambdaFactory$(Navigator navigator) {
        return new FindPageLayerCallable(navigator);
    }

    @Override
    public Object call(Object o) {
        // The argument is cast to WebViewPage and then viewed as a Page for findPageLayer; any
        // other argument type throws ClassCastException.
        return navigator.findPageLayer((Page) (WebViewPage) o);
    }
}
