/*
 * Forwards clicks to PostingForm._lambda$onViewCreated$11 on the form captured at creation,
 * passing the clicked view along. Each lambdaFactory$ call yields a separate listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class OnViewCreated11ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private OnViewCreated11ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new OnViewCreated11ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new OnViewCreated11ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // No state besides the form is held, so all click handling lives in the form's method.
        postingForm._lambda$onViewCreated$11(view);
    }
}
