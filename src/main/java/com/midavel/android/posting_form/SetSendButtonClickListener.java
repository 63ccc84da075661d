/*
 * Routes clicks on the send control to PostingForm._lambda$setSendButton$5 for the form captured
 * at creation. Each lambdaFactory$ call returns a separate listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class SetSendButtonClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private SetSendButtonClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new SetSendButtonClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new SetSendButtonClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The listener does no checks of its own, so any guard on sending must live in the form's
        // method.
        postingForm._lambda$setSendButton$5(view);
    }
}
