/*
 * Relays each click to PostingForm._lambda$initAttachments$22 and passes along the view that was
 * clicked. The form reference is fixed when lambdaFactory$ builds the listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments22ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private InitAttachments22ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new InitAttachments22ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments22ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The listener does no work of its own; the behaviour lives entirely in the form's method.
        postingForm._lambda$initAttachments$22(view);
    }
}
