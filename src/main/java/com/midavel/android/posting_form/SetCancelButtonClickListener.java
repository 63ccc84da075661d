/*
 * Routes clicks on the cancel control to PostingForm._lambda$setCancelButton$2, passing the
 * clicked view. The form reference is captured when lambdaFactory$ builds the listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class SetCancelButtonClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private SetCancelButtonClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new SetCancelButtonClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new SetCancelButtonClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // All cancel handling happens in the form's method; this listener only forwards the view.
        postingForm._lambda$setCancelButton$2(view);
    }
}
