/*
 * Sends clicks on one view to PostingForm._lambda$initAttachments$21 on the form captured at
 * creation. Each lambdaFactory$ call gives a fresh listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments21ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private InitAttachments21ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new InitAttachments21ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments21ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The clicked view goes through unchanged, so one listener can serve several views and the
        // form can still tell them apart.
        postingForm._lambda$initAttachments$21(view);
    }
}
