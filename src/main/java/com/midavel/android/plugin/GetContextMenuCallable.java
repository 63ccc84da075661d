/*
 * Maps a WebViewPage to its context menu as a stateless Callable1, served from a single shared
 * instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Callable1;

final class GetContextMenuCallable implements Callable1 {
    private static final GetContextMenuCallable instance = new GetContextMenuCallable();

    private GetContextMenuCallable() {}

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        // Throws ClassCastException when given anything other than a WebViewPage.
        return ((Page) (WebViewPage) o).getContextMenu();
    }
}
