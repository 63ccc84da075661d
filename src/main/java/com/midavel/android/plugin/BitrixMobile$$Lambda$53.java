/*
 * Page.TitleOnClickListener that, on each title click, calls BitrixMobile._lambda$null$5 with a
 * captured WebViewPage and String.
 */
package com.midavel.android.plugin;

import com.midavel.android.navigation.Page;
import com.midavel.android.web.WebViewPage;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class BitrixMobile$$Lambda$53 implements Page.TitleOnClickListener {
    private final WebViewPage arg$1;
    /**
     * Fixed when the listener is built, so every click forwards the same String value.
     */
    private final String arg$2;

    private BitrixMobile$$Lambda$53(WebViewPage webViewPage, String str) {
        this.arg$1 = webViewPage;
        this.arg$2 = str;
    }

    private static Page.TitleOnClickListener get$Lambda(WebViewPage webViewPage, String str) {
        return new BitrixMobile$$Lambda$53(webViewPage, str);
    }

    public static Page.TitleOnClickListener lambdaFactory$(WebViewPage webViewPage, String str) {
        return new BitrixMobile$$Lambda$53(webViewPage, str);
    }

    @LambdaForm$Hidden
    public void call() {
        // call takes no argument, so both values come only from the captured fields.
        BitrixMobile._lambda$null$5(this.arg$1, this.arg$2);
    }
}
