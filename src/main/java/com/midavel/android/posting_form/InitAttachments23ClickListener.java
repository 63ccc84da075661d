/*
 * Connects a View click to PostingForm._lambda$initAttachments$23 for the form captured at
 * construction. Each lambdaFactory$ call returns a new, independent listener.
 */
package com.midavel.android.posting_form;

import android.view.View;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments23ClickListener implements View.OnClickListener {
    private final PostingForm postingForm;

    private InitAttachments23ClickListener(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static View.OnClickListener newInstance(PostingForm postingForm) {
        return new InitAttachments23ClickListener(postingForm);
    }

    public static View.OnClickListener lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments23ClickListener(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void onClick(View view) {
        // The view argument reaches the form as received, with no checks or changes made here.
        postingForm._lambda$initAttachments$23(view);
    }
}
