/*
 * Consumer of a String that passes it, as received, to the bound form's
 * _lambda$initAttachments$26.
 */
package com.midavel.android.posting_form;

import com.midavel.android.functional.Fn;

final class AttachmentsStringConsumer implements Fn.VoidUnary<String> {
    public static Fn.VoidUnary<String> lambdaFactory$(final PostingForm form) {
        return new AttachmentsStringConsumer(form);
    }

    private final PostingForm form;

    private AttachmentsStringConsumer(final PostingForm form) {
        this.form = form;
    }

    @Override
    public void apply(final String json) {
        form._lambda$initAttachments$26(json);

    }
}
