/*
 * Forwards a click to PostingForm._lambda$initAttachments$20 and passes the clicked view through.
 * Each lambdaFactory$ call creates a separate listener bound to the given form.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments20ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private InitAttachments20ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new InitAttachments20ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments20ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // What the click does is decided by the form; this listener keeps no state beyond the form
        // reference.
        postingForm._lambda$initAttachments$20(view);
    }
}
