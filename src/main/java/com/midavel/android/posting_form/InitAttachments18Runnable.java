/*
 * Wraps PostingForm._lambda$initAttachments$18 in a Runnable, so the form's work can be handed off
 * and later run against the form captured here.
 */
package com.midavel.android.posting_form;

import java.lang.invoke.LambdaForm$Hidden;

final class InitAttachments18Runnable implements Runnable {
    private final PostingForm postingForm;

    private InitAttachments18Runnable(PostingForm postingForm) {
        this.postingForm = postingForm;
    }

    private static Runnable newInstance(PostingForm postingForm) {
        return new InitAttachments18Runnable(postingForm);
    }

    public static Runnable lambdaFactory$(PostingForm postingForm) {
        return new InitAttachments18Runnable(postingForm);
    }

    @Override
    @LambdaForm$Hidden
    public void run() {
        // The call takes no arguments, so all its input comes from the form's own state when the
        // runnable runs.
        postingForm._lambda$initAttachments$18();
    }
}
