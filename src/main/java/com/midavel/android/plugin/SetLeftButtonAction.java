/*
 * Captures a WebViewPage and, when applied to a totallylazy Option, sets it as that page's left
 * button; a new instance is made per factory call.
 */
package com.midavel.android.plugin;

import com.midavel.android.functional.Fn;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

final class SetLeftButtonAction implements Fn.VoidUnary {
    private final WebViewPage page;

    private SetLeftButtonAction(WebViewPage page) {
        this.page = page;
    }

    private static Fn.VoidUnary get$Lambda(WebViewPage page) {
        return new SetLeftButtonAction(page);
    }

    public static Fn.VoidUnary lambdaFactory$(WebViewPage page) {
        return new SetLeftButtonAction(page);
    }

    @Override
    public void apply(Object o) {
        // The Option is passed through untouched, so an empty Option reaches setLeftButton as it
        // is.
        page.setLeftButton((Option) o);
    }
}
