/*
 * Sends clicks to PostingForm._lambda$onViewCreated$15, passing the view that was clicked. The
 * form is bound when lambdaFactory$ creates the listener, and each call creates a new one.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated15ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private OnViewCreated15ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new OnViewCreated15ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new OnViewCreated15ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The listener only forwards the call; its behaviour comes wholly from the form method.
        postingForm._lambda$onViewCreated$15(view);
    }
}
