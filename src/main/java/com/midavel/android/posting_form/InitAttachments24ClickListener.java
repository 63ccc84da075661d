/*
 * Turns a view click into a call to PostingForm._lambda$initAttachments$24 on the form held by
 * this listener. lambdaFactory$ creates one listener per call.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments24ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private InitAttachments24ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new InitAttachments24ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments24ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The listener only forwards the call, so changing click behaviour means editing the form
        // method, not this class.
        postingForm._lambda$initAttachments$24(view);
    }
}
