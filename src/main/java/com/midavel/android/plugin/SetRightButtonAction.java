/*
 * Mirrors SetLeftButtonAction for the right side: binds a WebViewPage and applies a given
 * totallylazy Option to its setRightButton.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

final class SetRightButtonAction implements Fn.VoidUnary {
    private final WebViewPage page;

    private SetRightButtonAction(WebViewPage page) {
        this.page = page;
    }

    private static Fn.VoidUnary get$Lambda(WebViewPage page) {
        return new SetRightButtonAction(page);
    }

    public static Fn.VoidUnary lambdaFactory$(WebViewPage page) {
        return new SetRightButtonAction(page);
    }

    @Override
    public void apply(Object o) {
        // The Option, empty or not, is handed over unchanged; a non-Option argument fails the
        // cast.
        page.setRightButton((Option) o);
    }
}
