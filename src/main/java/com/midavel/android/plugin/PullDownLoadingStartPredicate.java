/*
 * Tests a WebViewFragment by returning the boolean from
 * BitrixMobile._lambda$pullDownLoadingStart$8, packaged as a stateless totallylazy Predicate with
 * one shared instance.
 */
package com.midavel.android.plugin;

import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Predicate;

final class PullDownLoadingStartPredicate implements Predicate {
    private static final PullDownLoadingStartPredicate instance = new PullDownLoadingStartPredicate();

    private PullDownLoadingStartPredicate() {}

    public static Predicate lambdaFactory$() {
        return instance;
    }

    @Override
    public boolean matches(Object o) {
        // The result is returned unchanged; a non-fragment argument throws ClassCastException.
        return BitrixMobile._lambda$pullDownLoadingStart$8((WebViewFragment) o);
    }
}
