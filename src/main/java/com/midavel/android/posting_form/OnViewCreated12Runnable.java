/*
 * Defers a call to the static PostingForm._lambda$onViewCreated$12 for one captured View, so that
 * work can run later from any place that accepts a Runnable.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated12Runnable implements Runnable {
    /**
     * Only the view is kept; no form instance is needed because the target method is static.
     */
    private final View view;

    private OnViewCreated12Runnable(View view) {
        this.view = view;
    }

    private static Runnable newInstance(View view) {
        return new OnViewCreated12Runnable(view);
    }

    public static Runnable lambdaFactory$(View view) {
        return new OnViewCreated12Runnable(view);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        PostingForm._lambda$onViewCreated$12(view);
    }
}
