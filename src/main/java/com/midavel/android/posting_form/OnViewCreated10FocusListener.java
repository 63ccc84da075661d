/*
 * Passes focus changes on a view to PostingForm._lambda$onViewCreated$10, with both the view and
 * whether it gained or lost focus. The form is captured when lambdaFactory$ builds the listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated10FocusListener implements View.OnFocusChangeListener {
    private final PostingForm postingForm;

    private OnViewCreated10FocusListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnFocusChangeListener newInstance(PostingForm postingForm) {
        return new OnViewCreated10FocusListener(postingForm);
    }

    public static View.OnFocusChangeListener lambdaFactory$(PostingForm postingForm) {
        return new OnViewCreated10FocusListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onFocusChange(View view, boolean hasFocus) {
        // This runs both when focus is gained and when it is lost, so the form must branch on
        // hasFocus itself.
        postingForm._lambda$onViewCreated$10(view, hasFocus);
    }
}
