/*
 * Maps a WebViewPage to the result of its getContextMenu, exactly as GetContextMenuCallable does,
 * through one shared stateless Callable1 instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Callable1;

final class GetPageContextMenuCallable implements Callable1 {
    private static final GetPageContextMenuCallable instance = new GetPageContextMenuCallable();

    private GetPageContextMenuCallable() {}

    public static Callable1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        // Non-WebViewPage arguments fail the cast with ClassCastException.
        return ((Page) (WebViewPage) o).getContextMenu();
    }
}
